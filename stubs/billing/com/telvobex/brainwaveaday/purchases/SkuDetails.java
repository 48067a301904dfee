/*
 * Stand-in for Google Play in-app billing: a product's store listing (see IabHelper). The stand-in
 * has no store catalogue, so none is ever made and it knows no price.
 */
package com.telvobex.brainwaveaday.purchases;

public class SkuDetails {
	public String getPrice() {
		return null;
	}
}
