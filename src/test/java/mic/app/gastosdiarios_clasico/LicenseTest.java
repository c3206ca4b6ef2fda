/*
 * Drives the license purchase screen under Robolectric against a local LicenseServerStandIn, with
 * BillingClient told in each test whether purchases go through. Each test starts
 * ActivityLicensePurchase and clicks a button. It then answers the Google sign-in that the click
 * launches with a fixed account, waits for the dialog or started activity that ends the flow, and
 * checks what PurchaseManager reports. The server is created before every test and stopped after
 * it, and the billing switch goes back to refusing, so no test carries an accepted purchase into
 * the next.
 */
package mic.app.gastosdiarios_clasico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.activities.ActivityLicenseRegister;
import mic.app.gastosdiarios_clasico.server.LicenseServerStandIn;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /**
     * The account that every sign-in answer carries; tests look for it in the thank-you and
     * not-found dialogs.
     */
    private static final String EMAIL = "buyer@example.com";

    /**
     * Created in startServer and stopped in reset, so each test works with its own server.
     */
    private LicenseServerStandIn server;
    private ActivityLicensePurchase activity;

    @Before
    public void startServer() throws Exception {
        server = new LicenseServerStandIn(RuntimeEnvironment.getApplication());
    }

    @After
    public void reset() {
        server.stop();
        // Purchases are refused unless a test accepts them; resetting here keeps one test's
        // accepted purchase from affecting later tests.
        BillingClient.acceptPurchasesForTest(false);
    }

    private static void idle() {
        // Runs the main looper's queued work and anything due within one second of shadow time, so
        // posted and delayed UI steps complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Idles the main looper until the condition holds, for work that answers from a background thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second wall-clock limit; with 20 ms sleeps that is roughly 500 rounds before the
        // assertion fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Sleeps on the real clock so background threads can post their answers, then idles so
            // the main looper handles them before the condition is checked again.
            Thread.sleep(20);
            idle();
        }
    }

    private static boolean latestDialogHas(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True only while the newest dialog is showing and contains the view; a dismissed dialog
        // does not count.
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
    }

    private static String latestDialogText(int id) {
        // Expects a latest dialog holding a TextView with this id; otherwise the lookup or the
        // cast throws.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void startScreen() {
        // setup() takes the activity through create, start and resume, so its buttons are laid out
        // and clickable.
        activity = Robolectric.buildActivity(ActivityLicensePurchase.class).setup().get();
        idle();
    }

    /** Clicks the button, expects the Google sign-in to start and answers it as the service would. */
    static void clickAndSignIn(Activity activity, int button) {
        activity.findViewById(button).performClick();
        idle();
        // getNextStartedActivityForResult removes the started sign-in from the queue, so each
        // click needs its own answer.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);
        // Extras in the shape the Google sign-in client reads from a successful result: a success
        // status and an account built from EMAIL.
        Intent data = new Intent()
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account(EMAIL, "com.google")));
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, data);
        idle();
    }

    private boolean licensed() {
        // Reads the license through a new PurchaseManager on the activity, apart from what the
        // screen's views show.
        return new PurchaseManager(activity).isLicensed();
    }

    @Test
    public void unlicensedScreenShowsTheOffer() {
        startScreen();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonPurchase).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textMessagePurchased).getVisibility());
    }

    @Test
    public void purchaseStoresTheLicenceAndThanksWithTheEmail() throws Exception {
        // With billing accepting, the flow can reach the thank-you dialog that holds textEmail.
        BillingClient.acceptPurchasesForTest(true);
        startScreen();

        clickAndSignIn(activity, R.id.buttonPurchase);
        // The purchase answers from a background thread, so poll until the dialog with the email
        // is showing.
        waitFor(() -> latestDialogHas(R.id.textEmail));

        assertTrue(licensed());
        assertEquals(EMAIL, latestDialogText(R.id.textEmail));
        // After a purchase the screen swaps the offer button for the purchased message.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textMessagePurchased).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonPurchase).getVisibility());
    }

    @Test
    public void refusedRestoreEndsInTheNotFoundDialog() throws Exception {
        startScreen();

        // buttonGoogle restores instead of buying; with billing refusing, the flow ends in the
        // dialog holding textOpenArticle.
        clickAndSignIn(activity, R.id.buttonGoogle);
        waitFor(() -> latestDialogHas(R.id.textOpenArticle));

        // The not-found dialog names the account that was searched.
        assertTrue(latestDialogText(R.id.textLine1).contains(EMAIL));
        assertFalse(licensed());
    }

    @Test
    public void refusedRestoreOpensTheRegisterOnlyForAListedLegacyVersion() throws Exception {
        // Installs a package under the legacy license name so the activity can find it and its
        // version through the package manager.
        PackageInfo legacy = new PackageInfo();
        legacy.packageName = "mic.app.gastosdiarios_clasico.license";
        legacy.versionName = "1.6.25";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(legacy);
        startScreen();
        clickAndSignIn(activity, R.id.buttonGoogle);
        // peekNextStartedActivity leaves the started intent queued, so the assertion below can
        // still take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ActivityLicenseRegister.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Reinstalling replaces the package entry; with version 1.5.0 the same click ends in the
        // not-found dialog instead of the register screen.
        legacy.versionName = "1.5.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(legacy);
        clickAndSignIn(activity, R.id.buttonGoogle);
        waitFor(() -> latestDialogHas(R.id.textOpenArticle));
    }
}
