/* Stand-in for the Google Play Billing Library (com.android.billingclient), which is not available here. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Always connects and lists every asked product with a price, but answers unpaid: a billing flow ends
 * USER_CANCELED unless a test called {@link #acceptPurchasesForTest(boolean)}. Callbacks run on the main looper.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private static boolean acceptPurchases = false;
    private static int orders = 0;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test only: makes the next billing flows end PURCHASED (true) or USER_CANCELED (false, the default). */
    public static void acceptPurchasesForTest(boolean accept) {
        acceptPurchases = accept;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always OK, never disconnected; the library can report setup failures and lost connections.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * Every asked id comes back; the library returns only products set up for the app.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            list.add(new ProductDetails(product.productId));
        }
        handler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    /**
     * The library opens the Play purchase screen and returns a BillingResult; this shows nothing,
     * returns nothing and decides by acceptPurchases.
     */
    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (acceptPurchases) {
            String productId = params.productDetailsParams.get(0).productDetails.getProductId();
            String orderId = "GPA.TEST-" + (++orders);
            List<Purchase> purchases = Collections.singletonList(
                    new Purchase(productId, orderId, UUID.randomUUID().toString()));
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases));
        } else {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
