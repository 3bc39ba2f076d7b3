package com.veldatro.plugins.iap.verification;

import android.content.Context;
import android.util.Base64;

import com.veldatro.plugins.iap.IAPUtil;
import com.veldatro.plugins.iap.RGPurchaseDetails;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Checks each purchase's signature over its original JSON, as Play signs purchases (SHA1withRSA),
 * against the game's Base64 RSA public key: the string resource rg_iap_public_key of the app.
 * A purchase that fails is marked not purchased, and so is every purchase when the game has no key.
 */
public class IAPVerification {
	private static final String PUBLIC_KEY_RESOURCE_NAME = "rg_iap_public_key";

	public static void validatePurchase(Context context, List<RGPurchaseDetails> purchaseList, RGPurchaseVerificationListener listener) {
		PublicKey publicKey = getPublicKey(context);
		for (RGPurchaseDetails purchaseDetails : purchaseList) {
			if (publicKey == null || !isSignatureValid(publicKey, purchaseDetails.originalJson, purchaseDetails.signature)) {
				IAPUtil.printLog("validatePurchase()->>Not verified: " + purchaseDetails.productId);
				purchaseDetails.isPurchased = false;
			}
		}
		listener.onVerificationComplete(purchaseList);
	}

	private static PublicKey getPublicKey(Context context) {
		int keyId = context.getResources().getIdentifier(PUBLIC_KEY_RESOURCE_NAME, "string", context.getPackageName());
		if (keyId == 0) {
			IAPUtil.printLog("validatePurchase()->>The game has no public key");
			return null;
		}
		try {
			byte[] key = Base64.decode(context.getString(keyId), Base64.DEFAULT);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static boolean isSignatureValid(PublicKey publicKey, String signedData, String signature) {
		if (signedData == null || signature == null) {
			return false;
		}
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
