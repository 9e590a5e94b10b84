/*
 * Drives IapManager against the billing stub. It covers the product catalogue after connecting,
 * connect states and the reconnect budget, the state and message each purchase outcome reports to
 * the native callback, and the signature check.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

public class IapManagerTest extends GameTest {

    private final IapManager iap = IapManager.Instance();

    @Test
    public void connectingFillsTheCatalogue() {
        // The stub answers a product query with one ProductDetails per product asked, so each of
        // the ten SKUs has one, typed INAPP.
        for (String sku : IapManager.INAPP_SKUS) {
            assertEquals(BillingClient.ProductType.INAPP, iap.obtainProduct(sku).getProductType());
        }
        assertEquals(10, IapManager.INAPP_SKUS.length);

        // onStart builds its client from the Application when none is left.
        iap.endConnect();
        iap.onStart(RuntimeEnvironment.getApplication());
        // Still connecting here: the stub posts its setup result, which lands only at idle.
        assertTrue(iap.isConnecting());
        idle();
        assertTrue(iap.isConnected());
    }

    @Test
    public void aSetupThatFailsGivesState3() {
        iap.endConnect();
        iap.onStart(RuntimeEnvironment.getApplication());
        // The stub answers this second start with DEVELOPER_ERROR, posted after the first start's
        // OK, so the later refusal is what the state keeps: 3.
        iap.onConnect(); // refused: the client is still connecting
        idle();
        assertEquals(3, iap.obtainConnectState());
    }

    @Test
    public void aDisconnectReconnectsWithinTheRetryBudget() {
        int reconnects = 0;
        // Five disconnects each followed by onRetryConnect: only three start a reconnect, so the
        // retry budget is three.
        for (int i = 0; i < 5; i++) {
            iap.setConnectState(0);
            iap.onRetryConnect();
            if (iap.isConnecting()) reconnects++;
        }
        assertEquals(3, reconnects);
        // Once the budget is spent, an explicit onConnect still connects.
        iap.onConnect();
        idle();
        assertTrue(iap.isConnected());
    }

    @Test
    public void aPurchaseThatEndsUnpaidIsCanceled() {
        // With no purchase set, the stub ends the flow as USER_CANCELED, which reaches native code
        // as state 2.
        IapManager.jniOnPay(IapManager.SKU_GOLD200);
        idle();
        assertEquals(Collections.singletonList(IapManager.SKU_GOLD200 + "|2|User Canceled"), nativeCalls);
    }

    @Test
    public void purchasesThatCannotStartAreRejected() {
        // Unknown SKU reports state 3 "Product not found". GOLD500 starts a flow, so GOLD1000
        // before idle reports "Billing processing". containsAll allows for GOLD500's own cancel
        // line.
        IapManager.jniOnPay("unknown.sku");
        IapManager.jniOnPay(IapManager.SKU_GOLD500);
        IapManager.jniOnPay(IapManager.SKU_GOLD1000);
        idle();
        // Paying while disconnected starts a reconnect and reports "Not connected".
        iap.setConnectState(0);
        IapManager.jniOnPay(IapManager.SKU_GOLD200);
        assertTrue(iap.isConnecting());
        idle();
        assertTrue(nativeCalls.containsAll(Arrays.asList(
                "unknown.sku|3|Product not found",
                IapManager.SKU_GOLD1000 + "|3|Billing processing",
                IapManager.SKU_GOLD200 + "|3|Not connected")));
    }

    @Test
    public void aDeliveredPurchaseIsCheckedThenConsumed() throws Exception {
        // In the stub, purchaseState 0 reads as PURCHASED, since only 4 means pending, and the
        // missing "acknowledged" reads true.
        Purchase purchase = new Purchase("{\"productId\":\"" + IapManager.SKU_GOLD2000
                + "\",\"purchaseToken\":\"token-1\",\"purchaseState\":0}", "c2lnbmF0dXJl");
        // The flow delivers this purchase, and the stub records its token as owned until consumed.
        BillingClient.setNextPurchase(purchase);
        IapManager.jniOnPay(IapManager.SKU_GOLD2000);
        idle();

        // Behind the signature check, which no purchase made here passes: consume it twice.
        for (int i = 0; i < 2; i++) {
            iap.iapProduct = iap.obtainProduct(IapManager.SKU_GOLD2000);
            iap.handleInApp(purchase);
            idle();
        }
        // The flow's purchase fails the signature check (state 0). The first direct handling
        // consumes the owned token (1, "ok"). The second finds it already consumed, ITEM_NOT_OWNED
        // = 8, giving "error-8".
        assertEquals(Arrays.asList(
                IapManager.SKU_GOLD2000 + "|0|Invalid signature",
                IapManager.SKU_GOLD2000 + "|1|ok",
                IapManager.SKU_GOLD2000 + "|0|error-8"), nativeCalls);
    }

    @Test
    public void theSignatureCheckRefusesWhatTheKeyDoesNotVerify() {
        // Empty data and undecodable Base64 each log their reason; valid Base64 that the key does
        // not verify also gives false. Only the first two log lines are checked.
        assertFalse(IapManager.SecurityTool.verifyPurchase("", "c2lnbmF0dXJl"));
        assertFalse(IapManager.SecurityTool.verifyPurchase("{}", "not base64!"));
        assertFalse(IapManager.SecurityTool.verifyPurchase("{}", "c2lnbmF0dXJl"));
        assertEquals(Arrays.asList("Purchase verification failed: missing data.", "Base64 decoding failed."),
                logs("IABUtil/Security").subList(0, 2));
    }
}
