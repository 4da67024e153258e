package com.lantarix.android.tswipepro.iab;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play in-app billing helper's inventory (Google Play billing can't be had
 * here): the purchases a query found, none unless a test recorded some.
 */
public class Inventory {
	private ArrayList<Purchase> m_Purchases;

	Inventory(List<Purchase> purchases) {
		m_Purchases = new ArrayList<Purchase>(purchases);
	}

	/**
	 * null when no purchase of that sku is owned.
	 */
	public Purchase getPurchase(String sku) {
		for (Purchase p : m_Purchases) {
			if (p.getSku().equals(sku))
				return p;
		}
		return null;
	}

	/**
	 * An ArrayList, which InAppManager casts it to.
	 */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(m_Purchases);
	}
}
