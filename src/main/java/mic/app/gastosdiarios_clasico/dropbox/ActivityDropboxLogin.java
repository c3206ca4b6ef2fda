/*
 * Runs the Dropbox OAuth2 sign-in and records its outcome in the shared preferences that DropboxV2
 * reads. onCreate builds the themed screen and starts the Dropbox authentication. The second
 * onResume, after the user returns, reads the token. A token sets the linked flags and closes the
 * screen unless "dropbox_show_message" is true; no token clears the flags and shows an error. The
 * static instance lets DropboxV2 finish this screen when its own dialog closes.
 */
package mic.app.gastosdiarios_clasico.dropbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dropbox.core.android.Auth;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

@SuppressLint("StaticFieldLeak")
public class ActivityDropboxLogin extends Activity {

    /**
     * Preference key for the token; DropboxV2 reads the same key to decide whether the app is
     * linked.
     */
    private final static String ACCESS_TOKEN = "ACCESS_KEY";
    private TextView textMessage;
    private SharedPreferences preferences;
    private boolean isFirstOpen = true;
    private final static String TAG = "DROPBOX_V2";
    /**
     * Set in onCreate and returned by getInstance, so DropboxV2.close can finish this screen from
     * outside.
     */
    private static Activity activityLogin;

    private final static String DROPBOX_KEY = "YOUR_DROPBOX_APP_KEY";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_login);

        Log.i(TAG, "Request Dropbox permission.");

        activityLogin = this;

        Functions functions = new Functions(this);
        preferences = functions.getSharedPreferences();

        View view = getWindow().getDecorView().findViewById(android.R.id.content);
        Theme theme = new Theme(this, view);

        theme.setLayoutMain(R.id.layoutMain);
        theme.setTitleDialog(R.id.textTitle);

        textMessage = theme.setTextView(R.id.textMessage);

        Button buttonClose = theme.setButton(R.id.buttonClose);
        buttonClose.setOnClickListener(v -> finish());

        Auth.startOAuth2Authentication(this, DROPBOX_KEY);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The first resume happens before the authentication flow returns.
        if(isFirstOpen) {
            isFirstOpen = false;
            return;
        }
        getAccessToken();
    }

    private void getAccessToken() {
        String accessToken = Auth.getOAuth2Token();

        // The token is stored even when null, so a failed sign-in leaves no usable token and
        // DropboxV2.isLogged returns false.
        preferences.edit()
                .putString(ACCESS_TOKEN, accessToken)
                .apply();

        Log.i(TAG, "getAccessToken(): " + (accessToken != null ? "received" : "null"));

        if (accessToken != null) {
            preferences.edit()
                    .putInt("dropbox", 1)
                    .apply();

            preferences.edit()
                    .putBoolean("dropbox_continue", true)
                    .apply();

            textMessage.setText(R.string.message_drive_01);

            // The screen stays open with the success text only when dropbox_show_message is true;
            // DropboxV2.startActivityLogin always stores false before opening this screen.
            if (!preferences.getBoolean("dropbox_show_message", false)) {
                finish();
            }
        } else {
            preferences.edit()
                    .putInt("dropbox", 0)
                    .apply();

            preferences.edit()
                    .putBoolean("dropbox_continue", false)
                    .apply();
            textMessage.setText(R.string.message_dropbox_03);
        }
    }

    public static Activity getInstance() {
        return activityLogin;
    }
}
