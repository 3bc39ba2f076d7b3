/*
 * Gets back the same list after verification, with isPurchased cleared on each purchase that
 * failed the check.
 */
package com.veldatro.plugins.iap.verification;

import com.veldatro.plugins.iap.RGPurchaseDetails;

import java.util.List;

public interface RGPurchaseVerificationListener {
	void onVerificationComplete(List<RGPurchaseDetails> updatedPurchaseList);
}
