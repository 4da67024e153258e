/*
 * Shows the font settings screen. The XML resource supplies most of the entries, and onCreate adds
 * one more in code that opens the font-list activity for a result. The returned "URI" string is
 * committed under the "font" key in the default shared preferences and becomes that entry's
 * summary. The entry is held in fontScreen, which onCreate sets and onActivityResult reads, so a
 * result can only be applied after onCreate has run.
 */
package com.lantarix.android.tswipepro.prefs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.lantarix.android.tswipepro.R;

public class AppearanceFontPrefs extends PreferenceActivity {
	PreferenceScreen fontScreen;
	/**
	 * Request code that ties the font-list launch to its result in onActivityResult.
	 */
	private static final int FONT_LIST = 1;

	
	public String getResourceString(int id) {
		return getBaseContext().getResources().getString(id);		
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		addPreferencesFromResource(R.xml.prefs_appearance_font);
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);        		
        
        PreferenceScreen fontGroup = super.getPreferenceScreen();
        
        // Built in code rather than in XML, so its click can start an activity for a result.
        fontScreen = getPreferenceManager().createPreferenceScreen(this);
        
        fontScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent=new Intent();
				// The font list is started by explicit class name within the app's own package.
				intent.setClassName("com.lantarix.android.tswipepro",
		    				        "com.lantarix.android.tswipepro.FontList");   				        
				startActivityForResult(intent, FONT_LIST);
				return true;
			}
		});
        fontScreen.setTitle(R.string.font_title);
        String summary = sp.getString("font", "");
        // An empty stored font means none has been picked yet, so the resource summary is shown
        // instead.
        if (summary.length() == 0)
        	summary = getResourceString(R.string.font_summary);
        fontScreen.setSummary(summary);
        
        fontGroup.addPreference(fontScreen);
        // A negative order sorts this entry before any entries with non-negative orders.
        fontScreen.setOrder(-1);	        		
	}
	
    /**
     * Commits one string to the default shared preferences synchronously and returns whether the
     * write succeeded; the caller here ignores that result.
     */
    private boolean putStringPref(String key, String value) {
    	SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor ed=sp.edit();
    	ed.putString(key, value);
    	return(ed.commit());    	
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {   	
    	if (resultCode == RESULT_OK) {    		
    		// Only a successful pick for FONT_LIST is saved, so a cancelled pick leaves the stored
    		// font and the summary unchanged.
    		if (requestCode==FONT_LIST) {
    			Bundle extras=data.getExtras();
    			String fontName = extras.getString("URI");    			
    			putStringPref("font",fontName);    			
				fontScreen.setSummary(fontName);
    		}
    	}
    }
    
	public void ShowShortToast(String text){
		Toast.makeText(this.getBaseContext(), text, Toast.LENGTH_SHORT).show();
	}
	public void ShowLongToast(String text){
		Toast.makeText(this.getBaseContext(), text, Toast.LENGTH_LONG).show();
	}
}
