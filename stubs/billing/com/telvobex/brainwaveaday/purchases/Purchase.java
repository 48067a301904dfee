/*
 * Stand-in for Google Play in-app billing: one owned product (see IabHelper).
 */
package com.telvobex.brainwaveaday.purchases;

public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
