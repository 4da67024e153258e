/*
 * Forwards screen-off and screen-on broadcasts to the TSwipe service set through setService, if
 * one has been set. It then starts UpdateService on every broadcast it receives, whatever its
 * action.
 */
package com.lantarix.android.tswipepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {
	
	private TSwipe mService;
	
	public void setService(TSwipe service) {
		mService = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
			if (mService != null) {
				mService.onScreenOff();
			}
		} else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
			if (mService != null) {
				mService.onScreenOn();
			}
		}
		
		Intent i = new Intent(context, UpdateService.class);
		context.startService(i);

	}
}
