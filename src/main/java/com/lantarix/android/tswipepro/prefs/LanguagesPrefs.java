/*
 * Shows the language settings from an XML resource and adds one entry in code, placed first, that
 * opens the LanguagesManager activity when tapped.
 */
package com.lantarix.android.tswipepro.prefs;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.lantarix.android.tswipepro.R;

public class LanguagesPrefs extends PreferenceActivity
{
	public String getResourceString(int nResID)
	{
		return getBaseContext().getResources().getString(nResID); 
	}

	/**
	 * Entry created in onCreate; it has no key and exists only to handle the click.
	 */
	PreferenceScreen languages;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_languages);
        
    	PreferenceScreen languagesGroup = getPreferenceScreen();

    	languages = getPreferenceManager().createPreferenceScreen(this);
    	languages.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) 
			{
				// Starts the activity by explicit package and class name without waiting for a
				// result, and returns true to mark the click as handled.
				Intent intent = new Intent();
	    		intent.setClassName("com.lantarix.android.tswipepro", "com.lantarix.android.tswipepro.LanguagesManager");
	    		startActivity(intent);
				return true;
			}
    	});
    	languages.setTitle(R.string.select_languages_title);
    	languagesGroup.addPreference(languages);
    	// Order -1, set after adding, sorts the entry ahead of the ones loaded from XML.
    	languages.setOrder(-1);
    }

    public void ShowShortToast(String str) {
        Toast toast = Toast.makeText(getBaseContext(), str, Toast.LENGTH_SHORT);
        toast.show();
    }	

    public void ShowLongToast(String str) {
        Toast toast = Toast.makeText(getBaseContext(), str, Toast.LENGTH_LONG);
        toast.show();
    }

}
