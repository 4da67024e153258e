/*
 * Forwards screen-off, screen-on and scanned-barcode broadcasts to the TSwipe object given through
 * setService, and does nothing for any of them until one is set. The barcode action and its
 * "SCAN_RESULT" extra match what ScanBarcode sends.
 */
package com.lantarix.android.tswipepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TSwipeReceiver extends BroadcastReceiver {
	private TSwipe m_TSwipe;
	
	public void setService(TSwipe listener)
	{
		m_TSwipe = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (action.equals(Intent.ACTION_SCREEN_OFF)) 
		{
	        if (m_TSwipe != null)
	            m_TSwipe.onScreenOff();
		}
		else if (action.equals(Intent.ACTION_SCREEN_ON)) 
		{
	        if (m_TSwipe != null)
	            m_TSwipe.onScreenOn();
		}
        else if (action.equals("com.lantarix.android.tswipepro.ScanBarcode")) 
        {
            if (m_TSwipe != null)
                m_TSwipe.onScanBarcode(intent.getStringExtra("SCAN_RESULT"));
		}
	}
}
