/*
 * Measures wall-clock time elapsed since construction or the latest update(), using
 * System.currentTimeMillis, and tests it against an interval given in milliseconds or a larger
 * unit.
 */
package com.lantarix.android.tswipepro;

public class Timeout {
	
	public static final int TIMEOUT_UNIT_MILLISECOND = 0;
	public static final int TIMEOUT_UNIT_SECOND = 1;
	public static final int TIMEOUT_UNIT_MINUTE = 2;
	public static final int TIMEOUT_UNIT_HOUR = 3;
	public static final int TIMEOUT_UNIT_DAY = 4;
	
	private long m_nTime;
	
	public Timeout() {
		update();
	}
	
	public void update() {
		m_nTime = System.currentTimeMillis();
	}
	
	public long getTime() {
		return System.currentTimeMillis() - m_nTime;
	}
	
	/**
	 * True only once strictly more than nTimeInterval ms have passed, so an interval of 0 is still
	 * false within the same millisecond.
	 */
	public boolean isTimeout(long nTimeInterval) {
		if (System.currentTimeMillis() - m_nTime > nTimeInterval)
			return true;
		return false;
	}
	
	/**
	 * Converts to ms and then truncates, so 1.5 seconds becomes 1500; unknown unit codes are
	 * treated as milliseconds.
	 */
	public boolean isTimeout(double fTimeInterval, int nTimeIntervalUnit) {
		long nTimeInterval = 0;
		switch (nTimeIntervalUnit) {
		case TIMEOUT_UNIT_MILLISECOND:
		default:
			nTimeInterval = (long)fTimeInterval;
			break;
		case TIMEOUT_UNIT_SECOND:
			nTimeInterval = (long)(fTimeInterval * 1e3);
			break;
		case TIMEOUT_UNIT_MINUTE:
			nTimeInterval = (long)(fTimeInterval * 60e3);
			break;
		case TIMEOUT_UNIT_HOUR:
			nTimeInterval = (long)(fTimeInterval * 3.6e6);
			break;
		case TIMEOUT_UNIT_DAY:
			nTimeInterval = (long)(fTimeInterval * 8.64e7);
			break;
		}
		return isTimeout(nTimeInterval);
	}
}
