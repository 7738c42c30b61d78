/*
 * Stand-in for Google Play Billing: a Robolectric shadow of the billing client. It connects,
 * lists one subscription for each id asked, and answers every purchase flow unpaid (cancelled
 * by the user, no purchase).
 */
package com.dranorio.host;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.android.billingclient.api.BillingClientImpl")
public class ShadowBillingClient {

    private PurchasesUpdatedListener listener;
    private boolean ready;

    @Implementation
    protected void __constructor__(String version, boolean childDirected, Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Implementation
    protected void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
    }

    @Implementation
    protected boolean isReady() {
        return ready;
    }

    @Implementation
    protected void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) throws JSONException {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                    .put("price", "1.00").put("price_amount_micros", 1000000).put("price_currency_code", "USD")
                    .put("title", sku).put("subscriptionPeriod", "P1M").toString()));
        }
        responseListener.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK), details);
    }

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        return result(BillingClient.BillingResponseCode.OK);
    }

    @Implementation
    protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.OK));
    }
}
