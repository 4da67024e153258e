/*
 * Shows the voice input settings loaded from one XML preference resource, with helpers for
 * resource strings and short or long toasts.
 */
package com.lantarix.android.tswipepro.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.lantarix.android.tswipepro.R;

public class VoiceInputPrefs extends PreferenceActivity
{
	public String getResourceString(int nResID)
	{
		// Resolves the string through the base context's resources rather than the activity's own.
		return getBaseContext().getResources().getString(nResID); 
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_voice_input);
    }


	public void ShowShortToast(String str)
	{
		Toast toast = Toast.makeText(getBaseContext(), str, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public void ShowLongToast(String str)
	{
		Toast toast = Toast.makeText(getBaseContext(), str, Toast.LENGTH_LONG);
		toast.show();
	}
}
