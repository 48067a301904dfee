/*
 * Stand-in for Google Play in-app billing (the IabHelper of Google's billing sample). Google Play is
 * a billing service and is not rebuilt here: this stand-in answers unpaid. Setup succeeds, the
 * inventory owns nothing, and a purchase flow ends in a failure since nothing was paid. Only a test's
 * own call to markOwned(sku) makes a SKU owned; then the inventory holds its Purchase and buying it
 * again answers response 7 (item already owned), as Google Play does. It launches no activity.
 */
package com.telvobex.brainwaveaday.purchases;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	private final Set<String> mOwnedSkus = new HashSet<String>();

	public IabHelper(Context ctx) {
	}

	// for tests only: the Google Play account now owns this SKU
	public void markOwned(String sku) {
		mOwnedSkus.add(sku);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		for (String sku : moreSkus) {
			if (mOwnedSkus.contains(sku))
				inventory.addPurchase(new Purchase(sku, ""));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(
						new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (mOwnedSkus.contains(sku))
			listener.onIabPurchaseFinished(
					new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned"), null);
		else
			listener.onIabPurchaseFinished(
					new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "No payment was made"), null);
	}

	// no activity was launched, so no result is ever the helper's
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		mOwnedSkus.remove(purchase.getSku());
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume"));
	}

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
