/*
 * Connects native game code to the Play Billing library through one singleton that holds a
 * BillingClient, a map of product details filled after each successful connection, and the single
 * purchase in flight (iapProduct). A purchase request is posted to the UI thread, looks its SKU up
 * in the map and launches the billing flow. The purchases listener then checks the signature
 * before consuming in-app items or acknowledging other types. Results pass through
 * onPurchaseCallback, which clears iapProduct and posts the outcome to native code on the GL
 * thread. Connection state is an int: -1 idle, 18 connecting, 1 connected, 0 disconnected, 3 setup
 * failed.
 */
package org.cocos2dx.cpp;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IapManager extends ManagerHelper {

    public static final String TAG = "IapManager";
    private static IapManager m_instance;
    /**
     * Lazy singleton; synchronized so that concurrent first calls from the jni and UI threads
     * still create only one instance.
     */
    public static synchronized IapManager Instance() {
        if (m_instance == null) m_instance = new IapManager();
        return m_instance;
    }

    /**
     * Called from native code. It posts onPurchase to the UI thread and returns at once, so the
     * result only arrives later through nativePurchaseCallback.
     */
    public static void jniOnPay(String sku) {
        IapManager.Instance().runOnUiThread(() -> IapManager.Instance().onPurchase(sku));
    }

    public static void jniRefreshVip() {
        IapManager.Instance().runOnUiThread(() -> IapManager.Instance().refreshVip());
    }

    static final String SKU_GOLD200 = "com.zangames.bubblecat001";
    static final String SKU_GOLD500 = "com.zangames.bubblecat002";
    static final String SKU_GOLD1000 = "com.zangames.bubblecat003";
    static final String SKU_GOLD2000 = "com.zangames.bubblecat004";
    static final String SKU_GOLD4000 = "com.zangames.bubblecat005";
    static final String SKU_GOLD7000 = "com.zangames.bubblecat006";

    static final String SKU_STARTER_PACKAGE = "com.zangames.bubblecat007";
    static final String SKU_SPECIAL_PACKAGE = "com.zangames.bubblecat008";
    static final String SKU_EXCLUSIVE_PACKAGE = "com.zangames.bubblecat009";
    static final String SKU_FREELY_PACKAGE = "com.zangames.bubblecat010";

    /**
     * Every id onQuery requests. Only these can land in productMap, so onPurchase answers any
     * other SKU with state 3 "Product not found".
     */
    static final String[] INAPP_SKUS = {
            SKU_GOLD200, SKU_GOLD500, SKU_GOLD1000, SKU_GOLD2000, SKU_GOLD4000, SKU_GOLD7000, SKU_STARTER_PACKAGE, SKU_SPECIAL_PACKAGE, SKU_EXCLUSIVE_PACKAGE, SKU_FREELY_PACKAGE
    };
    static final String[] SUBSCRIPTION_SKUS = {};
    static final String[] AUTO_CONSUME_SKUS = {SKU_GOLD200, SKU_GOLD500, SKU_GOLD1000, SKU_GOLD2000, SKU_GOLD4000, SKU_GOLD7000, SKU_STARTER_PACKAGE, SKU_SPECIAL_PACKAGE, SKU_EXCLUSIVE_PACKAGE, SKU_FREELY_PACKAGE};

    /**
     * Product id to details, filled by updateProductMap from query results. It is empty until the
     * first query after a successful setup returns, and a purchase attempted before then is
     * reported as not found.
     */
    private final HashMap<String, ProductDetails> productMap = new HashMap<>();

    private BillingClient billingClient = null;
    /**
     * The purchase in flight. While it is non-null, a new onPurchase is refused with "Billing
     * processing"; onPurchaseCallback(String, ...) resets it to null.
     */
    ProductDetails iapProduct = null;

    private static final int RETRY_CONNECT_MAX = 3;
    /**
     * Reconnect attempts since the last successful setup. setConnectState(1) and endConnect reset
     * it to 0.
     */
    private int retryConnect = 0;
    /**
     * -1 idle, 18 connecting, 1 connected, 0 disconnected, 3 setup returned a non-OK code; only 0
     * is eligible for a retry.
     */
    private int connectState = -1;

    //    events
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            int responseCode = billingResult.getResponseCode();

            // An OK code with a null list falls through to the generic branch and is reported as
            // "error-0", since the library's OK code is 0.
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    onHandlePurchase(purchase);
                }
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                onPurchaseCallback(iapProduct, 2, "User Canceled");

            } else {
                // Handle any other error codes.
                onPurchaseCallback(iapProduct, 0, "error-" + responseCode);

            }
        }
    };
    //  acknowledge events
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
        // Completion of handleSubs' acknowledge call: OK reports success (1), anything else
        // reports error (0) with the code appended.
        int responseCode = billingResult.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            onPurchaseCallback(iapProduct, 1, "ok");
        } else {
            onPurchaseCallback(iapProduct, 0, "error-" + responseCode);
        }
    };

    /// ====================== utility functions =================
    public static native void nativePurchaseCallback(String sku, int state, String msg);
    /**
     * Reports only while a purchase is in flight. Once iapProduct is null, the result has already
     * been reported or nothing was started, so it is dropped and each purchase produces at most
     * one native callback. Every caller in this class passes iapProduct itself as details.
     */
    public void onPurchaseCallback(ProductDetails details, int state, String msg) {
        if (iapProduct == null) return;
        String pid = iapProduct.getProductId();
        if (details.getProductId() != pid) return;
        onPurchaseCallback(pid, state, msg);
    }
    /**
     * State codes: 0 error, 1 success, 2 user canceled, 3 refused before any flow launched (not
     * connected, busy, product not found). Clearing iapProduct first frees the slot for the next
     * purchase. Any other state is only logged, and the native callback is posted to the GL
     * thread.
     */
    public void onPurchaseCallback(String sku, int state, String msg) {
        onLog(TAG, "onPurchaseCallback::sku:: " + sku + "state: " + state + "msg:: " +msg);
        iapProduct = null;
        if (state == 0 || state == 1 || state == 2 || state == 3) {
            runOnGLThread(() -> nativePurchaseCallback(sku, state, msg));
        }
    }
    /**
     * Maps a response code to a readable label and logs it. Codes without a case keep "Unknown".
     */
    public String billingMessage(int responseCode) {
        String msg = "Unknown";
        switch (responseCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                msg = "Billing unavailable";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                msg = "Developer error";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                msg = "Error";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                msg = "Feature not supported";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                msg = "Item already owned";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                msg = "Item not owned";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                msg = "Item unavailable";
                break;
            case BillingClient.BillingResponseCode.OK:
                msg = "Ok";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                msg = "Service disconnected";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                msg = "Service unavailable";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                msg = "User canceled";
                break;
        }

        onLog(TAG, "billingMessage: " + msg);

        return msg;
    }

    /**
     * Builds the client lazily from the activity's application context and attaches the shared
     * purchases listener. It returns null if there is no client yet and mActivity is null.
     */
    BillingClient obtainBillingClient() {
        BillingClient client = billingClient;
        if (client == null) {
            if (mActivity != null) {
                client = billingClient = BillingClient.newBuilder(mActivity.getApplicationContext())
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases().build();
            }
        }
        return client;
    }

    /**
     * Null for an id that was never returned by a query, including every id before the first query
     * completes.
     */
    ProductDetails obtainProduct(String sku) {
        ProductDetails value = null;

        if (productMap.containsKey(sku)) value = productMap.get(sku);

        return value;
    }

    public int obtainConnectState() {
        return connectState;
    }

    /**
     * Retries happen only after a disconnect (state 0), at most RETRY_CONNECT_MAX times.
     */
    public boolean needRetryConnect() {
        if (billingClient == null) return false;
        if (connectState != 0) return false;
        // Example: after three disconnect-triggered attempts retryConnect is 3, so no further
        // retry happens until a successful setup resets the count.
        return retryConnect < RETRY_CONNECT_MAX;
    }
    public boolean isConnected() {
        return connectState == 1;
    }
    public boolean isConnecting() {
        return connectState == 18;
    }

    /**
     * Reaching state 1 restores the full retry budget.
     */
    public void setConnectState(int state) {
        connectState = state;

        if (connectState == 1) {
            retryConnect = 0;
        }
    }

    /**
     * Checks the purchase's raw JSON against its signature using the key embedded in SecurityTool.
     */
    public boolean isSignatureValid(Purchase purchase) {
        return SecurityTool.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }
    // main billing queries
    void updateProductMap(ProductDetails details) {

        // Put replaces any earlier entry with the same id, so a later query refreshes the details.
        String sku = details.getProductId();
        productMap.put(sku, details);
        onLog(TAG, sku + "::" + details.getName());
    }

    // in-app rules
    void handleInApp(Purchase purchase) {

        // Consuming the token lets the same product be bought again. The listener reports success
        // (1) on OK, and otherwise error (0) with the code.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
            int responseCode = billingResult.getResponseCode();

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // Handle the success of the consume operation.
                onPurchaseCallback(iapProduct, 1, "ok");

            } else {
                onPurchaseCallback(iapProduct, 0, "error-" + responseCode);
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    // subscription rules
    void handleSubs(Purchase purchase) {
        // Only a PURCHASED, not yet acknowledged purchase is acknowledged, with the result going
        // to acknowledgePurchaseResponseListener. Pending or already acknowledged purchases
        // produce no callback here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }


    // Main connectivity actions
    void endConnect() {
        // Nulling the client makes obtainBillingClient build a fresh one on the next connect.
        // State returns to -1 and the retry count to 0.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
            setConnectState(-1);
            retryConnect = 0;
        }
    }
    public void onConnect() {

        billingClient = obtainBillingClient();

        // Set before startConnection so isConnected stays false and onPurchase refuses purchases
        // while setup is pending.
        setConnectState(18);

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

                onLog(TAG, "onBillingServiceDisconnected");

                // State must become 0 before onRetryConnect, because needRetryConnect only retries
                // from state 0.
                setConnectState(0);
                onRetryConnect();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                onLog(TAG, "onBillingSetupFinished::" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // On success the product details are requested right away so onPurchase can
                    // find them.
                    setConnectState(1);
                    onQuery();
                } else {
                    // A non-OK setup leaves state 3, which needRetryConnect never retries; only a
                    // new onConnect leaves it.
                    setConnectState(3);
                }
            }

        });
    }

    /**
     * A purchase whose signature fails is reported as error (0) and neither consumed nor
     * acknowledged. The branch depends on the in-flight product's type: INAPP is consumed, any
     * other type is acknowledged.
     */
    public void onHandlePurchase(Purchase purchase) {
        if (!isSignatureValid(purchase)) {

            onPurchaseCallback(iapProduct, 0, "Invalid signature");
            return;
        }

        switch (iapProduct.getProductType()) {
            case BillingClient.ProductType.INAPP:
                handleInApp(purchase);
                break;

            default:
                handleSubs(purchase);
        }

    }
    /**
     * Called after a disconnect and when a purchase finds no connection. The counter is raised
     * before reconnecting, so the budget of three is spent even if the attempt fails.
     */
    public void onRetryConnect() {

        onLog(TAG, "onRetryConnect::" + retryConnect + "::" + connectState);

        if (needRetryConnect()) {
            retryConnect += 1;
            onConnect();
        }
    }

    public void refreshVip() {
    }

    public void onQuery() {

        // One query covers every in-app id, each tagged as INAPP.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        // inapp skus
        for (String sku : INAPP_SKUS) {

            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
            onLog(TAG, "onQuery::" + sku);
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(
                params,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

                        // Every returned detail is stored whatever the response code. Ids the
                        // store does not return simply stay absent from productMap.
                        onLog(TAG, "onProductDetailsResponse::" + billingResult.getResponseCode() + "====" + productDetailsList.size());
                        for (ProductDetails details : productDetailsList) {
                            updateProductMap(details);
                        }
                    }
                }
        );
    }

    /**
     * Example: connected, nothing in flight, SKU in productMap, so onPay launches the flow. If the
     * SKU is unknown, state 3 "Product not found" is reported. If a purchase is already in flight,
     * state 3 "Billing processing" is reported. If not connected, state 3 "Not connected" is
     * reported and a reconnect is attempted only if state is 0 and budget remains.
     */
    public void onPurchase(String sku) {
        onLog(TAG, "onPurchase::" + sku);

        if (isConnected()) {
            onLog(TAG, "onPurchase::isReady" + sku);

            if (iapProduct == null) {
                iapProduct = obtainProduct(sku);

                if (iapProduct != null) {
                    onPay(iapProduct);
                } else {
                    onPurchaseCallback(sku, 3, "Product not found");
                }

            } else {
                onPurchaseCallback(sku, 3, "Billing processing");
            }
        } else {
            onPurchaseCallback(sku, 3, "Not connected");
            onRetryConnect();
        }
    }

    /**
     * Builds a flow for exactly one product and launches it on mActivity. The result comes back
     * through purchasesUpdatedListener.
     */
    public void onPay(ProductDetails productDetails) {

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(productDetails)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        billingClient.launchBillingFlow(mActivity, billingFlowParams);

    }

    protected void onDestroy() {
        // Ends the connection and clears the client and connection state.
        endConnect();
        onLog(TAG, "onDestroy");
    }

    public void onInit(AppActivity activity) {
        super.onInit(activity);

        onConnect();
        onLog(TAG, "onInit");
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        onLog(TAG, "onActivityResult");
    }

    /**
     * Builds the client from the Application when none exists yet, so billing can connect without
     * an activity. If a client already exists, nothing is done.
     */
    public void onStart(Application application) {

        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(application)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases().build();
            onConnect();
        }
    }

    protected void onPause() {
        onLog(TAG, "onPause");
    }

    protected void onResume() {
        onLog(TAG, "onResume");
    }

    /**
     * Verifies purchase signatures with SHA1withRSA against an RSA public key stored as Base64
     * X.509 bytes.
     */
    public static class SecurityTool {
        private static final String TAG = "IABUtil/Security";

        private static final String KEY_FACTORY_ALGORITHM = "RSA";
        private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

        /**
         * A missing algorithm is rethrown unchecked. A malformed key becomes an IOException, which
         * verifyPurchase turns into false.
         */
        private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
            try {
                byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
                KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
                return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeySpecException e) {
                String msg = "Invalid key specification: " + e;
                Log.w(TAG, msg);
                throw new IOException(msg);
            }
        }

        /**
         * Bad Base64 in the signature returns FALSE. The data is hashed as signedData.getBytes()
         * in the platform default charset. Key or signature exceptions are logged and return
         * FALSE, while a missing algorithm throws.
         */
        private static Boolean verify(PublicKey publicKey, String signedData, String signature) {
            byte[] signatureBytes;
            try {
                signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Base64 decoding failed.");
                return Boolean.FALSE;
            }
            try {
                Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
                sig.initVerify(publicKey);
                sig.update(signedData.getBytes());
                if (!sig.verify(signatureBytes)) {
                    Log.w(TAG, "Signature verification failed...");
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeyException e) {
                Log.e(TAG, "Invalid key specification.");
            } catch (SignatureException e) {
                Log.e(TAG, "Signature exception.");
            }
            return Boolean.FALSE;
        }

        /**
         * Returns false before any crypto when the data, the key or the signature is null or
         * empty.
         */
        public static boolean verifyPurchase(String signedData, String signature) {
            if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY) ||
                    TextUtils.isEmpty(signature)) {
                Log.w(TAG, "Purchase verification failed: missing data.");
                return false;
            }
            PublicKey key = null;
            try {
                key = generatePublicKey(BASE_64_ENCODED_PUBLIC_KEY);
            } catch (IOException e) {
                Log.e(TAG, "Error generating PublicKey from encoded key: " + e.getMessage());
                return false;
            }

            return verify(key, signedData, signature);
        }

        /**
         * Base64 of the X.509 public key bytes that generatePublicKey decodes for every
         * verification.
         */
        private static final String BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmoQKw3Ub0+r" +
                "+usNxxDNH2jOREQfbOfEjeD9lT6KruSKIe8ReoRqyYoOXzO78nGhaSkBtfF3JUgaT+l5IxmTq9xMeCR/" +
                "A2u+gYE2iJvWI2rSYWb4USUJK1KbX2d4quijRcmtyuBaR8UxS61vl9utRu0TSltLYcokuK6hrp7jHoKybRE0" +
                "mtLkPsNTKllhH4TstgsVkTUF9dUorhbGOqVxtDJhWACEynM/qFJavyt7xTCvB96ftnyEkIKPcj" +
                "/YRJpYLGuWMjkgfcOkOIhC9NzGOgZusKV1iI+jCtlePS3L7g80RM7B51yAD1UXw3pKHPIwRpIaqt4SEpCYsle" +
                "/VfkAquQIDAQAB";
    }
}
