/*
 * Builds the application shortcut settings: onCreate loads the XML screen and adds nine entries,
 * one per app slot, each tied to a preference key and a request code. Tapping an empty entry
 * launches the app's AppList activity; its reply carries a component, which onActivityResult
 * passes to setAppResult to be saved as a flattened name and shown as the summary. Tapping an
 * entry that already has a value clears it instead. All values live in the default
 * SharedPreferences under the entry's key.
 */
package com.lantarix.android.tswipepro.prefs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.lantarix.android.tswipepro.R;

// TSwipePro Preferences - Applications
public class ApplicationsPrefs extends PreferenceActivity {
	/**
	 * Entry screens kept so a reply can update the right summary; they are assigned in onCreate.
	 */
	PreferenceScreen appCalculator, appCalendar, appCamera, appContacts, appEnvelope, appExplorer, appGallery, appMusic, 
	                         appVideo;
	/**
	 * Distinct nonzero request codes, one per slot, so replies can be told apart; 0 stays free for
	 * unknown keys.
	 */
	private static final int APP_CALCULATOR = 1;
	private static final int APP_CALENDAR = 2;
	private static final int APP_CAMERA = 3;
	private static final int APP_CONTACTS = 4;
	private static final int APP_ENVELOPE = 5;
	private static final int APP_EXPLORER = 6;
	private static final int APP_GALLERY = 7;
	private static final int APP_MUSIC = 8;
	private static final int APP_VIDEO = 9;

	public String getResourceString(int resId) {
		return getBaseContext().getResources().getString(resId);
	}
	
	/**
	 * Maps a key to its request code by exact string match; unknown keys give 0, which
	 * setAppResult drops.
	 */
	private int getKeyRequestCode(String key) {
		return (key.compareTo("app_calculator") == 0) ? APP_CALCULATOR
			 : (key.compareTo("app_calendar") == 0) ? APP_CALENDAR
			 : (key.compareTo("app_camera") == 0) ? APP_CAMERA
			 : (key.compareTo("app_contacts") == 0) ? APP_CONTACTS
			 : (key.compareTo("app_envelope") == 0) ? APP_ENVELOPE
			 : (key.compareTo("app_explorer") == 0) ? APP_EXPLORER
			 : (key.compareTo("app_gallery") == 0) ? APP_GALLERY
			 : (key.compareTo("app_music") == 0) ? APP_MUSIC
			 : (key.compareTo("app_video") == 0) ? APP_VIDEO
			 : 0;
	}
	
	/**
	 * Handles an AppList reply: the request code picks the preference key and the entry screen,
	 * then the returned component is saved and shown.
	 */
	private void setAppResult(int requestCode, Intent data) {
		PreferenceScreen ps = null;
		String pref_key=null;
		switch(requestCode) {
		case APP_CALCULATOR:
			pref_key = "app_calculator";
			ps = appCalculator;
			break;
		case APP_CALENDAR:
			pref_key = "app_calendar";
			ps = appCalendar;
			break;
		case APP_CAMERA:
			pref_key = "app_camera";
			ps = appCamera;
			break;
		case APP_CONTACTS:
			pref_key = "app_contacts";
			ps = appContacts;
			break;
		case APP_ENVELOPE:
			pref_key = "app_envelope";
			ps = appEnvelope;
			break;
		case APP_EXPLORER:
			pref_key = "app_explorer";
			ps = appExplorer;
			break;
		case APP_GALLERY:
			pref_key = "app_gallery";
			ps = appGallery;
			break;
		case APP_MUSIC:
			pref_key = "app_music";
			ps = appMusic;
			break;
		case APP_VIDEO:
			pref_key = "app_video";
			ps = appVideo;
			break;
		default:
		}
		// Unmatched codes leave both null, so the reply is ignored before its data is read.
		if ((ps == null) || (pref_key == null)) return;			
		ComponentName cname = data.getComponent();
		String appName = cname.flattenToString(); //full name such as "package/package.Activity"
        putStringPref(pref_key, appName); //update preference setting
        ps.setSummary(appName);					     
	}
	
	/**
	 * Creates one entry under ps, seeds its summary from the stored value or "", and returns it
	 * for the caller to keep.
	 */
	private PreferenceScreen createApplicationList(PreferenceScreen ps, final int resTitle, final String key) {
		PreferenceScreen cps = getPreferenceManager().createPreferenceScreen(this);
		cps.setKey(key);
		cps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {				
			public boolean onPreferenceClick(final Preference click) {
				final String key = click.getKey(); 
				final int req_code = getKeyRequestCode(key); 
				final CharSequence summary = click.getSummary();
				// A non-empty summary means the slot is set, so the tap clears the stored value
				// and summary; otherwise AppList is launched with the key's request code.
				if (summary.length() > 0) { //have something to clear/del
					putStringPref(key, "");
					click.setSummary("");
				} else {
				    Intent intent = new Intent();
				    intent.setClassName("com.lantarix.android.tswipepro", "com.lantarix.android.tswipepro.AppList");
		 	        startActivityForResult(intent, req_code); //result at onActivityResult
				}
				return true;
			}
		});
		cps.setTitle(getResourceString(resTitle));
		String currentVal = PreferenceManager.getDefaultSharedPreferences(this).getString(key, ""); 
		cps.setSummary(currentVal);
		ps.addPreference(cps);
		// Order -1 sorts the entry before items loaded from the XML.
		cps.setOrder(-1);
		return cps;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 // The XML must load first so getPreferenceScreen returns the screen the entries are added to.
	 addPreferencesFromResource(R.xml.prefs_applications);
	 PreferenceScreen ps = super.getPreferenceScreen();
	 appCalculator = createApplicationList(ps, R.string.app_calculator_title,"app_calculator");	
	 appCalendar = createApplicationList(ps, R.string.app_calendar_title,"app_calendar");
	 appCamera = createApplicationList(ps, R.string.app_camera_title,"app_camera");
	 appContacts = createApplicationList(ps, R.string.app_contacts_title,"app_contacts");
	 appEnvelope = createApplicationList(ps, R.string.app_envelope_title,"app_envelope");
	 appExplorer = createApplicationList(ps, R.string.app_explorer_title,"app_explorer");
	 appGallery = createApplicationList(ps, R.string.app_gallery_title,"app_gallery");
	 appMusic = createApplicationList(ps, R.string.app_music_title,"app_music");
	 appVideo = createApplicationList(ps, R.string.app_video_title,"app_video");
	}
	
	/**
	 * Saves one string in the default shared preferences with a synchronous commit and returns
	 * whether the commit succeeded.
	 */
	private boolean putStringPref(String key, String val) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(key, val);
		return ed.commit();
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful replies are stored; a cancelled pick leaves the slot as it was.
		if (resultCode == Activity.RESULT_OK) {
			setAppResult(requestCode, data); //select the application
		}
	}
	
	/**
	 * Toast helpers, short and long, shown through the base context.
	 */
	public void ShowShortToast(String msg){
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show(); 
	}
	
	public void ShowLongToast(String msg){
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show(); 
	}	
}
