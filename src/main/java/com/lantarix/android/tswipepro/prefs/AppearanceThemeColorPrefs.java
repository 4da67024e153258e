/*
 * Builds the theme and color settings screen: it loads the XML layout, adds a theme picker on top
 * and six image pickers (background, overlay and window wallpaper, each for portrait and
 * landscape), and wires two buttons that copy TSwipe.Theme colors into settings. Each picker
 * starts another activity with its own request code. onActivityResult routes the reply by that
 * code, stores the result in the default SharedPreferences through putStringPref, and writes it
 * into the matching screen's summary. The screen fields are filled in onCreate and are read later
 * when results arrive. Tapping an image picker that already shows a value clears it instead of
 * opening a chooser.
 */
package com.lantarix.android.tswipepro.prefs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lantarix.android.tswipepro.R;
import com.lantarix.android.tswipepro.TSwipe;

// Preference - Theme Color
public class AppearanceThemeColorPrefs extends PreferenceActivity {
	/**
	 * Picker screens kept so a later activity result can update the right summary; they are
	 * assigned in onCreate.
	 */
	PreferenceScreen themeList, portraitBackgroundImage, landscapeBackgroundImage, portraitOverlayImage, landscapeOverlayImage, 
	                         portraitWindowWallpaperImage, landscapeWindowWallpaperImage;
	/**
	 * Request codes passed to startActivityForResult; each is distinct and nonzero so
	 * onActivityResult can tell the theme reply from each image reply, and 0 stays free for keys
	 * that map to none.
	 */
	private static final int THEME_LIST = 1;
	private static final int PORTRAIT_BACKGROUND_IMAGE = 2;
	private static final int LANDSCAPE_BACKGROUND_IMAGE = 3;
	private static final int PORTRAIT_OVERLAY_IMAGE = 4;
	private static final int LANDSCAPE_OVERLAY_IMAGE = 5;
	private static final int PORTRAIT_WINDOW_WALLPAPER_IMAGE = 6;
	private static final int LANDSCAPE_WINDOW_WALLPAPER_IMAGE = 7;

	/**
	 * Looks up a string resource through the base context's resources.
	 */
	public String getResourceString(int resId){
		return getBaseContext().getResources().getString(resId);
	}
	
	/**
	 * Maps a preference key to its image request code by exact string match; any other key gives
	 * 0, which setImageResult ignores.
	 */
	private int getKeyRequestCode(String key) {
		return (key.compareTo("portrait_background_image") == 0) ? PORTRAIT_BACKGROUND_IMAGE
			 : (key.compareTo("landscape_background_image") == 0) ? LANDSCAPE_BACKGROUND_IMAGE
			 : (key.compareTo("portrait_overlay_image") == 0) ? PORTRAIT_OVERLAY_IMAGE
			 : (key.compareTo("landscape_overlay_image") == 0) ? LANDSCAPE_OVERLAY_IMAGE
			 : (key.compareTo("portrait_window_wallpaper_image") == 0) ? PORTRAIT_WINDOW_WALLPAPER_IMAGE
			 : (key.compareTo("landscape_window_wallpaper_image") == 0) ? LANDSCAPE_WINDOW_WALLPAPER_IMAGE
			 : 0;
	}
	
