/*
 * Stand-in for Google Play in-app billing: what the account owns (see IabHelper). The stand-in has
 * no store catalogue, so it holds no SKU details.
 */
package com.telvobex.brainwaveaday.purchases;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
