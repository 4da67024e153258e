package com.lantarix.android.tswipepro.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Stand-in for the Google Play in-app billing helper: Google Play billing can't be had here. It
 * answers as a store where nothing is paid: set-up succeeds, a query finds no purchase, a purchase
 * flow ends unpaid with a failure result, and consuming what is not owned fails. Listeners are
 * called before the call returns. Only a test records a purchase, with recordPurchase; the app
 * never calls it.
 */
public class IabHelper {
	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// The store's purchases, shared by all helpers as one account's are; filled only by tests
	private static final ArrayList<Purchase> s_Purchases = new ArrayList<Purchase>();

	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: the store owns this purchase from now on, until it is consumed.
	 */
	public static void recordPurchase(Purchase purchase) {
		s_Purchases.add(purchase);
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(IabResult.RESPONSE_OK, "Setup successful"));
	}

	public void dispose() {
	}

	/**
	 * No purchase flow starts an activity, so no result is ever the helper's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(IabResult.RESPONSE_OK, "Inventory refreshed"), new Inventory(s_Purchases));
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (s_Purchases.remove(purchase))
			listener.onConsumeFinished(purchase, new IabResult(IabResult.RESPONSE_OK, "Consumed"));
		else
			listener.onConsumeFinished(purchase, new IabResult(IabResult.RESPONSE_ITEM_NOT_OWNED, "Item not owned"));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, "inapp", requestCode, listener, extraData);
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(IabResult.RESPONSE_BILLING_UNAVAILABLE, "Billing unavailable, nothing paid"), null);
	}
}
