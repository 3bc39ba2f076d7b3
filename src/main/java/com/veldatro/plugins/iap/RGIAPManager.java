/*
 * Every async call runs its work through connect, which builds the client on first use, runs the
 * work at once on a ready client, or connects first and runs it on OK. On any failure, connect
 * passes the code to the caller's listener. A purchase result does not come back through connect;
 * it arrives at the one purchasesUpdatedListener, which forwards it to the listener the latest
 * purchaseItem stored. The owned-item lookups are synchronous and return null until some earlier
 * call has created the client.
 */
package com.veldatro.plugins.iap;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * Google Play billing over one BillingClient, built on the first call that has a Context. Each
 * call connects first when the client is not ready, and reports the code of a failed connection.
 */
public class RGIAPManager {
	/**
	 * Stays null until connect gets a Context; consumeItem and the owned-item lookups cannot
	 * create it.
	 */
	private static BillingClient billingClient;
	/**
	 * The listener of the last purchase started. Every purchase result goes to it.
	 */
	private static RGPurchaseCompleteListener purchaseCompleteListener;

	/**
	 * Registered on the client when it is built; a result that arrives before any purchaseItem has
	 * run is only logged.
	 */
	static final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			IAPUtil.printLog("onPurchasesUpdated()->>ResponseCode: " + parseBillingResponse(billingResult.getResponseCode()));
			if(purchaseCompleteListener != null) {
				purchaseCompleteListener.onPurchaseComplete(purchases, billingResult.getResponseCode());
			}
		}
	};

	/**
	 * connect's callback: onConnected runs once the client is ready, and onConnectionFailed gets a
	 * BillingResponseCode.
	 */
	private interface ConnectionListener {
		void onConnected();

		void onConnectionFailed(int responseCode);
	}

	/**
	 * With no client and a null Context, nothing is built and the call fails with
	 * SERVICE_DISCONNECTED. The client is built from the application context, with pending
	 * purchases enabled.
	 */
	private static void connect(Context context, final ConnectionListener listener) {
		if(billingClient == null) {
			if(context == null) {
				listener.onConnectionFailed(BillingResponseCode.SERVICE_DISCONNECTED);
				return;
			}
			billingClient = BillingClient.newBuilder(context.getApplicationContext())
					.setListener(purchasesUpdatedListener).enablePendingPurchases().build();
		}
		// A ready client runs the work right away on the caller's thread; otherwise the work runs
		// in onBillingSetupFinished.
		if(billingClient.isReady()) {
			listener.onConnected();
			return;
		}
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				IAPUtil.printLog("onBillingSetupFinished()->>ResponseCode: " + parseBillingResponse(billingResult.getResponseCode()));
				if(billingResult.getResponseCode() == BillingResponseCode.OK) {
					listener.onConnected();
				} else {
					listener.onConnectionFailed(billingResult.getResponseCode());
				}
			}

			// Only logged; the next call finds the client not ready and starts a connection again.
			@Override
			public void onBillingServiceDisconnected() {
				IAPUtil.printLog("onBillingServiceDisconnected()");
			}
		});
	}

	/**
	 * @param unused both callers pass null; it is not read
	 */
	public static void querySKUDetails(Context context, final List<String> skus, final String skuType,
			final RGSKUQueryCompleteListener listener, Object unused) {
		connect(context, new ConnectionListener() {
			@Override
			public void onConnected() {
				SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build();
				billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
						listener.onSkuQueryComplete(skuDetailsList, billingResult.getResponseCode());
					}
				});
			}

			@Override
			public void onConnectionFailed(int responseCode) {
				// A failed connection gives the listener a null list, so every listener has to
				// check for null.
				listener.onSkuQueryComplete(null, responseCode);
			}
		});
	}

	/**
	 * Queries the product, then launches Play's purchase flow on the Activity. The result reaches
	 * the listener through the PurchasesUpdatedListener; a failure before that, with no purchases.
	 */
	public static void purchaseItem(final Context context, String productId, String skuType, final RGPurchaseCompleteListener listener) {
		// Stored before the query, because the result comes back through purchasesUpdatedListener;
		// a later purchaseItem replaces it.
		purchaseCompleteListener = listener;
		querySKUDetails(context, Collections.singletonList(productId), skuType, new RGSKUQueryCompleteListener() {
			@Override
			public void onSkuQueryComplete(List<SkuDetails> skuDetailsList, int responseCode) {
				if(skuDetailsList == null || skuDetailsList.isEmpty()) {
					// If the connection works but Play knows no such product, the OK with an empty
					// list becomes ITEM_UNAVAILABLE; if the query failed, for example with
					// SERVICE_DISCONNECTED, its own code is passed on.
					listener.onPurchaseComplete(null, responseCode == BillingResponseCode.OK ? BillingResponseCode.ITEM_UNAVAILABLE : responseCode);
					return;
				}
				BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
				// The context must be an Activity here. This code only says whether the purchase
				// flow opened; on OK nothing is reported here, and the outcome comes later through
				// purchasesUpdatedListener.
				BillingResult billingResult = billingClient.launchBillingFlow((Activity) context, params);
				if(billingResult.getResponseCode() != BillingResponseCode.OK) {
					listener.onPurchaseComplete(null, billingResult.getResponseCode());
				}
			}
		}, null);
	}

	public static void consumeItem(final String productId, final String purchaseToken, final RGConsumeCompleteListener listener) {
		// A null Context means consuming only works after a query or purchase has built the
		// client; before that, the listener gets SERVICE_DISCONNECTED with the token it passed in.
		connect(null, new ConnectionListener() {
			@Override
			public void onConnected() {
				ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
				billingClient.consumeAsync(params, new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse(BillingResult billingResult, String token) {
						listener.onConsumeComplete(productId, token, billingResult.getResponseCode());
					}
				});
			}

			@Override
			public void onConnectionFailed(int responseCode) {
				listener.onConsumeComplete(productId, purchaseToken, responseCode);
			}
		});
	}

	/**
	 * The owned purchase of the product, or null.
	 */
	public static Purchase isItemAlreadyOwned(String productId, String skuType) {
		// Returns the first owned purchase whose sku list contains the product id; if none does,
		// or the lookup gave null, the result is null.
		List<Purchase> purchases = getAlreadyOwnedItem(skuType);
		if(purchases != null) {
			for (Purchase purchase : purchases) {
				if(purchase.getSkus().contains(productId)) {
					return purchase;
				}
			}
		}
		return null;
	}

	/**
	 * The owned purchases, or null when the client cannot tell.
	 */
	public static List<Purchase> getAlreadyOwnedItem(String skuType) {
		if(billingClient == null) {
			return null;
		}
		// queryPurchases answers synchronously; any code other than OK gives null, the same as no
		// client.
		Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
		return result.getResponseCode() == BillingResponseCode.OK ? result.getPurchasesList() : null;
	}

	/**
	 * Names the codes for the logs; a code outside the list, such as 99, gives "UNKNOWN_99".
	 */
	public static String parseBillingResponse(int responseCode) {
		switch (responseCode) {
			case BillingResponseCode.SERVICE_TIMEOUT: return "SERVICE_TIMEOUT";
			case BillingResponseCode.FEATURE_NOT_SUPPORTED: return "FEATURE_NOT_SUPPORTED";
			case BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
			case BillingResponseCode.OK: return "OK";
			case BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
			case BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
			case BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
			case BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
			case BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
			case BillingResponseCode.ERROR: return "ERROR";
			case BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
			case BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
			default: return "UNKNOWN_" + responseCode;
		}
	}
}
