/*
 * Lets the user buy a single in-app license through Google Play Billing, or restore one tied to a
 * Google account email. onCreate shows the stored license state from PurchaseManager and opens a
 * billing connection; once that connection is set up, the product details are fetched into
 * productDetailsLicense. A purchase needs an email: if none is stored, Google sign-in runs first,
 * and its result goes either to the purchase flow or, when started from the sign-in button, to a
 * server license search. Billing outcomes arrive in onPurchasesUpdated, where each PURCHASED entry
 * is acknowledged, then stored locally and sent to the server through RequestLicense. The
 * RequestLicense callbacks dismiss the shared dialogLoading and show the closing dialog.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.ImmutableList;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.dialogs.DialogLoading;
import mic.app.gastosdiarios_clasico.server.RequestLicense;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityLicensePurchase extends FragmentActivity implements PurchasesUpdatedListener {

    private static final String TAG = "LICENSE_PURCHASE";

    /**
     * Rebuilt on each call to startGooglePlayConnection; whichever instance is current launches
     * flows, queries products and acknowledges purchases.
     */
    private BillingClient billingClient;

    /**
     * Holds whichever loading dialog was shown last, either the Google sign-in variant or the
     * server variant. Several result handlers dismiss it without a null check, so they rely on
     * showDialogLoading having run before their request.
     */
    private DialogLoading dialogLoading;
    private CustomDialog customDialog;

    /**
     * Loaded from PurchaseManager in onCreate and replaced after a successful sign-in.
     * startPurchase calls isEmpty on it, so it must be non-null; an empty value sends the user to
     * sign-in first.
     */
    private String email;

    private Button buttonPurchase;
    private LinearLayout layoutContentBottom;
    private TextView textOrderId;

    private PurchaseManager purchaseManager;
    /**
     * Stays null until the product query returns a non-empty list; while it is null,
     * startGooglePlayPurchase only logs and no billing flow starts.
     */
    private ProductDetails productDetailsLicense = null;

    /**
     * Set true by a successful billing setup and false on disconnect; executeServiceRequest reads
     * it to choose between running a request at once and reconnecting first.
     */
    private boolean isServiceConnected = false;
    /**
     * True when sign-in was started by the sign-in (restore) button and false when started by the
     * purchase button; handleSignInResult branches on it.
     */
    private boolean restorePurchase = false;

    /**
     * Registered as a field initializer so it exists before the activity is started, as the
     * Activity Result API requires; every sign-in result is routed to handleSignInResult.
     */
    private final ActivityResultLauncher<Intent> requestSignInGoogle =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::handleSignInResult);


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license_purchase);

        // CustomDialog and PurchaseManager are created before updateMessagePurchased and the click
        // handlers, which depend on both.
        customDialog = new CustomDialog(this);

        purchaseManager = new PurchaseManager(this);
        email = purchaseManager.getUserEmail();

        Theme theme = new Theme(this, findViewById(android.R.id.content));

        layoutContentBottom = findViewById(R.id.layoutContentBottom);

        // Styles each static label; only the order-id view is kept in a field, because
        // updateMessagePurchased fills it later.
        theme.setTextView(R.id.text13);
        theme.setTextView(R.id.text14);
        theme.setTextView(R.id.text15);
        theme.setTextView(R.id.text16);
        theme.setTextView(R.id.text17);
        theme.setTextView(R.id.text18);
        theme.setTextView(R.id.text19);
        theme.setTextView(R.id.text20);
        theme.setTextView(R.id.text21);
        theme.setTextView(R.id.text22);
        theme.setTextView(R.id.text23);
        textOrderId = theme.setTextView(R.id.textOrderId);

        buttonPurchase = findViewById(R.id.buttonPurchase);
        buttonPurchase.setOnClickListener(v -> handlePurchaseClick(v));

        Button buttonGoogle = findViewById(R.id.buttonGoogle);
        Button buttonHuawei = findViewById(R.id.buttonHuawei);
        // Only the Google path is wired here; the second store button is hidden and gets no
        // listener.
        buttonHuawei.setVisibility(View.GONE);
        buttonGoogle.setOnClickListener(v -> handleSignInClick(v));

        // Shows the stored license state at once. The product query runs only after billing setup
        // succeeds, so a very early purchase tap can still find productDetailsLicense null.
        updateMessagePurchased(purchaseManager.isLicensed());
        startGooglePlayConnection(this::queryGooglePlayProducts);
    }

    /**
     * The caller must make sure productDetailsLicense is non-null; startGooglePlayPurchase checks
     * this. The flow's outcome is not returned here: it reaches onPurchasesUpdated through the
     * listener set in startGooglePlayConnection.
     */
    private void billingGooglePlayFlow() {
        Log.i(TAG, "billingGooglePlayFlow()");
        Log.i(TAG, "productDetailsLicense: " + productDetailsLicense);

        // An activity reference from which the billing flow will be launched.
        Activity activity = this;

        ImmutableList productDetailsParamList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetailsLicense)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamList)
                .build();

        // Launch the billing flow
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Runs when the server search finds no license for the email. If the separate license package
     * is installed and licenseVersion matches one of the six listed version strings, it opens
     * ActivityLicenseRegister and returns. Every other case, including an installed package with
     * another version, ends in the not-found dialog.
     */
    private void doSomething(String email) {
        Functions functions = new Functions(this);
        boolean isPackageInstalled = functions.existPackageLicence();

        if (isPackageInstalled) {
            if (functions.licenseVersion("1.6.23") ||
                    functions.licenseVersion("1.6.24") ||
                    functions.licenseVersion("1.6.25") ||
                    functions.licenseVersion("1.6.26") ||
                    functions.licenseVersion("1.6.27") ||
                    functions.licenseVersion("1.6.28")) {

                Intent intent = new Intent(this, ActivityLicenseRegister.class);
                startActivity(intent);
                // Applies the slide-in animation to the transition started by the line above.
                overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
                return;
            }
        }
        showDialogNotFound(email);
    }

    /**
     * When connected, the runnable runs immediately. Otherwise a new client is built and the
     * runnable runs only if setup reports OK, so a failed setup drops the request without a
     * message.
     */
    private void executeServiceRequest(Runnable runnable) {
        Log.i(TAG, "executeServiceRequest()");
        if (isServiceConnected) {
            runnable.run();
        } else {
            startGooglePlayConnection(runnable);
        }
    }

    /**
     * Requests one product, the one-time in-app item with this id; handleProductDetailsResult
     * keeps only the first entry returned.
     */
    private QueryProductDetailsParams getQueryParams() {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("daily_expenses_license")
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()
                                )
                        )
                        .build();

        return queryProductDetailsParams;
    }

    /**
     * A null list is ignored. Entries in any state other than PURCHASED, such as pending ones
     * allowed by enablePendingPurchases, are skipped and not acknowledged. Each acknowledgement
     * calls back separately, so every purchased entry leads to its own requestInsertLicense.
     */
    private void handleGooglePlayPurchases(List<Purchase> list) {
        if (list != null) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            billingResult -> handleAcknowledgeResult(purchase, billingResult));
                }
            }
        }
    }

    private void hideDialogLoading() {
        if (dialogLoading != null) {
            dialogLoading.dismiss();
        }
    }

    /**
     * The order id and token are stored and sent to the server only after Google Play confirms the
     * acknowledgement; a failed acknowledgement changes nothing locally and shows nothing.
     */
    private void handleAcknowledgeResult(Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            Log.i(TAG, "Purchase successful! (" + purchase + ")");

            String orderId = purchase.getOrderId();
            String purchaseToken = purchase.getPurchaseToken();

            requestInsertLicense(orderId, purchaseToken);
        }
    }

    private void handleSignInResult(ActivityResult result) {
        // Dismisses the sign-in loading dialog first, so it closes whatever the outcome.
        hideDialogLoading();
        int requestCode = result.getResultCode();

        // Any result other than RESULT_OK, including the user backing out of the account picker,
        // only shows a short toast with the numeric code.
        if (requestCode == Activity.RESULT_OK) {
            Intent data = result.getData();
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    // userEmail
                    String userEmail = account.getEmail();
                    // The email is saved to PurchaseManager as well as the field, so
                    // showDialogThanks, which reads PurchaseManager, shows this account.
                    purchaseManager.setUserEmail(userEmail);
                    email = userEmail;
                    // True means the sign-in button was used, so the server is searched; false
                    // means the purchase continues with the new email.
                    if (restorePurchase) {
                        requestSearchLicense();
                    } else {
                        startGooglePlayPurchase();
                    }

                } else {
                    showDialogMessageError(getString(R.string.message_empty_email));
                }
            } catch (ApiException e) {
                String msg = "onActivityResult(): " + e.getMessage();
                Log.e(TAG, msg);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = "onActivityResult() -> resultCode: " + requestCode;
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void handlePurchaseClick(View view) {
        startPurchase();
    }

    /**
     * Always goes through sign-in, even when an email is already stored, and sets the flag so the
     * result leads to a license search.
     */
    private void handleSignInClick(View view) {
        restorePurchase = true;
        signInGoogle();
    }

    /**
     * An empty list on OK leaves productDetailsLicense unchanged (null on the first query), so
     * purchases stay unavailable until a later query fills it.
     */
    private void handleProductDetailsResult(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            if (!productDetailsList.isEmpty()) {
                productDetailsLicense = productDetailsList.get(0);
            } else {
                Log.e(TAG, "queryGooglePlayProducts: skuDetailsList is empty!");
            }
        } else {
            Log.i(TAG, "Failed to access inventory: " + billingResult);
        }
    }

    private void queryProductDetailsAsync() {
        QueryProductDetailsParams queryProductDetailsParams = getQueryParams();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsList) ->
                        handleProductDetailsResult(billingResult, productDetailsList));
    }

    /**
     * Local license fields were already written in requestInsertLicense, so the purchased message
     * and thanks dialog appear whatever success is; success only sets the saved-on-server flag.
     * dialogLoading is dismissed without a null check because requestInsertLicense showed it just
     * before the request.
     */
    private void handleInsertLicenseResult(boolean success, String message) {
        dialogLoading.dismiss();
        purchaseManager.setSavedOnServer(success);
        updateMessagePurchased(true);
        showDialogThanks();
    }

    /**
     * Only logs, because requestRestoreLicense has already updated local state and scheduled the
     * owner dialog before this search completes.
     */
    private static void handleRestoreResult(boolean found, String message) {
        Log.i(TAG, "found: " + found + ", message: " + message);
    }

    /**
     * When a license is found, the purchased message is shown and the owner dialog follows;
     * dismissing that dialog finishes the activity.
     */
    private void handleSearchLicenseResult(boolean found, String message) {
        dialogLoading.dismiss();

        if (found) {
            updateMessagePurchased(true);
            showDialogAlreadyOwner();
        } else {
            // the license doesn't exist so go to search package installed
            doSomething(email);
        }
    }

    private void handleAlreadyOwnerDismissed(DialogInterface dialogInterface) {
        // go back
        finish();
    }

    /**
     * The dialog is not cancelable, so only the OK button closes it, and closing it finishes the
     * activity through handleAlreadyOwnerDismissed.
     */
    private void buildAlreadyOwnerDialog() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_information, false);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(this::handleAlreadyOwnerDismissed);

        TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);
        Button buttonOK = customDialog.setButtonDialog(R.id.buttonOk);

        textLine1.setText(R.string.promo_bought_01);
        textLine2.setText(R.string.promo_bought_02);
        buttonOK.setText(R.string.button_ok);

        buttonOK.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void handleOpenArticleClick(View view) {
        openArticle();
    }

    private void handleThanksDismissed(DialogInterface dialogInterface) {
        finish();
    }

    /**
     * Example: with language "portuguese" the URL ends in "/license-register-v3/?lang=pt-br",
     * "spanish" gets no query string, and any other value gets "?lang=en". If no app can handle
     * the view intent, a toast is shown instead.
     */
    private void openArticle() {
        try {
            String language = getString(R.string.language);
            String website = getString(R.string.website);
            String url = "https://" + website + "/";

            if (language.equals("portuguese")) {
                url += "license-register-v3/?lang=pt-br";
            } else if (language.equals("spanish")) {
                url += "license-register-v3/";
            } else {
                url += "license-register-v3/?lang=en";
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.message_attention_35, Toast.LENGTH_LONG).show();
            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    /**
     * onCreate passes this as the callback of its first connection, so it runs after setup
     * succeeds and executeServiceRequest normally takes the connected branch.
     */
    private void queryGooglePlayProducts() {
        Log.i(TAG, "queryGooglePlayProducts()");
        Runnable runnable = this::queryProductDetailsAsync;
        executeServiceRequest(runnable);
    }

    private void requestInsertLicense(String orderId, String purchaseToken) {
        Log.i(TAG, "requestInsertLicense()");

        // The local flags and order id are written before the server call, so the license is
        // active on this device even if the insert fails.
        purchaseManager.setLicense(true);
        purchaseManager.setInAppLicense(true);
        purchaseManager.setBuyLicenseOnce(true);
        purchaseManager.setOrderId(orderId);

        purchaseManager.setStore("1"); // GooglePlay

        showDialogLoading();

        RequestLicense requestLicense = new RequestLicense(this);
        requestLicense.insert(email, orderId, purchaseToken,
                this::handleInsertLicenseResult);
    }

    /**
     * Reached when Google Play reports the item as already owned. It marks the license locally
     * without an order id and schedules the owner dialog, which finishes the activity when
     * dismissed. The server search that follows only logs its result.
     */
    private void requestRestoreLicense() {
        Log.i(TAG, "requestRestoreLicense()");
        purchaseManager.setInAppLicense(true);
        purchaseManager.setLicense(true);
        showDialogAlreadyOwner();

        RequestLicense requestLicense = new RequestLicense(this);
        requestLicense.search(email, ActivityLicensePurchase::handleRestoreResult);
    }

    /**
     * The server loading dialog is shown before the search, and handleSearchLicenseResult
     * dismisses it.
     */
    private void requestSearchLicense() {
        Log.i(TAG, "requestSearchLicense(): " + email);
        showDialogLoading();

        RequestLicense requestLicense = new RequestLicense(this);
        requestLicense.search(email, this::handleSearchLicenseResult);
    }

    private void showDialogAlreadyOwner() {
        // Posting to a Handler on the main looper builds the dialog on the UI thread 500 ms later,
        // whichever thread calls this method.
        Handler layoutHandler = new Handler(getMainLooper());
        layoutHandler.postDelayed(this::buildAlreadyOwnerDialog, 500);
    }

    /**
     * The server variant carries the current email; it is kept in dialogLoading so the result
     * handlers can dismiss it.
     */
    private void showDialogLoading() {
        dialogLoading = DialogLoading.initServer(this, email);
        dialogLoading.show(getSupportFragmentManager(), "");
    }

    private void showDialogMessageError(String message) {
        customDialog.showDialog(R.string.message_error_try_again, message, R.layout.dialog_attention);
    }

    private void showDialogNotFound(String email) {
        // The first line is the not-found message, a newline, then the email; the second line is
        // message_for_version followed by "2".
        String notFound = getString(R.string.message_not_found_email) + "\n" + email;
        String forVersion = getString(R.string.message_for_version) + "2";

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_not_found, false);
        dialog.setCancelable(false);

        TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);
        // The third line is styled but given no text here.
        customDialog.setTextDialog(R.id.textLine3);
        TextView textOpenArticle = dialog.findViewById(R.id.textOpenArticle);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

        textLine1.setText(notFound);
        textLine2.setText(forVersion);

        // Tapping the link opens the help article; OK only dismisses the dialog and leaves the
        // activity open.
        textOpenArticle.setOnClickListener(this::handleOpenArticleClick);
        buttonOk.setText(R.string.button_ok);
        buttonOk.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void showDialogThanks() {
        // The dialog is not cancelable, and closing it finishes the activity through
        // handleThanksDismissed.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_purchased, false);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(this::handleThanksDismissed);

        TextView text1 = customDialog.setTextDialog(R.id.text1);
        TextView text2 = customDialog.setTextDialog(R.id.text2);
        TextView textEmail = customDialog.setTextDialog(R.id.textEmail);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        // Only the email view is filled; text1 and text2 are styled and keep their layout text.
        textEmail.setText(purchaseManager.getUserEmail());
        buttonClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void signInGoogle() {
        Log.i(TAG, "signInWithGoogle()");

        // The loading dialog is shown before the sign-in screen opens; handleSignInResult hides it
        // when the result arrives.
        dialogLoading = DialogLoading.initGoogle(this);
        dialogLoading.show(getSupportFragmentManager(), "");

        // requestEmail is needed because handleSignInResult reads the account email.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build();

        // get the sign-in client from google sign-in api
        GoogleSignInClient client = GoogleSignIn.getClient(this, options);
        Intent signInIntent = client.getSignInIntent();

        requestSignInGoogle.launch(signInIntent);
    }

    /**
     * The client will attempt to reconnect to Google Play the next time it makes a request.
     */
    private void startGooglePlayConnection(Runnable runnable) {
        Log.i(TAG, "startGooglePlayConnection()");

        // Every call builds a new client and replaces the field, and this activity is registered
        // as the purchases listener, so billing results reach onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // The runnable runs only when setup returns OK, and null is allowed for no follow-up;
        // other setup codes only leave isServiceConnected unchanged.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    isServiceConnected = true;
                    Log.i(TAG, "BillingClient is ready.");

                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next request made through executeServiceRequest
                // reconnects.
                isServiceConnected = false;

                Log.i(TAG, "Try to restart the connection on the next request to "
                        + "Google Play by calling the startConnection() method.");
            }
        });
    }

    private void startGooglePlayPurchase() {
        Log.i(TAG, "startGooglePlayPurchase()");

        // If product details have not arrived yet, the tap only logs and the user sees no message.
        if (productDetailsLicense != null) { // buy license
            billingGooglePlayFlow();
        } else {
            Log.i(TAG, "skuDetails is null.");
        }
    }

    /**
     * An empty stored email sends the user to sign-in with the purchase branch selected; otherwise
     * the purchase flow starts directly.
     */
    private void startPurchase() {
        Log.i(TAG, "startPurchase()");

        // userEmail is empty
        if (email.isEmpty()) {
            restorePurchase = false;
            signInGoogle();
        } else {
            startGooglePlayPurchase();
        }
    }

    /**
     * Passing true hides the purchase controls. The order id is shown only when PurchaseManager
     * holds a non-empty one, so a license restored without an order id shows none. Passing false
     * leaves the order-id view as it was.
     */
    private void updateMessagePurchased(boolean visible) {
        View message = findViewById(R.id.textMessagePurchased);
        if (visible) {
            message.setVisibility(View.VISIBLE);
            layoutContentBottom.setVisibility(View.GONE);
            buttonPurchase.setVisibility(View.GONE);

            if (!purchaseManager.getOrderId().isEmpty()) {
                textOrderId.setVisibility(View.VISIBLE);
                textOrderId.setText(purchaseManager.getOrderId());
            }
        } else {
            message.setVisibility(View.GONE);
            layoutContentBottom.setVisibility(View.VISIBLE);
            buttonPurchase.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed to onBackPressed so the custom exit animation plays. The method
        // returns false for every key, reporting the event as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            onBackPressed();
        return false;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the animation applies to the closing transition.
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }

    /**
     * to handle google play purchases
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        Log.i(TAG, "onPurchasesUpdated() -> Google Play");

        // Any loading dialog is hidden first, whatever the response code.
        hideDialogLoading();

        int responseCode = billingResult.getResponseCode();
        // OK purchases are acknowledged, cancel shows a toast, and an already-owned item restores
        // the license locally. Any other code opens the error dialog with the numeric code.
        switch (billingResult.getResponseCode()) {
            case BillingResponseCode.OK:
                handleGooglePlayPurchases(list);
                break;

            case BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "User cancelled the purchase flow.");
                Toast.makeText(this, R.string.message_purchase_01, Toast.LENGTH_SHORT).show();
                break;

            case BillingResponseCode.ITEM_ALREADY_OWNED:
                requestRestoreLicense();
                break;

            default:
                Log.w(TAG, "responseCode: " + responseCode);
                showDialogMessageError("responseCode: " + responseCode);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        // Only logs the change and takes no other action.
        Log.i(TAG, "onPointerCaptureChanged()");
    }

}
