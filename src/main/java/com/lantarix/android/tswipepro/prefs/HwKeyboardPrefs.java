/*
 * Builds the hardware keyboard settings screen from an XML resource and adds one entry in code for
 * choosing a keyboard layout. Tapping that entry starts the HardwareKeyboardList activity for a
 * result and passes it the stored layout URI. onActivityResult saves the returned name and URI to
 * the default shared preferences and refreshes the entry's summary through the LayoutList field.
 * onCreate also shows the stored preview, language and symbol key names as summaries, or a hint
 * string when none is stored.
 */
package com.lantarix.android.tswipepro.prefs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.lantarix.android.tswipepro.KeyPickerDialogPreference;
import com.lantarix.android.tswipepro.R;

public class HwKeyboardPrefs extends PreferenceActivity
{
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult to recognise
	 * the layout picker's reply.
	 */
	private static final int HARDWARE_KEYBOARD_LIST = 1;
	
	/**
	 * Looks up a string resource through the base context; used for every summary and title set in
	 * code.
	 */
	public String getResourceString(int nResID)
	{
		return getBaseContext().getResources().getString(nResID); 
	}

	/**
	 * Writes the layout URI and its display name together in one editor commit and returns whether
	 * the commit succeeded.
	 */
	private boolean putHwKeyboardLayoutPref(String strHwKeyboardLayoutUri, String strHwKeyboardLayoutSummary) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HwKeyboardPrefs.this);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString("hw_keyboard_layout", strHwKeyboardLayoutUri);
		ed.putString("hw_keyboard_layout_summary", strHwKeyboardLayoutSummary);
	    return ed.commit();
	}
	    
	/**
	 * Layout entry created in onCreate and kept as a field so onActivityResult can change its
	 * summary after the picker returns.
	 */
	PreferenceScreen LayoutList;
		
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_hw_keyboard);
        
    	PreferenceScreen hwKeyboardSettingsGroup = getPreferenceScreen();

    	// A fresh screen with no children acts as a clickable row; its key lets the click listener
    	// read the stored URI under that same preference key.
    	LayoutList = getPreferenceManager().createPreferenceScreen(this);
    	LayoutList.setKey("hw_keyboard_layout");
    	LayoutList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) 
			{
				String key = preference.getKey();
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				
				Intent intent = new Intent();
	    		intent.setClassName("com.lantarix.android.tswipepro", "com.lantarix.android.tswipepro.HardwareKeyboardList");
				// Passes an empty string when no layout has been stored yet.
				intent.putExtra("uri", pref.getString(key, ""));
	    		startActivityForResult(intent, HARDWARE_KEYBOARD_LIST);
				return true;
			}
    	});
    	LayoutList.setTitle(getResourceString(R.string.hw_keyboard_layout_title));
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HwKeyboardPrefs.this);
    	String strHwKeyboardLayoutUri = pref.getString("hw_keyboard_layout", "");
    	String strHwKeyboardLayoutSummary;
    	// An empty stored URI means no layout is chosen, so the summary shows the disabled string.
    	if (strHwKeyboardLayoutUri.length() == 0)
    	{
    		LayoutList.setSummary(getResourceString(R.string.upper_disable));
    	}
    	else
    	{
    		strHwKeyboardLayoutSummary = pref.getString("hw_keyboard_layout_summary", "");
    		if (strHwKeyboardLayoutSummary.length() == 0)
    			strHwKeyboardLayoutSummary = strHwKeyboardLayoutUri; // <-- Use URI as summary instead if no layout name was stored.
    		LayoutList.setSummary(strHwKeyboardLayoutSummary);
    	}
    	hwKeyboardSettingsGroup.addPreference(LayoutList);
    	// Order -1 is set after adding so the entry sorts ahead of the entries loaded from XML.
    	LayoutList.setOrder(-1);
    	// The category and the three key pickers are found by key and cast, so the XML must
    	// declare them with these keys and types.
    	PreferenceCategory hwKeyboardAssignKeyGroup = (PreferenceCategory)hwKeyboardSettingsGroup.findPreference("hw_keyboard_assign_key_group");

    	KeyPickerDialogPreference hwKeyboardPreviewKeyPreference = (KeyPickerDialogPreference)hwKeyboardAssignKeyGroup.findPreference("hw_keyboard_preview_key");
    	KeyPickerDialogPreference hwKeyboardLanguageKeyPreference = (KeyPickerDialogPreference)hwKeyboardAssignKeyGroup.findPreference("hw_keyboard_language_key");
    	KeyPickerDialogPreference hwKeyboardSymbolKeyPreference = (KeyPickerDialogPreference)hwKeyboardAssignKeyGroup.findPreference("hw_keyboard_symbol_key");

    	String strKey;
    	
    	// Each key picker shows the stored key as its summary and falls back to its hint string
    	// when the stored value is empty.
    	strKey = pref.getString("hw_keyboard_preview_key", ""); 
    	if (strKey.length() == 0)
    		strKey = getResourceString(R.string.hw_keyboard_preview_key_summary);
    	
    	hwKeyboardPreviewKeyPreference.setSummary(strKey);
    	
    	strKey = pref.getString("hw_keyboard_language_key", "");
    	if (strKey.length() == 0)
    		strKey = getResourceString(R.string.hw_keyboard_language_key_summary);
    	
    	hwKeyboardLanguageKeyPreference.setSummary(strKey);
    	
    	strKey = pref.getString("hw_keyboard_symbol_key", ""); 
    	if (strKey.length() == 0)
    		strKey = getResourceString(R.string.hw_keyboard_symbol_key_summary);
    	
    	hwKeyboardSymbolKeyPreference.setSummary(strKey);
    }

    @Override  
    public void onActivityResult(int reqCode, int resCode, Intent localIntent)  
    {  
        // Cancelled or failed results change nothing, and only the layout picker's request code is
        // handled.
        if (resCode == Activity.RESULT_OK)  
        {  
            switch (reqCode)  
            {
	            case HARDWARE_KEYBOARD_LIST:
	            {
	            	Bundle b = localIntent.getExtras();
	            	// The picker returns the display name under Name and the URI under URI; both
	            	// are saved before the summary is updated.
	            	String strHwKeyboardLayoutSummary = b.getString("Name");
	            	String strHwKeyboardLayoutUri = b.getString("URI");
	            	putHwKeyboardLayoutPref(strHwKeyboardLayoutUri, strHwKeyboardLayoutSummary);
	    			if (strHwKeyboardLayoutUri.length() == 0)
	    			{
	    				LayoutList.setSummary(getResourceString(R.string.upper_disable));
	    			}
	    			else
	    			{
	    				LayoutList.setSummary(strHwKeyboardLayoutSummary);
	    			}
	                break;
	            }
            }
        }
    }

    /**
     * Shows a brief toast through the base context; ShowLongToast does the same with the long
     * duration.
     */
    public void ShowShortToast(String str) {
        Toast toast = Toast.makeText(getBaseContext(), str, Toast.LENGTH_SHORT);
        toast.show();
    }	

    public void ShowLongToast(String str) {
        Toast toast = Toast.makeText(getBaseContext(), str, Toast.LENGTH_LONG);
        toast.show();
    }
}
