/*
 * Robolectric tests of IAPManagerForUnity when billing is unavailable. Each call must send Unity
 * exactly one RGBillingClient message with a JSON argument, reporting code 3 and no purchase,
 * consumption or ownership. A purchase whose signature fails verification is also reported as not
 * purchased.
 */
package com.veldatro.plugins.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The Play Store is absent: the real billing library answers 3 (BILLING_UNAVAILABLE).
 */
@RunWith(RobolectricTestRunner.class)
public class IAPManagerForUnityTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // UnityPlayer.MESSAGES collects each sent message as text, so it is cleared to keep one
        // test's replies out of the next.
        UnityPlayer.MESSAGES.clear();
    }

    /** The JSON of the one message that Unity got through the method. */
    private static JsonObject unityReply(String method) {
        // Idling the main looper first runs any replies posted there; after that, exactly one
        // message must be waiting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnityPlayer.MESSAGES.toString(), 1, UnityPlayer.MESSAGES.size());
        String prefix = "RGBillingClient." + method + "(";
        String message = UnityPlayer.MESSAGES.remove(0);
        assertEquals(prefix, message.substring(0, prefix.length()));
        // A message looks like RGBillingClient.Method({...}). The prefix and the closing
        // parenthesis are cut off and the rest is parsed, so "RGBillingClient.X({\"a\":1})" gives
        // {"a":1}.
        return new Gson().fromJson(message.substring(prefix.length(), message.length() - 1), JsonObject.class);
    }

    private static JsonObject onlyPurchase(JsonObject reply) {
        // purchaseList is a JSON array carried as a string, so it is parsed a second time.
        JsonArray purchases = new Gson().fromJson(reply.get("purchaseList").getAsString(), JsonArray.class);
        assertEquals(1, purchases.size());
        return purchases.get(0).getAsJsonObject();
    }

    @Test
    public void querySkuDetailsReportsBillingUnavailable() {
        // Products are passed as a JSON map from product id to product type.
        IAPManagerForUnity.querySkuDetails(activity, "{\"coins\":\"inapp\",\"vip\":\"subs\"}");
        JsonObject reply = unityReply("OnQuerySKUDetailsNativeCompleteListener");
        assertEquals("3", reply.get("responseCode").getAsString());
        assertEquals("BILLING_UNAVAILABLE", reply.get("responseMessage").getAsString());
        // With billing unavailable no details come back, so skuDetails is an empty JSON array
        // given as text.
        assertEquals("[]", reply.get("skuDetails").getAsString());
    }

    @Test
    public void purchaseItemReportsTheProductNotPurchased() {
        IAPManagerForUnity.purchaseItem(activity, "coins", "INAPP");
        JsonObject reply = unityReply("OnPurchaseCompleteNativeListener");
        assertEquals("3", reply.get("responseCode").getAsString());
        JsonObject purchase = onlyPurchase(reply);
        assertEquals("coins", purchase.get("productId").getAsString());
        // The failed purchase still names the requested product, marked as not purchased.
        assertFalse(purchase.get("isPurchased").getAsBoolean());
    }

    @Test
    public void consumeProductReportsNotConsumed() {
        IAPManagerForUnity.querySkuDetails(activity, "{\"coins\":\"inapp\"}");
        UnityPlayer.MESSAGES.clear();
        IAPManagerForUnity.consumeProduct(activity, "coins", "token-1");
        JsonObject reply = unityReply("OnConsumeCompleteNativeListener");
        // The consume reply reports the failure both as the text "false" and through the billing
        // message.
        assertEquals("false", reply.get("isConsumed").getAsString());
        assertEquals("BILLING_UNAVAILABLE", reply.get("responseMessage").getAsString());
        // purchaseDetails is itself JSON inside the reply and carries back the token that was
        // passed to consume.
        JsonObject details = new Gson().fromJson(reply.get("purchaseDetails").getAsString(), JsonObject.class);
        assertEquals("token-1", details.get("purchaseToken").getAsString());
    }

    @Test
    public void ownedItemsAreNoneWhenBillingCannotTell() {
        IAPManagerForUnity.isItemAlreadyPurchased("coins", "INAPP");
        JsonObject details = unityReply("OnQueryAlreadyPurchasedItemNativeListener");
        assertEquals("coins", details.get("productId").getAsString());
        assertFalse(details.get("isPurchased").getAsBoolean());

        // Besides returning an empty string, this call sends one message whose argument is empty,
        // so nothing appears between the parentheses.
        assertEquals("", IAPManagerForUnity.getAlreadyPurchasedItems(activity, "INAPP"));
        assertEquals("RGBillingClient.OnQueryAlreadyPurchasedItemNativeListener()", UnityPlayer.MESSAGES.get(0));
    }

    @Test
    public void purchaseWhoseSignatureCannotBeVerifiedIsNotPurchased() throws Exception {
        IAPManagerForUnity.purchaseItem(activity, "coins", "INAPP");
        UnityPlayer.MESSAGES.clear();
        // A purchase in state 0 carrying a signature that the key check cannot verify is delivered
        // straight to the listener with code 0, as a successful store update would be.
        Purchase purchase = new Purchase("{\"productId\":\"coins\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"token-2\",\"purchaseState\":0}", "c2lnbmF0dXJl");
        RGIAPManager.purchasesUpdatedListener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(purchase));
        JsonObject reply = unityReply("OnPurchaseCompleteNativeListener");
        assertEquals("0", reply.get("responseCode").getAsString());
        JsonObject verified = onlyPurchase(reply);
        assertEquals("token-2", verified.get("purchaseToken").getAsString());
        // The 0 code passes through, but the purchase is marked as not purchased because its
        // signature fails verification.
        assertFalse(verified.get("isPurchased").getAsBoolean());
    }
}
