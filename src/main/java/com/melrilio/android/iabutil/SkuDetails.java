/*
 * Reads one entry of a SKU-details reply. Every field is optional and becomes an empty string when
 * missing, except the type, which falls back to the item type that was queried. Only text that is
 * not a JSON object throws.
 */
package com.melrilio.android.iabutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store listing of one SKU, read from the SKU-details JSON that Google Play returns.
 */
public class SkuDetails {
	private String mSku;
	private String mType;
	private String mPrice;
	private String mPriceAmountMicros;
	private String mPriceCurrencyCode;
	private String mTitle;
	private String mDescription;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		// For example, a reply with no "type" to an in-app query gets "inapp".
		mType = o.optString("type", itemType);
		mPrice = o.optString("price");
		// Kept as text: the game and the tracking calls take the micros as a string.
		mPriceAmountMicros = o.optString("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() { return mSku; }
	public String getType() { return mType; }
	public String getPrice() { return mPrice; }
	public String getPriceAmountMicros() { return mPriceAmountMicros; }
	public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
}
