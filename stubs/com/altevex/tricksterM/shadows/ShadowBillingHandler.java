package com.altevex.tricksterM.shadows;

import com.altevex.tricksterM.BillingHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native game library's side of BillingHandler (the C++ game is not here), as a
 * Robolectric shadow. It only keeps what it is given: the last wait flag, and each verify and
 * track request as its arguments in order. The game's answers are TrHeroMain's jni* calls.
 */
@Implements(BillingHandler.class)
public class ShadowBillingHandler {
	public static Boolean sWait = null;
	public static final List<Object[]> sVerifyRequests = new ArrayList<Object[]>();
	public static final List<Object[]> sTrackRequests = new ArrayList<Object[]>();

	@Implementation
	protected static void nativeSetWait(boolean wait) {
		sWait = wait;
	}

	@Implementation
	protected static void nativeVerifyPurchase(
			String itemType, String orderId, String packageName, String sku, long purchaseTime, int purchaseState,
			String developerPayload, String token, String originalJson, String signature,
			String detailSku, String detailType, String detailPrice, String detailPriceAmountMicros, String detailPriceCurrencyCode, String detailTitle, String detailDescription) {
		sVerifyRequests.add(new Object[] { itemType, orderId, packageName, sku, purchaseTime, purchaseState,
				developerPayload, token, originalJson, signature,
				detailSku, detailType, detailPrice, detailPriceAmountMicros, detailPriceCurrencyCode, detailTitle, detailDescription });
	}

	@Implementation
	protected static void nativeTrackPurchase(
			String orderId, String skuId, String priceAmountMicros,
			String currencyCode, String productName, String category, int qty) {
		sTrackRequests.add(new Object[] { orderId, skuId, priceAmountMicros, currencyCode, productName, category, qty });
	}

	// Called by the tests before each one
	public static void reset() {
		sWait = null;
		sVerifyRequests.clear();
		sTrackRequests.clear();
	}
}
