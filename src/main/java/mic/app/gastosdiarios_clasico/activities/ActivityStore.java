/*
 * Runs a store screen that lists icon packs and sells each one as a one-time Google Play in-app
 * product. onCreate fills the list, connects a BillingClient and, once it is connected, queries
 * product details for every pack id into listProducts. Tapping an unpurchased pack shows a
 * progress dialog and launches the billing flow for that id. The result returns through
 * onPurchasesUpdated, which acknowledges purchased items and marks them in shared preferences and
 * the pack models, or saves the returned purchases when the item is already owned. The position
 * field carries the tapped row from the click to the thanks dialog, which refreshes that row.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterStore;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelIconStore;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.IconFactory;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Serves as the purchase listener for its own BillingClient (set in startGooglePlayConnection) and
 * as the click listener for the adapter rows.
 */
public class ActivityStore extends Activity implements PurchasesUpdatedListener, AdapterStore.OnPurchaseListener {

    private static final String TAG = "BILLING_LIBRARY";

    private SharedPreferences preferences;
    private CustomDialog customDialog;
    private AdapterStore adapter;
    private ProgressDialog dlgProgress;

    private BillingClient billingClient;
    /**
     * Set true only when billing setup returns OK and false on disconnect; executeServiceRequest
     * reads it to choose between running a request now and reconnecting first.
     */
    private boolean isServiceConnected = false;

    /**
     * Index of the row the user last tapped, or null when none is pending; buildThanksDialog uses
     * it to refresh that row and then clears it.
     */
    private Integer position = null;
    private List<ModelIconStore> listIconPack;

