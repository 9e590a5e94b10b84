// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves.
// Google Play's billing service is not rebuilt: this client answers from what it is asked, on the
// main thread as the real one does. Setup succeeds, a product query gives one ProductDetails for
// each product asked, and a billing flow ends unpaid unless a test has set the purchase it
// delivers.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    /** Tokens of delivered purchases not yet consumed: they belong to the account, not a client. */
    private static final Set<String> ownedTokens = new HashSet<>();
    private static Purchase nextPurchase;

    /**
     * Makes the next billing flow deliver this purchase instead of ending unpaid. Only tests call
     * this; the program never does.
     */
    public static void setNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private int state = DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * A client already connecting refuses a second start with DEVELOPER_ERROR, as the real one does.
     */
    public void startConnection(BillingClientStateListener listener) {
        if (state == CONNECTING) {
            mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.DEVELOPER_ERROR)));
            return;
        }
        if (state == DISCONNECTED) state = CONNECTING;
        mainHandler.post(() -> {
            if (state == DISCONNECTED) return;
            state = CONNECTED;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        state = DISCONNECTED;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.getProductId(), product.getProductType()));
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = nextPurchase;
        nextPurchase = null;
        mainHandler.post(() -> {
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                ownedTokens.add(purchase.getPurchaseToken());
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        mainHandler.post(() -> listener.onConsumeResponse(new BillingResult(ownedTokens.remove(token)
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        String token = params.getPurchaseToken();
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(ownedTokens.contains(token)
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
    }
}
