/*
 * Runs a one-screen setup wizard for the keyboard. onCreate loads saved preferences into a form of
 * spinners and checkboxes, guessing the device type from the physical screen diagonal, and Apply
 * turns the form back into preference values, choosing layout files and key heights for each
 * screen type. Registration is checked through Native on create and again on every resume, and
 * setRegistered then shows or hides the window-mode sections. All state is shared through the
 * default SharedPreferences, and each handler re-reads the widgets by id. The Settings and license
 * buttons open other screens; the license button first commits version and language defaults.
 */
package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.lang.reflect.Array;

public class MainWizard extends Activity {
	/**
	 * Set to true only by verifyKey and never reset to false here, so once a key passes, a later
	 * failed check in the same instance leaves the window sections visible.
	 */
	private boolean m_blRegistered = false;
	/**
	 * Base context captured in onCreate; the Settings and license handlers build their intents
	 * with it, so it must be set before any of those clicks can run.
	 */
	private Context m_Context;

    public void showShortToast(String s) {
        Toast.makeText(this.getBaseContext(), s, Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * Tries the stored key first, then each entry of the base64 string array after decoding it
	 * with Native.enBase64Decode, skipping entries that decode to null. Only a status of 5, read
	 * from Native.regGetAction right after a Native.regVerifyKey call, counts as success. The
	 * first array entry that passes is saved as the stored key, so the next call succeeds on the
	 * first try. Returns false and leaves m_blRegistered unchanged when nothing passes, including
	 * when the array is empty.
	 */
	private boolean verifyKey () {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String key = prefs.getString("key", "");
		Native.regVerifyKey(this, Build.VERSION.SDK_INT, Build.MODEL, key);
		int iStatus = Native.regGetAction();
		if (iStatus == 5) {     
			m_blRegistered = true;     
			return true;
		}
		else {
			String[] saBase64 = getResources().getStringArray(R.array.base64);
			int iSize = Array.getLength(saBase64);
			for(int i = 0 ; i < iSize ; i++) {
				key = Native.enBase64Decode(saBase64[i]);
				if (key != null) {
					Native.regVerifyKey(this, Build.VERSION.SDK_INT, Build.MODEL, key);
					iStatus = Native.regGetAction();
					if (iStatus == 5) {				
						m_blRegistered = true;
						
						// Save new key at preference.
						SharedPreferences.Editor ed = prefs.edit();
						ed.putString("key", key);
						// commit writes synchronously, so the key is stored before the method
						// returns true.
						ed.commit();						

						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * When registered, shows both window-mode sections. Otherwise it clears both window-mode
	 * checkboxes before hiding them, so a later Apply reads them as unchecked and stores
	 * portrait_window and landscape_window as false. It looks views up by id, so the content view
	 * must already be set.
	 */
	protected void setRegistered() {
		if (this.m_blRegistered == true) { 
			
			LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.main_wizard_portrait_window);
			linearLayout.setVisibility(LinearLayout.VISIBLE);

			linearLayout = (LinearLayout) this.findViewById(R.id.main_wizard_landscape_window);
			linearLayout.setVisibility(LinearLayout.VISIBLE);		
 
		}
		else {		
		
			CheckBox cbx = (CheckBox) findViewById(R.id.main_wizard_portrait_window_mode);
			cbx.setChecked(false); 
			cbx = (CheckBox) findViewById(R.id.main_wizard_landscape_window_mode);
			cbx.setChecked(false);
			
			LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.main_wizard_portrait_window);
			linearLayout.setVisibility(LinearLayout.GONE);

			linearLayout = (LinearLayout) this.findViewById(R.id.main_wizard_landscape_window);
			linearLayout.setVisibility(LinearLayout.GONE);			
		}		
		
	}
	/**
	 * Android calls onResume after onCreate, so this check also runs on first launch. When
	 * unregistered, its setRegistered call clears again the window-mode boxes that onCreate has
	 * just loaded from preferences. Running it on each resume also picks up a key stored while the
	 * screen was in the background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		verifyKey();
		setRegistered();
	}	        
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be inflated before setRegistered and before every findViewById lookup
		// below.
		setContentView(R.layout.main_wizard);
		
		m_Context = this.getBaseContext();
		
		verifyKey();

		setRegistered();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

    	boolean showNextLanguage = false;
    	showNextLanguage = preferences.getBoolean("show_next_language", false);

    	boolean portraitTwoHands = false;    	
		boolean portraitWindow = false;
		boolean portraitFloatingWindow = true;
		boolean landscapeTwoHands = false;		
		boolean landscapeWindow = false;		
		boolean landscapeFloatingWindow = true;

		int iVibrateDuration;
		int i2ndVibrateDuration;
		int iSoundVolume;

		boolean blVibrate = false;
		boolean blSound = false;
		boolean dbInternalStorage;
		boolean dbAutoBackupRestore;

		String sPortraitENLayout;
		String sLandscapeENLayout;

		portraitWindow = preferences.getBoolean("portrait_window", false);
		portraitFloatingWindow = preferences.getBoolean("portrait_floating_window", true);
		landscapeWindow = preferences.getBoolean("landscape_window", false);
		landscapeFloatingWindow = preferences.getBoolean("landscape_floating_window", true);

		iVibrateDuration = TSwipeOptions.getStringInt(preferences, "vibrate_on_key_press_duration", 0);
		i2ndVibrateDuration = TSwipeOptions.getStringInt(preferences, "vibrate_on_second_level_duration", 0);

		iSoundVolume = TSwipeOptions.getStringInt(preferences, "sound_on_key_press_volume", 0);

		// The numeric settings collapse into checkbox states: vibrate is on if either duration is
		// above 0, and sound is on if the volume is above 0. For example, durations of 0 and 15
		// check the vibrate box, and Apply then rewrites both as 20.
		blVibrate = ((iVibrateDuration > 0) || (i2ndVibrateDuration > 0)) ? true : false;
		blSound = (iSoundVolume > 0) ? true : false;

		dbInternalStorage = preferences.getBoolean("db_internal_storage", false);
		dbAutoBackupRestore = preferences.getBoolean("auto_backup_restore", false);
 
		sPortraitENLayout = preferences.getString("portrait_en_layout", "en_standard1_qwerty.xml");
		sLandscapeENLayout =  preferences.getString("landscape_en_layout", "en_computer_qwerty.xml");
		boolean blEnOnly = false;
		// English-only means en is on and th, ja, es, pl and zh are off.
		if ((preferences.getBoolean("en_enable", false) == true) && (preferences.getBoolean("th_enable", false) == false) && (preferences.getBoolean("ja_enable", false) == false) &&
			(preferences.getBoolean("es_enable", false) == false) && (preferences.getBoolean("pl_enable", false) == false) && (preferences.getBoolean("zh_enable", false) == false))
		{
			blEnOnly = true;
		}
		
		// Two-hands is inferred from the stored EN layout name, either the phone or the tablet
		// variant, including the English-only names. These names must match those Apply writes for case 3.
		portraitTwoHands = (sPortraitENLayout.equals("en_two_hands_qwerty.xml") || sPortraitENLayout.equals("en_two_hands_qwerty_tablet.xml")
			|| sPortraitENLayout.equals("en_voice_no_lang_two_hands_qwerty.xml") || sPortraitENLayout.equals("en_voice_no_lang_two_hands_qwerty_tablet.xml")) ? true : false;
		landscapeTwoHands = (sLandscapeENLayout.equals("en_two_hands_qwerty.xml") || sLandscapeENLayout.equals("en_two_hands_qwerty_tablet.xml")
			|| sLandscapeENLayout.equals("en_voice_no_lang_two_hands_qwerty.xml") || sLandscapeENLayout.equals("en_voice_no_lang_two_hands_qwerty_tablet.xml")) ? true : false;
		
		// Determine screen size
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay(); 
		display.getMetrics(metrics);
		
		// Physical inches are pixels divided by the dpi of each axis; xdpi and ydpi are floats, so
		// this is not integer division. For 1080 by 1920 pixels at 440 dpi: 2.45 and 4.36 inches,
		// a 5.0 inch diagonal, which gives type 1.
		double xInch = metrics.widthPixels/metrics.xdpi;
		double yInch = metrics.heightPixels/metrics.ydpi;
		double screenInch = Math.sqrt(xInch*xInch + yInch*yInch);

		int iScreenType;
		// The bands are below 3.9, up to 6.0, up to 8.0 and above 8.0 inches, mapped to 0 to 3.
		// These indexes serve both as positions in the device-type spinner and as the switch cases
		// in Apply.
		if (screenInch < 3.9) {     
			iScreenType = 0;
		}
		else if (screenInch <= 6.0) { 
			iScreenType = 1;
		}
		else if (screenInch <= 8.0) {
			iScreenType = 2;
		}
		else {
			iScreenType = 3;
		}

		// spinner, 
		Spinner spn = (Spinner) findViewById(R.id.main_wizard_device_type);
		// The guessed type only pre-selects the spinner; Apply uses whatever position the user
		// leaves selected.
		spn.setSelection(iScreenType);
		
		// device brand 
		spn = (Spinner) findViewById(R.id.main_wizard_device_brand);
		// The value from Global.getDeviceBrand is used directly as a spinner position; Apply turns
		// font_align off only for position 5.
		spn.setSelection(Global.getDeviceBrand());		
  
		// check box,
		CheckBox cbx = (CheckBox) findViewById(R.id.main_wizard_en_only);
		cbx.setChecked(blEnOnly);

		cbx = (CheckBox) findViewById(R.id.main_wizard_show_next_language);
		cbx.setChecked(showNextLanguage); 
		
		cbx = (CheckBox) findViewById(R.id.main_wizard_portrait_two_hands_layout);
		cbx.setChecked(portraitTwoHands); 
		
		cbx = (CheckBox) findViewById(R.id.main_wizard_portrait_window_mode);
		cbx.setChecked(portraitWindow); 

		cbx = (CheckBox) findViewById(R.id.main_wizard_portrait_window_floating);
		cbx.setChecked(portraitFloatingWindow); 
		
		cbx = (CheckBox) findViewById(R.id.main_wizard_landscape_two_hands_layout);
		cbx.setChecked(landscapeTwoHands); 
		
		cbx = (CheckBox) findViewById(R.id.main_wizard_landscape_window_mode);
		cbx.setChecked(landscapeWindow); 
		
		cbx = (CheckBox) findViewById(R.id.main_wizard_landscape_window_floating);
		cbx.setChecked(landscapeFloatingWindow); 
		
		cbx = (CheckBox) findViewById(R.id.main_wizard_vibrate_on_key_press);
		cbx.setChecked(blVibrate); 
		
		cbx = (CheckBox) findViewById(R.id.main_wizard_sound_on_key_press);
		cbx.setChecked(blSound); 
		
		cbx = (CheckBox) findViewById(R.id.main_wizard_db_internal_storage);
		cbx.setChecked(dbInternalStorage); 
		
		cbx = (CheckBox) findViewById(R.id.main_wizard_auto_backup_restore);
		cbx.setChecked(dbAutoBackupRestore); 

		// Apply rebuilds the settings from the widgets alone, so any preference not written here
		// keeps its earlier value. All writes are queued in one editor and stored by the single
		// commit at the end.
		Button btn = (Button) findViewById(R.id.main_wizard_apply);
			btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// spinner,
				Spinner spn = (Spinner) findViewById(R.id.main_wizard_device_type);
				int iScreenType = spn.getSelectedItemPosition();
				spn = (Spinner) findViewById(R.id.main_wizard_device_brand);
				int iBrand = spn.getSelectedItemPosition();				

				// check box,
				CheckBox cbx = (CheckBox) findViewById(R.id.main_wizard_en_only);
				boolean blEnOnly = cbx.isChecked();

				cbx = (CheckBox) findViewById(R.id.main_wizard_show_next_language);
				boolean showNextLanguage = cbx.isChecked();			

				cbx = (CheckBox) findViewById(R.id.main_wizard_portrait_two_hands_layout);
				boolean portraitTwoHands = cbx.isChecked();
				
				cbx = (CheckBox) findViewById(R.id.main_wizard_portrait_window_mode);
				boolean portraitWindow = cbx.isChecked();

				cbx = (CheckBox) findViewById(R.id.main_wizard_portrait_window_floating);
				boolean portraitFloatingWindow = cbx.isChecked();
				
				cbx = (CheckBox) findViewById(R.id.main_wizard_landscape_two_hands_layout);
				boolean landscapeTwoHands = cbx.isChecked();				
				
				cbx = (CheckBox) findViewById(R.id.main_wizard_landscape_window_mode);
				boolean landscapeWindow = cbx.isChecked();			

				cbx = (CheckBox) findViewById(R.id.main_wizard_landscape_window_floating);
				boolean landscapeFloatingWindow = cbx.isChecked();			

				cbx = (CheckBox) findViewById(R.id.main_wizard_vibrate_on_key_press);
				boolean blVibrate = cbx.isChecked();

				cbx = (CheckBox) findViewById(R.id.main_wizard_sound_on_key_press);
				boolean blSound = cbx.isChecked();
				
				cbx = (CheckBox) findViewById(R.id.main_wizard_db_internal_storage);
				boolean dbInternalStorage = cbx.isChecked();					
				
				cbx = (CheckBox) findViewById(R.id.main_wizard_auto_backup_restore);
				boolean dbAutoBackupRestore = cbx.isChecked();				

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainWizard.this.getBaseContext());
				SharedPreferences.Editor ed = preferences.edit();  

				// When English-only is checked, the language flags are forced to English alone;
				// the same writes are queued again before the commit. Leaving the box unchecked
				// never turns a language off.
				if (blEnOnly == true) {
					ed.putBoolean("en_enable", true);
					ed.putBoolean("th_enable", false);
					ed.putBoolean("ja_enable", false);
            		ed.putBoolean("es_enable", false); 
            		ed.putBoolean("pl_enable", false); 
            		ed.putBoolean("zh_enable", false); 	
				}

				ed.putBoolean("show_next_language", showNextLanguage);				
				// Brand position 5 is the only one that turns font_align off.
				if (iBrand == 5) {
					ed.putBoolean("font_align", false);
				}
				else {
					ed.putBoolean("font_align", true);
				}
				
				ed.putBoolean("portrait_window", portraitWindow);
				ed.putBoolean("portrait_floating_window", portraitFloatingWindow);
				ed.putBoolean("landscape_window", landscapeWindow);
				ed.putBoolean("landscape_floating_window", landscapeFloatingWindow);
				
				ed.putBoolean("db_internal_storage", dbInternalStorage);
				ed.putBoolean("auto_backup_restore", dbAutoBackupRestore);
 
				
				// These are the layouts for any screen type that sets none of its own. Spanish,
				// Polish and Chinese later reuse the EN names.
				String sPortraitENLayout = "en_voice_key_standard_10x5_qwerty.xml";	
				String sLandscapeENLayout = "en_voice_key_computer_qwerty.xml";;
				String sPortraitTHLayout = "th_voice_key_tswipe1_kedmanee.xml";
				String sLandscapeTHLayout = "th_voice_key_computer_kedmanee.xml";
				String sPortraitJALayout = "ja_voice_key_tswipe_l_to_r_hiragana.xml";
				String sLandscapeJALayout = "ja_voice_key_computer_hiragana.xml";

				if (blEnOnly) {
					sPortraitENLayout = "en_voice_no_lang_standard3_qwerty.xml";	
					sLandscapeENLayout = "en_voice_no_lang_computer_qwerty.xml";
				}

				int iVibrateDuration = 0;
				int i2ndVibrateDuration = 0;
				
				// Each case writes the portrait and landscape heights as strings and picks the
				// layout files. Only case 3 reads portraitTwoHands, and case 0 ignores both
				// two-hands boxes. A position outside 0 to 3 matches no case, so only the defaults
				// above are stored, and the heights and fullscreen flag keep their old values.
				switch(iScreenType) {
				case 0: // small	
					ed.putString("portrait_height", Integer.toString(45));
					ed.putString("landscape_height", Integer.toString(65));
					// Small and medium screens go fullscreen in landscape unless landscape window
					// mode is checked; cases 2 and 3 always turn fullscreen off.
					if (landscapeWindow == true) {
						ed.putBoolean("landscape_fullscreen", false);
					}
					else {
						ed.putBoolean("landscape_fullscreen", true);
					}
					
					// Small screens use one file per language for both orientations, replacing the
					// defaults set before the switch.
					sPortraitENLayout = "en_standard3_qwerty.xml";	
					sLandscapeENLayout = "en_standard3_qwerty.xml";
					sPortraitTHLayout = "th_tswipe5_kedmanee_10x4.xml";
					sLandscapeTHLayout = "th_tswipe5_kedmanee_10x4.xml";
					sPortraitJALayout = "ja_tswipe_l_to_r_hiragana.xml";
					sLandscapeJALayout = "ja_tswipe_l_to_r_hiragana.xml";	
					
					if (blEnOnly) {
						sPortraitENLayout = "en_voice_no_lang_standard1_qwerty.xml";	
						sLandscapeENLayout = "en_voice_no_lang_standard1_qwerty.xml";
					}					
					
					break;
				case 1: // medium    	
					ed.putString("portrait_height", Integer.toString(45));
					ed.putString("landscape_height", Integer.toString(65));
					if (landscapeWindow == true) {
						ed.putBoolean("landscape_fullscreen", false);
					}
					else {
						ed.putBoolean("landscape_fullscreen", true);
					}						
					// Medium screens keep the portrait default unless English-only is checked, in
					// which case the 10x5 no-language file replaces the standard3 file chosen
					// before the switch.
					if (blEnOnly) {
						sPortraitENLayout = "en_voice_no_lang_standard_10x5_qwerty.xml";
					}
					
					if (landscapeTwoHands) {
						sLandscapeENLayout = "en_two_hands_qwerty.xml";		
						sLandscapeTHLayout = "th_two_hands_kedmanee.xml";
						sLandscapeJALayout = "ja_two_hands_hiragana.xml";						
						
						if (blEnOnly) {
							sLandscapeENLayout = "en_voice_no_lang_two_hands_qwerty.xml";		
						}						
						
					}
					else {
						if (blEnOnly) {
							sLandscapeENLayout = "en_voice_no_lang_computer_qwerty.xml";
						} 

					}
					
					break;
				case 2: // large   
					ed.putString("portrait_height", Integer.toString(40));
					ed.putString("landscape_height", Integer.toString(55));
					ed.putBoolean("landscape_fullscreen", false);
					
					// Large screens always switch portrait to an 11x5 layout; only the landscape
					// choice depends on the two-hands box.
					sPortraitENLayout = "en_voice_key_standard1_qwerty_11x5.xml";	

					if (blEnOnly) {
						sPortraitENLayout = "en_voice_no_lang_standard1_qwerty_11x5.xml";
					}
					
					if (landscapeTwoHands) {
						sLandscapeENLayout = "en_two_hands_qwerty.xml";		
						sLandscapeTHLayout = "th_two_hands_kedmanee.xml";
						sLandscapeJALayout = "ja_two_hands_hiragana.xml";							
						
						if (blEnOnly) {
							sLandscapeENLayout = "en_voice_no_lang_two_hands_qwerty.xml";		
						}							
					}
					else {
						if (blEnOnly) {
							sLandscapeENLayout = "en_voice_no_lang_computer_qwerty.xml";
						} 
					}					
					break;
				case 3: // x large
					ed.putString("portrait_height", Integer.toString(35));
					ed.putString("landscape_height", Integer.toString(45));
					ed.putBoolean("landscape_fullscreen", false);
					
					// Extra-large screens use the plain two-hands names in portrait but the
					// _tablet names in landscape; onCreate recognises both when it restores the
					// two-hands boxes.
					if (portraitTwoHands) {
						sPortraitENLayout = "en_two_hands_qwerty.xml";		
						sPortraitTHLayout = "th_two_hands_kedmanee.xml";
						sPortraitJALayout = "ja_two_hands_hiragana.xml";						
						
						if (blEnOnly) {
							sPortraitENLayout = "en_voice_no_lang_two_hands_qwerty.xml";		
						} 						
						
					}
					else {
						sPortraitENLayout = "en_voice_key_computer_qwerty.xml";	
						sPortraitTHLayout = "th_voice_key_computer_kedmanee.xml";
						sPortraitJALayout = "ja_voice_key_computer_hiragana.xml";	

						if (blEnOnly) {
							sPortraitENLayout = "en_voice_no_lang_computer_qwerty.xml";	
						}
					}
					
					if (landscapeTwoHands) {
						sLandscapeENLayout = "en_two_hands_qwerty_tablet.xml";
						sLandscapeTHLayout = "th_two_hands_kedmanee_tablet.xml";
						sLandscapeJALayout = "ja_two_hands_hiragana_tablet.xml";						

						if (blEnOnly) {
							sLandscapeENLayout = "en_voice_no_lang_two_hands_qwerty_tablet.xml";	
						}
					}
					else {						
						sLandscapeENLayout = "en_voice_key_computer_qwerty.xml";
						sLandscapeTHLayout = "th_voice_key_computer_kedmanee.xml";
						sLandscapeJALayout = "ja_voice_key_computer_hiragana.xml";
						
						if (blEnOnly) {
							sLandscapeENLayout = "en_voice_no_lang_computer_qwerty.xml";
						}
					}
					break;
				}

				// Spanish, Polish and Chinese are given the EN file names, so they follow the same
				// screen-type and two-hands choice as English.
				ed.putString("portrait_en_layout", sPortraitENLayout);	
				ed.putString("landscape_en_layout", sLandscapeENLayout);
				ed.putString("portrait_th_layout", sPortraitTHLayout);
				ed.putString("landscape_th_layout", sLandscapeTHLayout);
				ed.putString("portrait_ja_layout", sPortraitJALayout);
				ed.putString("landscape_ja_layout", sLandscapeJALayout);
				
				ed.putString("portrait_es_layout", sPortraitENLayout);	
				ed.putString("landscape_es_layout", sLandscapeENLayout);   
				
				ed.putString("portrait_pl_layout", sPortraitENLayout);	
				ed.putString("landscape_pl_layout", sLandscapeENLayout); 
				
				ed.putString("portrait_zh_layout", sPortraitENLayout);	
				ed.putString("landscape_zh_layout", sLandscapeENLayout); 	

				// The checkboxes map back to fixed values: 20 for both vibrate durations and 50
				// for the volume, or 0 when off. They are stored as strings to match how onCreate
				// reads them.
				if (blVibrate) { 
					iVibrateDuration = 20;
					i2ndVibrateDuration = 20;
				}				
				else {
					iVibrateDuration = 0;
					i2ndVibrateDuration = 0;
				}
				ed.putString("vibrate_on_key_press_duration", Integer.toString(iVibrateDuration));
				ed.putString("vibrate_on_second_level_duration", Integer.toString(i2ndVibrateDuration));
				
				int iSoundVolume = 0;
				if (blSound) { 
					iSoundVolume = 50;
				}
				else {
					iSoundVolume = 0;
				}
				ed.putString("sound_on_key_press_volume", Integer.toString(iSoundVolume));
				
				// The installed versionCode is stored with the settings; -1 is written if the
				// package cannot be found.
				try {
					final PackageManager packageManager = getPackageManager();
					final PackageInfo packageInfo = packageManager.getPackageInfo(getApplication().getPackageName(), 0);
					ed.putInt("versionCode", packageInfo.versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					ed.putInt("versionCode", -1);
				}

				// If English only
	            if (blEnOnly == true) {
	        		ed.putBoolean("en_enable", true);
	        		ed.putBoolean("th_enable", false);
	        		ed.putBoolean("ja_enable", false);
	        		ed.putBoolean("es_enable", false);
					ed.putBoolean("pl_enable", false); 
					ed.putBoolean("zh_enable", false); 
	            }	
	            else {
					// English and Thai are turned on only when no language flag exists at all, so
					// an existing selection is left alone, even one with every language off.
					if (preferences.contains("en_enable") || preferences.contains("th_enable") || preferences.contains("ja_enable") ||  
                    	preferences.contains("es_enable") ||  preferences.contains("pl_enable") ||  preferences.contains("zh_enable")) {
                        // Languages are already configured.
                    }
                    else {
                        ed.putBoolean("en_enable", true);
                        ed.putBoolean("th_enable", true);
                    }
	            }

				// Every write queued above is stored together here; none of them takes effect
				// before this commit.
				ed.commit();

				MainWizard.this.showShortToast("Configuration has been saved.");
				
			}
			
		});		

		// Opens Settings using the base context captured in onCreate.
		btn = (Button) findViewById(R.id.main_wizard_settings);
			btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(m_Context, Settings.class);
				startActivity(intent);		
				
			}
			
		});		

		// Before leaving, stores the current versionCode and, if no language flag exists yet, the
		// English and Thai defaults, the same as Apply, without touching other settings.
		btn = (Button) findViewById(R.id.main_wizard_license);
			btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainWizard.this.getBaseContext());
				SharedPreferences.Editor ed = preferences.edit(); 				
				try {
					final PackageManager packageManager = getPackageManager();
					final PackageInfo packageInfo = packageManager.getPackageInfo(getApplication().getPackageName(), 0);
					ed.putInt("versionCode", packageInfo.versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					ed.putInt("versionCode", -1);
				}
				
				if (preferences.contains("en_enable") || preferences.contains("th_enable") || preferences.contains("ja_enable") ||  
					preferences.contains("es_enable") ||  preferences.contains("pl_enable") ||  preferences.contains("zh_enable")) {
					// Languages are already configured.
				}
				else {
					ed.putBoolean("en_enable", true);
					ed.putBoolean("th_enable", true);
				}					
				// Inside Main's tabs: the "Buy license" tab. Opened by the keyboard, with no tab parent:
				// the launcher Main, which shows that page when the keyboard is enabled.
				ed.commit();	
				
				// A tab parent must be a TabActivityEx, or the cast throws ClassCastException. Tab
				// index 3 is selected there; with no parent, Main is started instead.
				if (MainWizard.this.getParent() != null)
					((TabActivityEx)MainWizard.this.getParent()).setTab(3);
				else
					startActivity(new Intent(m_Context, Main.class));
				
			}
		});
		
	}
	
	/**
	 * Only defers to the superclass; the activity holds nothing else that needs releasing here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
