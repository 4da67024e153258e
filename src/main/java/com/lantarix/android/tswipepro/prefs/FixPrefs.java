/*
 * Shows the fix settings screen loaded entirely from the prefs_fix XML resource, alongside helpers
 * for reading resource strings and showing short or long toasts.
 */
package com.lantarix.android.tswipepro.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.lantarix.android.tswipepro.R;

// TSwipePro Preferences - Fix
public class FixPrefs extends PreferenceActivity {

	/**
	 * Reads a string resource through the base context.
	 */
	public String getResourceString(int resId) {
		return getBaseContext().getResources().getString(resId);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 addPreferencesFromResource(R.xml.prefs_fix);
	}

	public void ShowShortToast(String msg){
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show(); 
	}
	public void ShowLongToast(String msg){
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show(); 
	}	
}
