/*
 * Shows the window appearance settings screen, built entirely from the prefs_appearance_window XML
 * resource, alongside helpers for resource strings and toasts.
 */
package com.lantarix.android.tswipepro.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.lantarix.android.tswipepro.R;

// TSwipePro Preference - Window
public class AppearanceWindowPrefs extends PreferenceActivity {
	/**
	 * Reads a string resource through the base context.
	 */
	public String getResourceString(int resId){
		return getBaseContext().getResources().getString(resId);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 addPreferencesFromResource(R.xml.prefs_appearance_window);
	}
	
	public void ShowShortToast(String msg){
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show(); 
	}
	public void ShowLongToast(String msg){
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show(); 
	}	
}
