/*
 * Registers a licence on the server for the email that PurchaseManager has stored. It shows a
 * loading message first and the server's outcome afterwards, and only a successful reply sets the
 * local licence flag.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.server.RequestLicense;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;

/** Registers the licence of the installed legacy licence package for the stored email on the licence server. */
public class ActivityLicenseRegister extends Activity {

    private PurchaseManager purchaseManager;
    private TextView textMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_register);

        purchaseManager = new PurchaseManager(this);
        String email = purchaseManager.getUserEmail();
        textMessage = findViewById(R.id.textMessage);
        textMessage.setText(getString(R.string.loading_server, email));

        // The request sends the fixed product name "legacy_license" and an empty third argument,
        // and its reply arrives in handleRegisterResult.
        new RequestLicense(this).insert(email, "legacy_license", "", this::handleRegisterResult);
    }

    private void handleRegisterResult(boolean success, String message) {
        // A failed request leaves the stored licence flag as it was and shows the server's message
        // inside the not-registered text.
        if (success) purchaseManager.setLicense(true);
        textMessage.setText(success ? getString(R.string.license_registered) : getString(R.string.license_not_registered, message));
    }
}
