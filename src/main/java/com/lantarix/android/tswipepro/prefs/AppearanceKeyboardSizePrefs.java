/*
 * Shows the keyboard-size settings screen by inflating one XML preference resource in onCreate.
 * Beyond that it adds only helpers that read a resource string through the base context and show
 * short or long toasts.
 */
package com.lantarix.android.tswipepro.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.lantarix.android.tswipepro.R;

public class AppearanceKeyboardSizePrefs extends PreferenceActivity {

	public String getResourceString(int id) {
		return getBaseContext().getResources().getString(id);		
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.prefs_appearance_keyboard_size);
	}
	
	public void ShowShortToast(String text){
		Toast.makeText(this.getBaseContext(), text, Toast.LENGTH_SHORT).show();
	}
	public void ShowLongToast(String text){
		Toast.makeText(this.getBaseContext(), text, Toast.LENGTH_LONG).show();
	}
}
