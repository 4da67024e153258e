package com.lantarix.android.tswipepro.iab;

/**
 * Stand-in for the Google Play in-app billing helper's result (Google Play billing can't be had
 * here): a response code, 0 for success, and a message.
 */
public class IabResult {
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	public static final int RESPONSE_ITEM_NOT_OWNED = 8;

	private int m_nResponse;
	private String m_Message;

	public IabResult(int response, String message) {
		m_nResponse = response;
		m_Message = message;
	}

	public boolean isSuccess() {
		return m_nResponse == RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return m_Message + " (response " + m_nResponse + ")";
	}
}
