package com.lantarix.android.tswipepro.iab;

/**
 * Stand-in for the Google Play in-app billing helper's purchase record (Google Play billing can't
 * be had here). Only a test makes one, to record it with IabHelper.recordPurchase.
 */
public class Purchase {
	private String m_Sku;
	private String m_OrderId;
	private long m_lPurchaseTime;
	private int m_nPurchaseState;	// 0 purchased
	private String m_DeveloperPayload;

	public Purchase(String sku, String orderId, long purchaseTime, int purchaseState, String developerPayload) {
		m_Sku = sku;
		m_OrderId = orderId;
		m_lPurchaseTime = purchaseTime;
		m_nPurchaseState = purchaseState;
		m_DeveloperPayload = developerPayload;
	}

	public String getSku() { return m_Sku; }
	public String getOrderId() { return m_OrderId; }
	public long getPurchaseTime() { return m_lPurchaseTime; }
	public int getPurchaseState() { return m_nPurchaseState; }
	public String getDeveloperPayload() { return m_DeveloperPayload; }
}
