package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service (version 3), a host that is not here. It sells
 * the SKUs a run gives it and owns nothing. Its purchase screen is not here either: what it hands
 * out only starts, and the user's answer comes back through the activity's result. Only a test's
 * own call to addOwnedPurchase gives the user a purchase; it cannot sign one for the game's key.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final Map<String, String> mSkuDetails = new LinkedHashMap<String, String>();
	// Owned purchases by token
	private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();

	public InAppBillingService(Context context) {
		mContext = context;
	}

	public void addSku(String sku, String price, long priceAmountMicros, String currencyCode, String title, String description)
			throws JSONException {
		mSkuDetails.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
				.put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode)
				.put("title", title).put("description", description).toString());
	}

	// Returns the new purchase's token
	public String addOwnedPurchase(String sku, String developerPayload) throws JSONException {
		String token = UUID.randomUUID().toString();
		mOwned.put(token, new JSONObject().put("orderId", "GPA." + (mOwned.size() + 1)).put("packageName", mContext.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", token));
		return token;
	}

	public boolean isOwned(String sku) {
		for (JSONObject purchase : mOwned.values()) {
			if (purchase.optString("productId").equals(sku)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return (apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type))) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			// Subscription SKUs never get details here, unlike Play, which answers subs queries
			// for subscription products.
			if ("inapp".equals(type) && mSkuDetails.containsKey(sku)) {
				details.add(mSkuDetails.get(sku));
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mSkuDetails.containsKey(sku)) {
			return response(RESULT_ITEM_UNAVAILABLE);
		} else if (isOwned(sku)) {
			return response(RESULT_ITEM_ALREADY_OWNED);
		}
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle answer = response(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if ("inapp".equals(type)) {
			for (JSONObject purchase : mOwned.values()) {
				data.add(purchase.toString());
				// Each signature is an empty string, whereas Play sends a Base64 RSA signature of
				// the purchase JSON.
				signatures.add("");
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		// The answer lacks INAPP_PURCHASE_ITEM_LIST and INAPP_CONTINUATION_TOKEN, which Play's
		// getPurchases also returns. continuationToken is ignored, so every owned purchase comes
		// in one page.
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}
