/* Stand-in for the Google Play Billing Library (com.android.billingclient), which is not available here. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
