/*
 * Exposes billing operations to Unity through static methods that take plain strings. Each method
 * calls RGIAPManager, turns Play Billing SkuDetails and Purchase objects into RGSkuDetails and
 * RGPurchaseDetails, and serializes them with Gson. The result is sent to one Unity game object,
 * usually inside a map of string fields holding responseCode, responseMessage and a nested JSON
 * payload. Purchases that succeed, or that are already owned, pass through IAPVerification before
 * being reported. SKU results collect in a static map that persists across queries.
 */
package com.veldatro.plugins.iap;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldatro.plugins.iap.verification.IAPVerification;
import com.veldatro.plugins.iap.verification.RGPurchaseVerificationListener;
import com.veldatro.plugins.utilities.UnityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IAPManagerForUnity 
{
	/**
	 * Name of the Unity game object that receives every message below; each function name constant
	 * is a method on that object.
	 */
	private static final String GAME_OBJECT_NAME = "RGBillingClient";
	private static final String FUNCTION_NAME_SKU_QUERY_COMPLETE = "OnQuerySKUDetailsNativeCompleteListener";
	private static final String FUNCTION_NAME_PURCHASE_COMPLETE = "OnPurchaseCompleteNativeListener";
	private static final String FUNCTION_NAME_ALREADY_PURCHASE_QUERY_COMPLETE = "OnQueryAlreadyPurchasedItemNativeListener";
	private static final String FUNCTION_NAME_CONSUME_COMPLETE = "OnConsumeCompleteNativeListener";
	private static final String FUNCTION_NAME_INITIALIZATION_COMPLETE = "OnInitializationCompleteCallback";
	/**
	 * Keyed by SKU id and never cleared here. A later query replaces entries with the same id and
	 * keeps all the others, so each report includes earlier results too.
	 */
	private static HashMap<String, RGSkuDetails> skuDetailsMap = new HashMap<String, RGSkuDetails>();
	
	private static IAPManagerForUnity instance;
	
	/**
	 * Lazily creates the single shared instance; the context argument is not read.
	 */
	private static IAPManagerForUnity createInstance(Context context)
	{
		if(instance==null)
		{
			instance = new IAPManagerForUnity();
		}
		return instance;
	}
	public static void querySkuDetails(final Context context,final String skuItems)
	{
		IAPUtil.printLog("querySkuDetailsSubscriptions()->>Received Json: "+skuItems);
		createInstance(context);
		
		Gson gson = new Gson();
		// The input is a JSON object mapping a SKU id to its type. For example,
		// {"coins":"inapp","vip":"subs"} puts coins in iapItems and vip in subsItems, because any
		// value other than "subs" (in any case) counts as in-app.
		HashMap<String, String> itemData = gson.fromJson(skuItems, new TypeToken<HashMap<String, String>>(){}.getType());
		
		final List<String> subsItems = new ArrayList<String>();
		final List<String> iapItems = new ArrayList<String>();
		
		for (String skuId : itemData.keySet()) {
			if(itemData.get(skuId).equalsIgnoreCase("subs"))
			{
				subsItems.add(skuId);
			}
			else
			{
				iapItems.add(skuId);
			}
		}
		// In-app items are queried first, subscriptions after, and the combined result is sent once
		RGIAPManager.querySKUDetails(context,iapItems,BillingClient.SkuType.INAPP, new RGSKUQueryCompleteListener() {
			
			@Override
			public void onSkuQueryComplete(List<SkuDetails> skuDetailsList, int responseCode) {
				IAPUtil.printLog("onSkuQueryComplete()->>Item Count="+((skuDetailsList!=null)?skuDetailsList.size():"Null")+", ResponseCode: "+RGIAPManager.parseBillingResponse(responseCode));
				
				if(skuDetailsList!=null)
				{
					for (SkuDetails skuDetail : skuDetailsList) 
					{
						skuDetailsMap.put(skuDetail.getSku(),new RGSkuDetails(skuDetail));
					}
				}
				
				// The subscription query starts only after the in-app one has completed, and the
				// responseCode sent to Unity is the one from this second query.
				RGIAPManager.querySKUDetails(context,subsItems,BillingClient.SkuType.SUBS, new RGSKUQueryCompleteListener() {
					
					@Override
					public void onSkuQueryComplete(List<SkuDetails> skuDetailsList, int responseCode) {
						IAPUtil.printLog("onSkuQueryComplete()->>Item Count="+((skuDetailsList!=null)?skuDetailsList.size():"Null")+", ResponseCode: "+RGIAPManager.parseBillingResponse(responseCode));
						
						if (skuDetailsList!=null) {
							for (SkuDetails skuDetail : skuDetailsList) 
							{
								skuDetailsMap.put(skuDetail.getSku(),new RGSkuDetails(skuDetail));
							}
						}
						
						Gson gson = new Gson();
						// Serializes every value in the shared map, not just the results of this
						// call.
						String skuDetailsJson = gson.toJson(skuDetailsMap.values(), new TypeToken<List<RGSkuDetails>>(){}.getType());
						
						HashMap<String, String> responseMap = new HashMap<String, String>();
						responseMap.put("responseCode", String.valueOf(responseCode));
						responseMap.put("responseMessage", RGIAPManager.parseBillingResponse(responseCode));
						responseMap.put("skuDetails", skuDetailsJson);
						
						// skuDetails is itself a JSON string inside this JSON, so the receiver has
						// to parse twice.
						String dataToSendToUnity = gson.toJson(responseMap, new TypeToken<HashMap<String, String>>(){}.getType());
						IAPUtil.printLog("onSkuQueryComplete()->>DataSendToUnity: "+dataToSendToUnity);
						
						UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_SKU_QUERY_COMPLETE, dataToSendToUnity);
						
					}
				}, null);
			}
		}, null);
	}
	public static void purchaseItem(final Context context,final String productId,final String skuType)
	{
		final String billingClientSkuType;
		// Any value other than "INAPP", ignoring case, is treated as a subscription.
		if(skuType.equalsIgnoreCase("INAPP")){
			billingClientSkuType = BillingClient.SkuType.INAPP;
		}
		else{
			billingClientSkuType =BillingClient.SkuType.SUBS;
		}
		createInstance(context);
	
		IAPUtil.printLog("purchaseItem()->>Received Data: ProductId"+productId+", SKUType: "+billingClientSkuType);
		
		RGIAPManager.purchaseItem(context,productId,billingClientSkuType.toLowerCase(), new RGPurchaseCompleteListener() {
			
			@Override
			public void onPurchaseComplete(final List<Purchase> purchases, int responseCode) {
				// productId is passed along so a placeholder entry can be built when the callback
				// brings no purchases.
				onPurchaseCompleteResponse(context, purchases,responseCode,productId);
			}
		});
	 }
	private static void onPurchaseCompleteResponse(final Context context,final List<Purchase> purchases, final int responseCode,final String productIdPurchased) 
	{
		
		IAPUtil.printLog("onPurchaseComplete: Calling callback, ResponseCode: "+RGIAPManager.parseBillingResponse(responseCode));
 								
		final List<RGPurchaseDetails> purchaseDetailsList = new ArrayList<RGPurchaseDetails>();
		
		if(purchases != null){
			for (Purchase purchase : purchases) 
			{
				RGPurchaseDetails purchaseDetails = new RGPurchaseDetails(purchase);
				// Each entry is marked purchased only for OK or ITEM_ALREADY_OWNED. The same two
				// codes decide below whether verification runs.
				purchaseDetails.isPurchased = responseCode == BillingResponseCode.OK || responseCode == BillingResponseCode.ITEM_ALREADY_OWNED;
				purchaseDetailsList.add(purchaseDetails);
			}
	 	
		 	if(responseCode == BillingResponseCode.OK || responseCode == BillingResponseCode.ITEM_ALREADY_OWNED)
		 	{
			 		// The result is sent from the verification callback, using the list it returns
			 		// rather than the one built here.
			 		IAPVerification.validatePurchase(context, purchaseDetailsList, new RGPurchaseVerificationListener() {
						
						@Override
						public void onVerificationComplete(final List<RGPurchaseDetails> updatedPurchaseList) {
							
							sendPurchaseCompleteDataToUnity(updatedPurchaseList, responseCode);
						}
					});
		 	}
		 	else
		 	{
		 		sendPurchaseCompleteDataToUnity(purchaseDetailsList, responseCode);
		 	}
		}
		else
		{
			IAPUtil.printLog("onPurchaseCompleteResponse()->>purchases are null");
			
			// A placeholder holding only the requested product id, so Unity still receives a
			// one-entry list naming the product.
			RGPurchaseDetails purchaseDetails = new RGPurchaseDetails(productIdPurchased);
			purchaseDetails.isPurchased = false;
			
			purchaseDetailsList.add(purchaseDetails);
		 		sendPurchaseCompleteDataToUnity(purchaseDetailsList, responseCode);
		}
	}
	private static void sendPurchaseCompleteDataToUnity(final List<RGPurchaseDetails> purchaseList,final int responseCode)
	{
		String purchaseJson = null;
		Gson gson = new Gson();
		if(purchaseList != null)
		{
			purchaseJson = gson.toJson(purchaseList, new TypeToken<List<RGPurchaseDetails>>(){}.getType());
		}
		HashMap<String, String> responseMap = new HashMap<String, String>();
		responseMap.put("responseCode", String.valueOf(responseCode));
		responseMap.put("responseMessage", RGIAPManager.parseBillingResponse(responseCode));
		// A null list is sent as an empty string, so the key is always present.
		responseMap.put("purchaseList", (purchaseJson!=null)?purchaseJson:"");
		
		String dataToSendToUnity = gson.toJson(responseMap, new TypeToken<HashMap<String, String>>(){}.getType());
		IAPUtil.printLog("onVerificationComplete()->>DataSendToUnity: "+dataToSendToUnity);
		UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_PURCHASE_COMPLETE, dataToSendToUnity);
		
	}
	
	public static void consumeProduct(Context context, String productId,String purchaseToken)
	{
		IAPUtil.printLog("consumeProduct()->>Received Data: ProductId"+productId+", PurchaseToken: "+(purchaseToken == null ? "Null" : "Not Null"));
		createInstance(context);
		RGIAPManager.consumeItem(productId, purchaseToken,new RGConsumeCompleteListener() {

			@Override
			public void onConsumeComplete(String productId, String purchaseToken, int responseCode) 
			{
				// The details are built from the product id and token the callback reports, not
				// from the method arguments.
				RGPurchaseDetails details = new RGPurchaseDetails(productId);
				details.purchaseToken = purchaseToken;
				
				HashMap<String, String> responseMap = new HashMap<String, String>();
				responseMap.put("responseCode", String.valueOf(responseCode));
				responseMap.put("responseMessage", RGIAPManager.parseBillingResponse(responseCode));
				responseMap.put("purchaseDetails", details.toJsonString());
				// The item counts as consumed only for response code OK.
				responseMap.put("isConsumed", (responseCode==BillingResponseCode.OK)?"true":"false");
				
				Gson gson = new Gson();
				String dataToSendToUnity = gson.toJson(responseMap, new TypeToken<HashMap<String, String>>(){}.getType());
				IAPUtil.printLog("onConsumeComplete()->>DataSendToUnity: "+dataToSendToUnity);
				UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_CONSUME_COMPLETE, dataToSendToUnity);	
			}
		});
	}
	
	/**
	 * Nothing is returned; the answer goes to Unity as a single RGPurchaseDetails object. When no
	 * purchase is found, that object is a placeholder with isPurchased set to false.
	 */
	public static void isItemAlreadyPurchased(String productId,String skuType)
	{
		String billingClientSkuType;
		if(skuType.equalsIgnoreCase("INAPP")){
			billingClientSkuType = BillingClient.SkuType.INAPP;
		}
		else{
			billingClientSkuType = BillingClient.SkuType.SUBS;
		}
		RGPurchaseDetails details = null;
		Purchase purchase = RGIAPManager.isItemAlreadyOwned(productId, billingClientSkuType);
		if(purchase != null)
		{
			details = new RGPurchaseDetails(purchase);
		}
		if(purchase == null)
		{
			details = new RGPurchaseDetails(productId);
			details.isPurchased = false;
		}

		Gson gson = new Gson();
		
		// Serialized directly, without the responseCode and responseMessage wrapper that the other
		// messages use.
		String data = gson.toJson(details);
		
		UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_ALREADY_PURCHASE_QUERY_COMPLETE, data);
	}
	
	/**
	 * Both returns the JSON and sends it to the same Unity callback as isItemAlreadyPurchased.
	 * That receiver therefore gets either a single object or an array, and an empty string when
	 * RGIAPManager returns no list.
	 */
	public static String getAlreadyPurchasedItems(Context context,String skuType)
	{
		String billingClientSkuType;
		if(skuType.equalsIgnoreCase("INAPP")){
			billingClientSkuType = BillingClient.SkuType.INAPP;
		}
		else{
			billingClientSkuType = BillingClient.SkuType.SUBS;
		}
		createInstance(context);
		List<Purchase> purchaseList = RGIAPManager.getAlreadyOwnedItem(billingClientSkuType.toLowerCase());
		String dataToSendToUnity = "";
		if(purchaseList != null)
		{
			List<RGPurchaseDetails> purchaseDetailsList = new ArrayList<RGPurchaseDetails>();
			for (Purchase purchase : purchaseList) {
				// Entries here keep the isPurchased value that the RGPurchaseDetails constructor
				// sets, since no response code is available to decide it.
				purchaseDetailsList.add(new RGPurchaseDetails(purchase));
			}
			Gson gson = new Gson();
			dataToSendToUnity = gson.toJson(purchaseDetailsList, new TypeToken<List<RGPurchaseDetails>>() {}.getType());
		}
		IAPUtil.printLog("getAlreadyPurchasedItems()->>DataSendToUnity: "+dataToSendToUnity);
		UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_ALREADY_PURCHASE_QUERY_COMPLETE, dataToSendToUnity);
		return dataToSendToUnity;
	}
}