    /**
     * Starts empty so startGooglePlayPurchase can tell that the product query has not yet
     * returned; handleProductsQueried replaces it with the query result.
     */
    private List<ProductDetails> listProducts = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        preferences = new Functions(this).getSharedPreferences();
        customDialog = new CustomDialog(this);
        // The same list object goes to the adapter, so savePurchase's changes to these models show
        // up once the adapter is notified.
        listIconPack = new IconFactory(this).getListIconPack();

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);
        theme.setLayoutMain(R.id.layoutMain);

        findViewById(R.id.imageTitle).setOnClickListener(v -> handleBackClick(v));

        adapter = new AdapterStore(this, listIconPack);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // Products are queried only after the connection succeeds; a tap that comes before the
        // query finishes finds listProducts empty and just closes the progress dialog.
        startGooglePlayConnection(() -> queryGooglePlayProducts());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the back key through onBackPressed so the custom exit animation plays.
        if (keyCode == KeyEvent.KEYCODE_BACK) onBackPressed();
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set right after super.onBackPressed finishes the activity, so this fade and slide pair
        // is used for that exit.
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(this);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.i(TAG, "onPointerCaptureChanged()");
    }

    /*
     OnPurchaseListener
     */
    @Override
    public void OnPurchaseClick(int pos, ModelIconStore modelIconStore) {
        Log.i(TAG, "OnPurchaseClick(): " + modelIconStore.getId());
        position = pos;
        String productId = modelIconStore.getId();

        // Owned packs open the help dialog instead of a second purchase; otherwise the progress
        // dialog stays up until onPurchasesUpdated or a failure path dismisses it.
        if (modelIconStore.isPurchased()) {
            showDialogInformation();
        } else {
            dlgProgress = ProgressDialog.show(this, getString(R.string.message_progress_07), getString(R.string.message_progress_05));
            startGooglePlayPurchase(productId);
        }
    }

    /*
     Query Google Play
     */

    private void queryProductDetails() {
        // Runs asynchronously; the product list arrives in handleProductsQueried.
        billingClient.queryProductDetailsAsync(
                getQueryParams(),
                (billingResult, list) -> handleProductsQueried(billingResult, list));
    }

    private void queryGooglePlayProducts() {
        triggerQueryProducts();
    }

    private void logProducts() {
        Log.i(TAG, "logProducts()");
        for (ProductDetails productDetails : listProducts) {
            String sku = productDetails.getProductId();
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();

            if (offerDetails != null) {
                String price = offerDetails.getFormattedPrice();
                Log.i(TAG, sku + " => " + price);
            } else {
                Log.i(TAG, "OfferDetails is null.");
            }
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.i(TAG, "Google Play: onPurchasesUpdated()");
        // The progress dialog is closed first, whatever the response code.
        dlgProgressDismiss();
        int responseCode = billingResult.getResponseCode();

        // OK means new purchases to acknowledge; ITEM_ALREADY_OWNED is handled as a restore of the
        // returned purchases; a cancel shows a short toast; any other code opens the error dialog
        // with the code.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                handleGooglePlayPurchases(purchases);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                restoreGooglePurchases(purchases);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "User cancelled the purchase flow.");
                Toast.makeText(this, R.string.message_purchase_01, Toast.LENGTH_SHORT).show();
                break;
            default:
                Log.w(TAG, "responseCode: " + responseCode);
                showMessage("responseCode: " + responseCode);
        }
    }

    private QueryProductDetailsParams getQueryParams() {
        Log.i(TAG, "getQueryParams()");
        // Builds one INAPP product entry per icon pack, using the pack id as the product id; for
        // example, three packs give a query for three products.
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        final String productType = BillingClient.ProductType.INAPP;

        for (ModelIconStore iconPack : listIconPack) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(iconPack.getId())
                    .setProductType(productType)
                    .build();
            products.add(product);
        }

        return QueryProductDetailsParams.newBuilder().setProductList(products).build();
    }

    private void triggerQueryProducts() {
        Log.i(TAG, "queryGooglePlayProducts()");
        // Goes through executeServiceRequest so the query also runs after a dropped connection has
        // been re-established.
        executeServiceRequest(() -> queryProductDetails());
    }

    private void buildThanksDialog() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_thanks, false);

        // Flips the pack image in over 1000 ms when the dialog appears.
        YoYo.with(Techniques.FlipInX)
                .duration(1000)
                .playOn(dialog.findViewById(R.id.imageIconPack));

        ImageView imageIconPack = dialog.findViewById(R.id.imageIconPack);

        customDialog.setTextDialog(R.id.text1);
        customDialog.setButtonDialog(R.id.buttonClose).setOnClickListener(view -> dialog.dismiss());

        // Null when no row was tapped in this session, and also on a second thanks dialog for the
        // same flow, because the first one clears it; the dialog then keeps its layout's default
        // image.
        if (position != null) {
            imageIconPack.setImageResource(listIconPack.get(position).getImage());
            adapter.notifyItemChanged(position);
            position = null;
        }
    }

    private void showDialogThanks() {
        Log.i(TAG, "showDialogThanks()");
        // Posting to a Handler on the main looper runs the dialog on the UI thread 500 ms after
        // the acknowledgement.
        new Handler(getMainLooper()).postDelayed(this::buildThanksDialog, 500);
    }

    private void startGooglePlayConnection(Runnable onConnected) {
        Log.i(TAG, "startGooglePlayConnection()");
        // Each call builds a new client and replaces the old one; setListener(this) sends every
        // purchase result to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // On any other setup result the flag is left unchanged and onConnected never runs,
                // so the pending request is dropped without a message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    setServiceConnected(true);
                    Log.i(TAG, "BillingClient is ready.");
                    if (onConnected != null) {
                        onConnected.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeServiceRequest build a new client and
                // connect again before running its request.
                setServiceConnected(false);
                Log.i(TAG, "Try to restart the connection on the next request to" + " Google Play by calling the startConnection() method.");
            }
        });
    }

    private void setServiceConnected(boolean isServiceConnected) {
        this.isServiceConnected = isServiceConnected;
    }

    private void executeServiceRequest(Runnable runnable) {
        Log.i(TAG, "executeServiceRequest()");
        // When connected the request runs at once; otherwise it is handed to
        // startGooglePlayConnection as the onConnected callback.
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, try to reconnect 1 time.
            startGooglePlayConnection(runnable);
        }
    }

    /**
     * Linear search by product id; returns null when the query did not return that id, for example
     * a pack missing from the Play result.
     */
    private ProductDetails getProductDetails(String sku) {
        for (ProductDetails details : listProducts) {
            if (details.getProductId().equals(sku)) {
                return details;
            }
        }
        return null;
    }

    private void startGooglePlayPurchase(String productId) {
        Log.i(TAG, "startGooglePlayPurchase()");
        // An empty list means the query has not returned or failed; only the progress dialog is
        // closed, with no message to the user.
        if (!listProducts.isEmpty()) {
            billingGooglePlayFlow(productId);
        } else {
            Log.i(TAG, "listProducts is empty.");
            dlgProgressDismiss();
        }
    }

    private void billingGooglePlayFlow(String productId) {
        Log.i(TAG, "billingGooglePlayFlow()");
        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails != null) {
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // The outcome of the flow arrives later through onPurchasesUpdated.
            billingClient.launchBillingFlow(this, billingFlowParams);
        } else {
            Toast.makeText(this, "productDetails is null.", Toast.LENGTH_LONG).show();
            Log.e(TAG, "productDetails is null.");
            dlgProgressDismiss();
        }
    }

    private void handlePurchaseAcknowledged(Purchase purchase, BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        // Only an OK acknowledgement leads to saving the purchase; any other code shows the error
        // dialog, and nothing is recorded.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The purchase can be delivered right after it is acknowledged.
            // Grant entitlement to the user and update the inventory.
            Log.i(TAG, "getOriginalJson(): " + purchase.getOriginalJson());
            Log.i(TAG, "getPurchaseTime(): " + purchase.getPurchaseTime());
            // A purchase can list several product ids, and each one is saved; the order id goes
            // only to the log.
            for (String productId : purchase.getProducts()) {
                Log.i(TAG, "handleGooglePlayPurchase: " + productId);
                savePurchase(productId, purchase.getOrderId());
            }
            showDialogThanks();
        } else {
            Log.i(TAG, "handleGooglePlayPurchase: code " + responseCode);
            showMessage("responseCode: " + responseCode);
        }
    }

    private void handleGooglePlayPurchases(List<Purchase> purchases) {
        Log.i(TAG, "handleGooglePlayPurchases()");

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Only purchases in the PURCHASED state are acknowledged and saved; pending ones
                // are skipped here.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Acknowledge the purchase.
                    AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

                    // Acknowledgement is asynchronous and each success shows its own thanks
                    // dialog, so two purchases in one update give two dialogs.
                    billingClient.acknowledgePurchase(acknowledgeParams,
                            billingResult -> handlePurchaseAcknowledged(purchase, billingResult));
                }
            }
        } else {
            Log.e(TAG, "purchases is null.");
        }
    }

    private void dlgProgressDismiss() {
        // Null until the first purchase tap, so the error and cancel paths can call this safely
        // before any progress dialog exists.
        if (dlgProgress != null) dlgProgress.dismiss();
    }

    private void savePurchase(String productId, String orderId) {
        Log.i(TAG, "savePurchase() " + productId + " -> " + orderId);
        // Stores a true flag under the product id as the key, so the ownership flag lasts beyond
        // this screen.
        preferences.edit().putBoolean(productId, true).apply();

        // Marks the first pack whose id matches; an id with no matching pack changes only the
        // preference.
        for (ModelIconStore iconPack : listIconPack) {
            if (productId.equals(iconPack.getId())) {
                iconPack.setPurchased(true);
                break;
            }
        }
    }

    private void showMessage(String message) {
        // Also closes the progress dialog, so every error path that ends here leaves no spinner.
        customDialog.showDialog(R.string.message_error_try_again, message, R.layout.dialog_attention);
        dlgProgressDismiss();
    }

    private static void dismissDialogOnClick(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void handleBackClick(View v) {
        onBackPressed();
    }

    private void showDialogInformation() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_icon_store_help, true);

        customDialog.setTextDialog(R.id.textTitle1);
        customDialog.setTextDialog(R.id.textTitle2);
        customDialog.setTextDialog(R.id.textCategory1);
        customDialog.setTextDialog(R.id.textCategory2);
        customDialog.setTextDialog(R.id.textCategory3);
        customDialog.setTextDialog(R.id.textCategory4);
        customDialog.setTextDialog(R.id.textCategory5);
        customDialog.setTextDialog(R.id.textAccount1);
        customDialog.setTextDialog(R.id.textAccount2);
        customDialog.setTextDialog(R.id.textAccount3);
        customDialog.setTextDialog(R.id.textAccount4);
        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(v -> dismissDialogOnClick(dialog, v));
    }

    private void handleRestoreDone() {
        Toast.makeText(this, R.string.message_purchase_02, Toast.LENGTH_SHORT).show();
        // Refreshes every row, since a restore may have changed any number of packs.
        adapter.notifyDataSetChanged();
    }

    private void handleProductsQueried(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // On success the list is replaced even when empty; on failure the earlier list, which
            // starts empty, is kept.
            listProducts = productDetailsList;
            if (!productDetailsList.isEmpty()) {
                logProducts();
            } else {
                Log.e(TAG, "queryGooglePlayProducts: skuDetailsList is empty!");
            }
        } else {
            Log.i(TAG, "Failed to access inventory: " + billingResult);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void restoreGooglePurchases(@Nullable List<Purchase> purchases) {
        Log.i(TAG, "restoreGooglePurchases()");
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                for (String productId : purchase.getProducts()) {
                    savePurchase(productId, "");
                }
            }
            new Handler(getMainLooper()).postDelayed(this::handleRestoreDone, 500);
        }
    }
}