	/**
	 * Handles an image chooser reply: the request code picks the preference key and the screen to
	 * update, then the returned URI is turned into a file path, saved and shown as the summary.
	 */
	private void setImageResult(int requestCode, Intent data) {
		PreferenceScreen ps = null;
		String pref_key=null;
		switch(requestCode) {
		case PORTRAIT_BACKGROUND_IMAGE:
			pref_key = "portrait_background_image";
			ps = portraitBackgroundImage;			
			break;
		case LANDSCAPE_BACKGROUND_IMAGE:
			pref_key = "landscape_background_image";
			ps = landscapeBackgroundImage;
			break;			
		case PORTRAIT_OVERLAY_IMAGE:
			pref_key = "portrait_overlay_image";
			ps = portraitOverlayImage;			
			break;
		case LANDSCAPE_OVERLAY_IMAGE:
			pref_key = "landscape_overlay_image";
			ps = landscapeOverlayImage;
			break;
		case PORTRAIT_WINDOW_WALLPAPER_IMAGE:
			pref_key = "portrait_window_wallpaper_image";
			ps = portraitWindowWallpaperImage;
			break;
		case LANDSCAPE_WINDOW_WALLPAPER_IMAGE:
			pref_key = "landscape_window_wallpaper_image";
			ps = landscapeWindowWallpaperImage;
			break;
		default:
		}
		// Unknown codes, including 0, leave both null, so the reply is dropped before its data is
		// read.
		if ((ps == null) || (pref_key == null)) return;
		Uri selectedImageUri = data.getData();
        // getPath returns an empty string when the lookup fails, so an empty path can be stored
        // here.
        String selectedImagePath = getPath(selectedImageUri);
        putStringPref(pref_key, selectedImagePath); //update preference setting
        ps.setSummary(selectedImagePath);					     
	}
	
