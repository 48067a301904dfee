/*
 * Stand-in for Google Play in-app billing: a product's store listing (see IabHelper). The stand-in
 * has no store catalogue, so none is ever made.
 */
package com.telvobex.brainwaveaday.purchases;

public class SkuDetails {
	private String mPrice;

	public String getPrice() {
		return mPrice;
	}
}
