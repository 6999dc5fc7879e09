/*
 * Only IabHelper, from inside the package, fills it, and callers then read it by SKU. There is one
 * entry per SKU, so adding another with the same SKU replaces the first, and a SKU that is not
 * known returns null.
 */
package com.melrilio.android.iabutil;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases and the SKU details, both keyed by SKU.
 */
public class Inventory {
	private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