	/**
	 * Creates a child screen under ps for one image key, seeds its summary from the stored value,
	 * and returns it so the caller can keep it for result handling.
	 */
	private PreferenceScreen createImageScreen(PreferenceScreen ps, final int resTitle, final String key) {
		PreferenceScreen cps = getPreferenceManager().createPreferenceScreen(this);
		cps.setKey(key);
		cps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {				
			public boolean onPreferenceClick(final Preference click) {
				final String key = click.getKey(); 
				final int req_code = getKeyRequestCode(key); 
				final CharSequence summary = click.getSummary();
				// The summary doubles as the state: non-empty means a path is set, so a tap clears
				// both the preference and the summary, while an empty summary opens the picker.
				if (summary.length() > 0) { //have something to clear/del
					putStringPref(key, "");
					click.setSummary("");
				} else {
		            Intent intent = new Intent();
			        intent.setType("image/*");
			        intent.setAction(Intent.ACTION_GET_CONTENT);
 	                // req_code comes from the key, so the reply reaches setImageResult together
 	                // with the matching screen.
 	                startActivityForResult(Intent.createChooser(intent, "Select Picture"), req_code); //result at onActivityResult
				}
				return true;
			}
		});
		cps.setTitle(getResourceString(resTitle));
		// The default "" keeps the starting summary non-null for the length check in the click
		// listener.
		String currentVal = PreferenceManager.getDefaultSharedPreferences(this).getString(key, ""); 
		cps.setSummary(currentVal);
		ps.addPreference(cps);
		return cps;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 // The XML must be loaded before getPreferenceScreen and the findPreference lookups below,
	 // which depend on its keys.
	 addPreferencesFromResource(R.xml.prefs_appearance_theme_color);
	 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	 PreferenceScreen ps = super.getPreferenceScreen();
	 //Theme List
     themeList = getPreferenceManager().createPreferenceScreen(this); 
     themeList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {				
			public boolean onPreferenceClick(Preference click) {
	            Intent intent = new Intent();
		        // Opens the app's ThemeList activity by explicit class name; its reply carries the
		        // chosen component and is handled in onActivityResult.
		        intent.setClassName("com.lantarix.android.tswipepro", "com.lantarix.android.tswipepro.ThemeList");
		        startActivityForResult(intent, THEME_LIST); //result at onActivityResult
				return true;
			}
		});		 
	 themeList.setTitle(R.string.theme_title);
	 // With no theme saved, the summary falls back to the default theme text.
	 String currentTheme = sp.getString("theme", "");
	 if (currentTheme.length() == 0)
		 currentTheme = getResourceString(R.string.theme_summary);
	 themeList.setSummary(currentTheme);
	 ps.addPreference(themeList);
	 themeList.setOrder(-1); //always show on top 
	 //get groups
	 PreferenceCategory appearance_theme_color_custom_color_group = (PreferenceCategory) ps.findPreference("appearance_theme_color_custom_color_group");
	 PreferenceCategory appearance_theme_color_background_group = (PreferenceCategory) ps.findPreference("appearance_theme_color_background_group");
	 PreferenceCategory appearance_theme_color_overlay_group = (PreferenceCategory) ps.findPreference("appearance_theme_color_overlay_group");
	 PreferenceCategory appearance_theme_color_window_group = (PreferenceCategory) ps.findPreference("appearance_theme_color_window_group");
	 PreferenceScreen appearance_theme_color_custom_color_portrait_group = (PreferenceScreen) appearance_theme_color_custom_color_group.findPreference("appearance_theme_color_custom_color_portrait_group");
	 PreferenceScreen appearance_theme_color_background_portrait_group = (PreferenceScreen) appearance_theme_color_background_group.findPreference("appearance_theme_color_background_portrait_group");
	 PreferenceScreen appearance_theme_color_overlay_portrait_group = (PreferenceScreen) appearance_theme_color_overlay_group.findPreference("appearance_theme_color_overlay_portrait_group");
	 PreferenceScreen appearance_theme_color_window_portrait_group = (PreferenceScreen) appearance_theme_color_window_group.findPreference("appearance_theme_color_window_portrait_group");
	 // The portrait button overwrites the portrait color settings with the current theme's values;
	 // the two toasts surround that synchronous write.
	 Preference p = appearance_theme_color_custom_color_portrait_group.findPreference("portrait_set_theme_colors");
	 p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener () {
			public boolean onPreferenceClick(Preference click) {
				ShowLongToast(getResourceString(R.string.setting_theme_colors));				
				setThemeColors("portrait");
				ShowLongToast(getResourceString(R.string.set_theme_colors_completed));
				return true;
			}
		});
	 // Image pickers go into the portrait sub-screen of each category, and the returned screens
	 // are kept in the fields.
	 portraitBackgroundImage = createImageScreen(appearance_theme_color_background_portrait_group, R.string.portrait_background_image_title, "portrait_background_image");
	 portraitOverlayImage = createImageScreen(appearance_theme_color_overlay_portrait_group, R.string.portrait_overlay_image_title, "portrait_overlay_image");
	 portraitWindowWallpaperImage = createImageScreen(appearance_theme_color_window_portrait_group, R.string.portrait_window_wallpaper_image_title, "portrait_window_wallpaper_image");
	 //Landscape part 
	 PreferenceScreen appearance_theme_color_custom_color_landscape_group = (PreferenceScreen) appearance_theme_color_custom_color_group.findPreference("appearance_theme_color_custom_color_landscape_group");
	 PreferenceScreen appearance_theme_color_background_landscape_group = (PreferenceScreen) appearance_theme_color_background_group.findPreference("appearance_theme_color_background_landscape_group");
	 PreferenceScreen appearance_theme_color_overlay_landscape_group = (PreferenceScreen) appearance_theme_color_overlay_group.findPreference("appearance_theme_color_overlay_landscape_group");
	 PreferenceScreen appearance_theme_color_window_landscape_group = (PreferenceScreen) appearance_theme_color_window_group.findPreference("appearance_theme_color_window_landscape_group");
	 // Same as the portrait button, but the written keys start with landscape.
	 p = appearance_theme_color_custom_color_landscape_group.findPreference("landscape_set_theme_colors");
	 p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener () {
			public boolean onPreferenceClick(Preference click) {
				ShowLongToast(getResourceString(R.string.setting_theme_colors));
				setThemeColors("landscape");
				ShowLongToast(getResourceString(R.string.set_theme_colors_completed));				
				return true;
			}
		});
	 landscapeBackgroundImage = createImageScreen(appearance_theme_color_background_landscape_group, R.string.landscape_background_image_title,"landscape_background_image");
	 landscapeOverlayImage = createImageScreen(appearance_theme_color_overlay_landscape_group, R.string.landscape_overlay_image_title, "landscape_overlay_image");
	 landscapeWindowWallpaperImage = createImageScreen(appearance_theme_color_window_landscape_group, R.string.landscape_window_wallpaper_image_title, "landscape_window_wallpaper_image");
	}
	
	private String getPath(Uri uri) {
		String decoded = Uri.decode(uri.toString()); //decode escapes such as %20
		String filestring = "file://";
		int index = decoded.indexOf(filestring);
		if (index == 0) {
			return decoded.substring(filestring.length()); //just cut off it
		}		
		String selectedImagePath = "";
		try { //look up the file path of a content uri
		String[] projection = { MediaStore.Images.Media.DATA };
		// Other URIs are resolved by querying the media store's DATA column; managedQuery leaves
		// the cursor to the activity's lifecycle.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		selectedImagePath = cursor.getString(column_index);
		} catch (Exception e) {
		}
		// Any exception in the query, such as a null cursor, a missing column or no row, is
		// swallowed and yields the empty string.
		return selectedImagePath;
	}
	
	/**
	 * Writes one string into the default shared preferences with a synchronous commit and returns
	 * whether it was saved.
	 */
	private boolean putStringPref(String key, String val) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(key, val);
		return ed.commit();
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed replies change nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == THEME_LIST) {  //select selected theme
				// The theme reply carries a component; only its package name is saved as "theme"
				// and shown.
				ComponentName cname = data.getComponent();
				putStringPref("theme", cname.getPackageName());
				themeList.setSummary(cname.getPackageName());
			}
			else setImageResult(requestCode, data); //select the image file
		}
	}
	
	/**
	 * Copies the current TSwipe.Theme values into 17 settings whose keys start with the
	 * orientation, e.g. "portrait" gives "portrait_bg_color1"; one commit at the end saves them
	 * all together.
	 */
	private void setThemeColors(String orientation) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(orientation+"_bg_color1", TSwipe.Theme.BgColor1);
		ed.putInt(orientation+"_bg_color2", TSwipe.Theme.BgColor2);
		// The background gradient direction is set to the fixed value TOP_BOTTOM rather than read
		// from the theme.
		ed.putString(orientation+"_bg_orientation", "TOP_BOTTOM");
		ed.putInt(orientation+"_lang_text_color1", TSwipe.Theme.LangTextColor1);
		ed.putInt(orientation+"_lang_text_color2", TSwipe.Theme.LangTextColor2);
		ed.putBoolean(orientation+"_lang_shadow", TSwipe.Theme.LangShadow);
		ed.putInt(orientation+"_lang_shadow_color", TSwipe.Theme.LangShadowColor);
		ed.putInt(orientation+"_alt_char_color", TSwipe.Theme.AltCharColor);
		ed.putInt(orientation+"_alt_char_shadow_color", TSwipe.Theme.AltCharShadowColor);
		ed.putInt(orientation+"_base_char_color1", TSwipe.Theme.BaseCharColor1);
		ed.putInt(orientation+"_base_char_color2", TSwipe.Theme.BaseCharColor2);
		ed.putInt(orientation+"_base_char_shadow_color", TSwipe.Theme.BaseCharShadowColor);
		ed.putInt(orientation+"_special_alt_char_color", TSwipe.Theme.SpecialAltCharColor);
		ed.putInt(orientation+"_special_alt_char_shadow_color", TSwipe.Theme.SpecialAltCharShadowColor);
		ed.putInt(orientation+"_special_base_char_color1", TSwipe.Theme.SpecialBaseCharColor1);
		ed.putInt(orientation+"_special_base_char_color2", TSwipe.Theme.SpecialBaseCharColor2);
		ed.putInt(orientation+"_special_base_char_shadow_color", TSwipe.Theme.SpecialBaseCharShadowColor);
		ed.commit();
	}
	/**
	 * Short and long toast helpers, both shown through the base context.
	 */
	public void ShowShortToast(String msg){
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show(); 
	}
	public void ShowLongToast(String msg){
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show(); 
	}
}
