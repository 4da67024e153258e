/*
 * Presents the keyboard's settings screen from an XML preference resource and adds three actions
 * to it: back up, restore and reset the default shared preferences. Each action's preference click
 * opens a confirmation dialog through showDialog, and that dialog's positive button calls
 * backup(), restore() or reset() and reports the boolean result with a long toast. backup() writes
 * changed values as UTF-16 "key=value" lines after a byte-order mark. restore() reads the same
 * file, clears the preferences except "key", and uses the three key lists to store each value as a
 * boolean, int or string. onCreate also fills two informational summaries with version, model, a
 * matching account name and the device ID.
 */
package com.lantarix.android.tswipepro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Settings activity for the Keyboard. Backs up, restores and resets the
 * keyboard preferences.
 */
public class KeyboardPrefs extends PreferenceActivity {

	/**
	 * Dialog ids passed to showDialog by the preference click listeners and matched in
	 * onCreateDialog; they only need to be distinct from each other.
	 */
	private static final int DIALOG_BACKUP = 1;
	private static final int DIALOG_RESTORE = 2;
	private static final int DIALOG_RESET = 3;
	/**
	 * Keys restored as booleans by putPref. putPref searches this list before the int and string
	 * lists, so a key listed here wins over the same key in the others. A key written by backup
	 * but found in none of the three lists is dropped on restore.
	 */
	private String[] mBooleanPrefList = { "always_show_suggestions", "auto_backup_restore", "auto_caps", "auto_caps_on_typing",
			"auto_select_suggestion", "auto_space", "base_char_on", "caps_mode", "continuous_voice_input", "db_internal_storage",
			"debug_on", "delete_by_word", "double_space_on_new_sentence", "double_space_to_period", "draw_button_on_key_press",
			"draw_gradient_background", "emotion_on", "enter_for_newline", "fastword_on", "fix_thai", "font_align",
			"hw_acceleration_on", "hw_left_key_delete_on", "hw_keyboard_show_key_code", "hw_suggestions_on",
			"input_class_null_as_text", "landscape_alt_char_shadow", "landscape_background", "landscape_background_keep_aspect_ratio",
			"landscape_background_resize", "landscape_base_char_shadow", "landscape_custom_color", "landscape_latin_no_alt_char",
			"landscape_floating_window", "landscape_fullscreen", "landscape_lang_shadow", "landscape_overlay",
			"landscape_overlay_keep_aspect_ratio", "landscape_overlay_resize", "landscape_special_alt_char_shadow",
			"landscape_special_base_char_shadow", "landscape_window", "landscape_window_wallpaper",
			"landscape_window_wallpaper_keep_aspect_ratio", "landscape_window_wallpaper_resize", "math_symbol_on", "openwnn_on",
			"portrait_alt_char_shadow", "portrait_background", "portrait_background_keep_aspect_ratio", "portrait_background_resize",
			"portrait_base_char_shadow", "portrait_custom_color", "portrait_latin_no_alt_char", "portrait_floating_window",
			"portrait_fullscreen", "portrait_lang_shadow", "portrait_overlay", "portrait_overlay_keep_aspect_ratio",
			"portrait_overlay_resize", "portrait_special_alt_char_shadow", "portrait_special_base_char_shadow", "portrait_window",
			"portrait_window_wallpaper", "portrait_window_wallpaper_keep_aspect_ratio", "portrait_window_wallpaper_resize",
			"preview_filter", "preview_on_password", "shift_to_caps", "show_next_language", "suggest_words_at_cursor",
			"suggestions_bar_dock_to_window", "suggestions_on", "swipe_base_on_frequency", "swipe_draw_loop", "swipe_landscape_on",
			"swipe_line_gradient", "swipe_load_contacts", "swipe_on", "swipe_portrait_on", "swipe_use_with_password",
			"turn_off_auto_space", "typed_char_on", "use_internal_voice_input", "use_voice_touch_command", "voice_input_on",
			"voice_intelligent_on", "window_grip_left" };
	/**
	 * Keys restored as ints by putPref. These hold colors, which backup writes as signed decimal:
	 * Color.WHITE as -1 and Color.BLACK as -16777216. Integer.parseInt reads both back unchanged.
	 */
	private String[] mIntPrefList = { "fast_message_bg_color", "fast_message_bullet_color", "fast_message_text_color",
			"landscape_bg_color1", "landscape_bg_color2", "landscape_alt_char_color", "landscape_alt_char_shadow_color",
			"landscape_base_char_color1", "landscape_base_char_color2", "landscape_base_char_shadow_color",
			"landscape_lang_shadow_color", "landscape_lang_text_color1", "landscape_lang_text_color2",
			"landscape_special_alt_char_color", "landscape_special_alt_char_shadow_color", "landscape_special_base_char_color1",
			"landscape_special_base_char_color2", "landscape_special_base_char_shadow_color", "landscape_window_bg_color1",
			"landscape_window_bg_color2", "portrait_bg_color1", "portrait_bg_color2", "portrait_alt_char_color",
			"portrait_alt_char_shadow_color", "portrait_base_char_color1", "portrait_base_char_color2",
			"portrait_base_char_shadow_color", "portrait_lang_shadow_color", "portrait_lang_text_color1", "portrait_lang_text_color2",
			"portrait_special_alt_char_color", "portrait_special_alt_char_shadow_color", "portrait_special_base_char_color1",
			"portrait_special_base_char_color2", "portrait_special_base_char_shadow_color", "portrait_window_bg_color1",
			"portrait_window_bg_color2", "preview_filter_color", "preview_text_color", "suggestions_bar_bg_color",
			"suggestions_bar_emotion_color", "suggestions_bar_fast_word_color", "suggestions_bar_math_symbol_color",
			"suggestions_bar_symbol_color", "suggestions_bar_text_color", "suggestions_bar_transform_word_color",
			"suggestions_bar_typing_color", "swipe_preview_word_color", "swipe_char_color", "swipe_line_color1", "swipe_line_color2",
			"typed_char_color", "window_border_color", "window_grip_line_color" };
	/**
	 * Keys restored as strings by putPref, searched last. Several hold numbers such as sizes,
	 * delays and heights but are saved as strings, so moving one to mIntPrefList would change the
	 * type written to the preferences on restore.
	 */
	private String[] mStringPrefList = { "alt_horizontal_align", "app_calculator", "app_calendar", "app_camera", "app_contacts",
			"app_envelope", "app_explorer", "app_gallery", "app_music", "app_video", "base_horizontal_align",
			"fast_message_line_height", "font", "go_themes_key_padding", "hw_keyboard_language_key", "hw_keyboard_layout",
			"hw_keyboard_layout_summary", "hw_keyboard_preview_gravity", "hw_keyboard_preview_key", "hw_keyboard_preview_width",
			"hw_keyboard_symbol_key", "hw_keyboard_typing_method", "hw_sequence_timeout",
			"hw_vibrate_after_sequence_finished_duration", "increase_word_frequency", "ja_ko_zh_alt_font_size",
			"ja_ko_zh_base_font_size", "landscape_background_image", "landscape_bg_orientation", "landscape_en_layout",
			"landscape_es_layout", "landscape_fullscreen_shorten_height", "landscape_height", "landscape_ja_layout", "landscape_nav_layout",
			"landscape_num_layout", "landscape_overlay_image", "landscape_pl_layout", "landscape_shorten_width", "landscape_sym_layout",
			"landscape_th_layout", "landscape_window_bg_orientation", "landscape_window_wallpaper_image", "landscape_zh_layout",
			"latin_alt_font_size", "latin_base_font_size", "left_border_width", "loop_sensitive", "multi_tap_speed", "popup_pad_delay",
			"portrait_background_image", "portrait_bg_orientation", "portrait_en_layout", "portrait_es_layout",
			"portrait_fullscreen_shorten_height", "portrait_height", "portrait_ja_layout", "portrait_nav_layout", "portrait_num_layout",
			"portrait_overlay_image", "portrait_pl_layout", "portrait_shorten_width", "portrait_sym_layout", "portrait_th_layout",
			"portrait_window_bg_orientation", "portrait_window_wallpaper_image", "portrait_zh_layout", "preview_on_key_press_range",
			"proximity_level", "right_border_width", "second_level_delay", "sound_on_key_press_volume", "suggestions_bar_height",
			"swipe_line_length", "swipe_line_opacity", "swipe_line_style", "swipe_line_glow_radius", "swipe_line_glow_opacity",
			"swipe_line_weight", "swipe_prevent_delay", "swipe_preview_range", "swipe_preview_type", "swipe_preview_word_height", "th_alt_font_size",
			"th_base_font_size", "theme", "vibrate_on_key_press_duration", "vibrate_on_second_level_duration", "window_grip_width" };

	/**
	 * Looks up a string resource through the base context; used to build the toast messages after
	 * each dialog action.
	 */
	public String getResourceString(int id) {
		return this.getBaseContext().getResources().getString(id);
	}

	/**
	 * Builds the confirmation dialog for a given id under the activity's managed-dialog mechanism.
	 * Each positive button runs its action synchronously on the UI thread, then shows a completed
	 * or failed toast depending on the returned boolean.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_BACKUP:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.keyboard)
					.setTitle(R.string.backup_settings_question)
					.setPositiveButton(R.string.backup_settings_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// backup() reports true only when the file was fully written, flushed
							// and closed.
							if (backup())
								ShowLongToast(getResourceString(R.string.backup_settings_completed));
							else
								ShowLongToast(getResourceString(R.string.backup_settings_failed));
							// Dismissing rather than removing keeps the managed dialog cached, so
							// the next showDialog with the same id reuses it.
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.backup_settings_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
			break;

		case DIALOG_RESTORE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.keyboard)
					.setTitle(R.string.restore_settings_question)
					.setPositiveButton(R.string.restore_settings_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// A false result covers a missing or unreadable file, a file without
							// the byte-order mark, or a failed final commit.
							if (restore())
								ShowLongToast(getResourceString(R.string.restore_settings_completed));
							else
								ShowLongToast(getResourceString(R.string.restore_settings_failed));
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.restore_settings_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
			break;

		case DIALOG_RESET:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.keyboard)
					.setTitle(R.string.reset_settings_question)
					.setPositiveButton(R.string.reset_settings_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// reset() returns the result of the editor commit that clears
							// everything but "key".
							if (reset())
								ShowLongToast(getResourceString(R.string.reset_settings_completed));
							else
								ShowLongToast(getResourceString(R.string.reset_settings_failed));
							dialog.dismiss();
						}

					}).setNegativeButton(R.string.reset_settings_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
			break;

		// Unknown ids produce no dialog.
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Returns the name of the first account whose type equals "com.google" ignoring case. It
	 * returns an empty string if there is no such account, if the platform is below API level 5,
	 * or if any reflective step throws, and it logs the exception in that last case.
	 * AccountManager and Account are reached by reflection, so nothing here references those
	 * classes at compile time.
	 */
	public String getFirstAccount() {
		String lstrResult = "";

		// AccountManager exists from API level 5; on older versions the result stays empty.
		if (Build.VERSION.SDK_INT >= 5) {
			try {

				Class<?> CAccountManager = Class.forName("android.accounts.AccountManager");
				Method get = CAccountManager.getMethod("get", Context.class);
				Method getAccounts = CAccountManager.getMethod("getAccounts");

				// get is a static method, so the receiver argument passed to invoke is ignored.
				Object oAccountManager = get.invoke(CAccountManager, getBaseContext());

				Object[] oAccounts;
				// getAccounts returns an Account array, handled here as a plain Object[] because
				// the element type is only known reflectively.
				oAccounts = (Object[]) (Object[]) getAccounts.invoke(oAccountManager);

				Class<?> CAccount = Class.forName("android.accounts.Account");
				Field fName = CAccount.getField("name");
				Field fType = CAccount.getField("type");

				// Scanning stops at the first match; accounts are taken in the order getAccounts
				// returns them.
				for (int lintPos = 0; lintPos < oAccounts.length; lintPos++) {
					String lstrName = fName.get(oAccounts[lintPos]).toString();
					String lstrType = fType.get(oAccounts[lintPos]).toString();
					if (lstrType.compareToIgnoreCase("com.google") == 0) {
						lstrResult = lstrName;
						break;
					}
				}
			} catch (Exception e) {
				// Any failure, including a missing class or field, leaves the result as an empty
				// string.
				Log.e("TSwipe", e.toString());
			}
		}

		return lstrResult;
	}

	/**
	 * Loads the preference screen, fills the two info summaries, and hooks the three action
	 * preferences to their dialogs. Each findPreference result is used without a null check, so
	 * the keys looked up here must exist in R.xml.prefs.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		super.addPreferencesFromResource(R.xml.prefs);

		PackageManager pm = super.getApplication().getPackageManager();
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Stays empty if the package lookup fails, so the summary then only gains a trailing
		// space.
		String lstrAppInfo = "";
		try {
			PackageInfo info = pm.getPackageInfo(getApplication().getPackageName(), 0);
			// For example, version name 2.0 and code 15 give "2.0 (release 15)", then a newline
			// and "Model: " followed by the device model.
			lstrAppInfo = info.versionName + " (release " + info.versionCode + ")" + "\nModel: " + Build.MODEL;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("TSwipe", "Package name not found!");
		}

		Preference preference = super.findPreference("tswipe_info");
		// Appends to the summary defined in the XML instead of replacing it.
		preference.setSummary(preference.getSummary() + " " + lstrAppInfo);

		// Adds an "Email: " line only when an account name was found; a "Device ID:" line follows
		// in every case.
		String lstrActivate = getFirstAccount();
		if (lstrActivate.length() > 0)
			lstrActivate = "Email: " + lstrActivate + "\n";
		else
			lstrActivate = "";
		// getDeviceId can return null, and that case is shown as "Not found".
		String lstrIMEI = mTelephonyManager.getDeviceId();
		if (lstrIMEI != null)
			lstrActivate = lstrActivate + "Device ID: " + lstrIMEI;
		else
			lstrActivate = lstrActivate + "Device ID: Not found";
		preference = super.findPreference("activate_info");
		// Replaces this summary entirely, unlike tswipe_info above.
		preference.setSummary(lstrActivate);

		preference = super.findPreference("backup_settings");
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returning true marks the click as handled.
				showDialog(DIALOG_BACKUP);
				return true;
			};
		});

		preference = super.findPreference("restore_settings");
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_RESTORE);

				return true;
			};
		});

		preference = super.findPreference("reset_settings");
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_RESET);
				return true;
			};
		});
	}

	/**
	 * Writes one "key=true" or "key=false" line only when the stored value differs from b_default,
	 * so the backup holds only changed settings. If the key holds a non-boolean, getBoolean throws
	 * ClassCastException; this is logged with the key and the key is skipped. An IOException from
	 * the write is caught without logging.
	 */
	private void writeBooleanPref(SharedPreferences sp, DataOutputStream dos, String pref, boolean b_default) {
	    try {
		    boolean value = sp.getBoolean(pref, b_default);
		    if (value != b_default)
				dos.writeChars(pref + "=" + Boolean.toString(value) + "\n");
	    } catch (IOException e) {
	    	
	    } catch (Exception e) {
			Log.e("TSwipe", "Exception on key " + pref + ": " + e.toString());
	    }	    
	}

	/**
	 * Follows the same rule for ints. If portrait_bg_color1, whose default is white, is set to
	 * black, the line "portrait_bg_color1=-16777216" is written. writeChars emits two bytes per
	 * character, which matches readChar in readLine.
	 */
	private void writeIntPref(SharedPreferences sp, DataOutputStream dos, String pref, int def) {
	    try {
		    int value = sp.getInt(pref, def);
		    if (value != def)
		    	dos.writeChars(pref + "=" + Integer.toString(value) + "\n");
	    } catch (IOException e) {
	    	
	    } catch (Exception e) {
			Log.e("TSwipe", "Exception on key " + pref + ": " + e.toString());
	    }	    
	}

	/**
	 * Compares ignoring case, so a value that differs from def only in letter case, such as
	 * "center" against "CENTER", counts as unchanged and is not written. The value is written
	 * verbatim: a newline inside it would split the line on restore, and leading or trailing
	 * spaces are removed by the trim in readLine.
	 */
	private void writeStringPref(SharedPreferences sp, DataOutputStream dos, String pref, String def) {
	    try {
		    String v = sp.getString(pref, def);
		    if (!v.equalsIgnoreCase(def))
		    	dos.writeChars(pref + "=" + v + "\n");
	    } catch (IOException e) {
	    	
	    } catch (Exception e) {
			Log.e("TSwipe", "Exception on key " + pref + ": " + e.toString());
	    }	    
	}

	/**
	 * Writes every known setting that differs from its default to tswipe_settings.txt in the
	 * lantarix folder of external storage, replacing any earlier file. The folder is not
	 * created here. If it is absent, opening fails and false is returned. True is returned only
	 * once the stream is flushed and closed.
	 */
	private boolean backup() {
		// Remains false unless every step up to the final close succeeds; all exceptions are
		// absorbed and yield false.
		boolean retVal = false;
		// restore() builds the identical path, so the two must change together.
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		String filename = sdcard + "/lantarix/tswipe_settings.txt";

		try {
			// Passing false truncates an existing file instead of appending to it.
			FileOutputStream fos = new FileOutputStream(filename, false);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			DataOutputStream dos = new DataOutputStream(bos);

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// Writes 0xFEFF as two big-endian bytes. restore() reads the first char and refuses
			// the file unless it is this mark.
			dos.writeChar(0xFEFF);

			// font / look
			writeStringPref(sp, dos, "font", "system");

			// Font sizes and most numeric settings are strings, so they are compared as text:
			// "60.0" differs from the default "60" and would be written.
			writeStringPref(sp, dos, "latin_base_font_size", "60");
			writeStringPref(sp, dos, "latin_alt_font_size", "40");
			writeStringPref(sp, dos, "th_base_font_size", "65");
			writeStringPref(sp, dos, "th_alt_font_size", "40");
			writeStringPref(sp, dos, "ja_ko_zh_base_font_size", "60");
			writeStringPref(sp, dos, "ja_ko_zh_alt_font_size", "40");

			writeStringPref(sp, dos, "base_horizontal_align", "CENTER");
			writeStringPref(sp, dos, "alt_horizontal_align", "CENTER");
			writeBooleanPref(sp, dos, "font_align", true);

			writeStringPref(sp, dos, "theme", "darkplate");
			writeStringPref(sp, dos, "go_themes_key_padding", "0.5");

			writeBooleanPref(sp, dos, "typed_char_on", true);
			// Color.rgb gives an opaque ARGB int, so the comparison covers the full 32-bit value
			// including alpha.
			writeIntPref(sp, dos, "typed_char_color", Color.rgb(100, 190, 15));
			writeBooleanPref(sp, dos, "draw_gradient_background", true);
			writeBooleanPref(sp, dos, "draw_button_on_key_press", true);

			writeBooleanPref(sp, dos, "preview_filter", false);
			writeIntPref(sp, dos, "preview_filter_color", Color.rgb(149, 207, 255));
			writeIntPref(sp, dos, "preview_text_color", Color.BLACK);

			// portrait page
			writeStringPref(sp, dos, "portrait_en_layout", "");
			// Layout keys default to an empty string here, so any chosen layout is written.
			writeStringPref(sp, dos, "portrait_th_layout", "");
			writeStringPref(sp, dos, "portrait_ja_layout", "");
			writeStringPref(sp, dos, "portrait_es_layout", "");
			writeStringPref(sp, dos, "portrait_pl_layout", "");
			writeStringPref(sp, dos, "portrait_zh_layout", "");
			writeStringPref(sp, dos, "portrait_sym_layout", "");
			writeStringPref(sp, dos, "portrait_num_layout", "");
			writeStringPref(sp, dos, "portrait_nav_layout", "");

			writeBooleanPref(sp, dos, "portrait_latin_no_alt_char", false);

			writeStringPref(sp, dos, "portrait_height", "45");
			writeStringPref(sp, dos, "portrait_shorten_width", "0");

			writeBooleanPref(sp, dos, "portrait_fullscreen", false);
			writeStringPref(sp, dos, "portrait_fullscreen_shorten_height", "0");

			writeBooleanPref(sp, dos, "portrait_custom_color", false);
			// The default passed here decides whether a setting is written. A setting equal to it
			// is left out and stays cleared after restore(), so after a round trip it is absent
			// from the preferences.
			writeIntPref(sp, dos, "portrait_bg_color1", Color.WHITE);
			writeIntPref(sp, dos, "portrait_bg_color2", Color.WHITE);
			writeStringPref(sp, dos, "portrait_bg_orientation", "");
			writeIntPref(sp, dos, "portrait_lang_text_color1", Color.rgb(140, 220, 255));
			writeIntPref(sp, dos, "portrait_lang_text_color2", Color.BLACK);
			writeBooleanPref(sp, dos, "portrait_lang_shadow", true);
			writeIntPref(sp, dos, "portrait_lang_shadow_color", Color.rgb(0, 190, 255));
			writeIntPref(sp, dos, "portrait_alt_char_color", Color.BLACK);
			writeBooleanPref(sp, dos, "portrait_alt_char_shadow", false);
			writeIntPref(sp, dos, "portrait_alt_char_shadow_color", Color.BLACK);

			writeIntPref(sp, dos, "portrait_base_char_color1", Color.BLACK);
			writeIntPref(sp, dos, "portrait_base_char_color2", Color.WHITE);
			writeBooleanPref(sp, dos, "portrait_base_char_shadow", false);
			writeIntPref(sp, dos, "portrait_base_char_shadow_color", Color.BLACK);
			writeIntPref(sp, dos, "portrait_special_alt_char_color", Color.BLACK);
			writeBooleanPref(sp, dos, "portrait_special_alt_char_shadow", false);
			writeIntPref(sp, dos, "portrait_special_alt_char_shadow_color", Color.BLACK);

			writeIntPref(sp, dos, "portrait_special_base_char_color1", Color.WHITE);
			writeIntPref(sp, dos, "portrait_special_base_char_color2", Color.BLACK);
			writeBooleanPref(sp, dos, "portrait_special_base_char_shadow", false);
			writeIntPref(sp, dos, "portrait_special_base_char_shadow_color", Color.BLACK);

			writeBooleanPref(sp, dos, "portrait_background", false);
			writeBooleanPref(sp, dos, "portrait_background_resize", true);
			writeBooleanPref(sp, dos, "portrait_background_keep_aspect_ratio", true);
			writeStringPref(sp, dos, "portrait_background_image", "");

			writeBooleanPref(sp, dos, "portrait_overlay", false);

			writeBooleanPref(sp, dos, "portrait_overlay_resize", true);
			writeBooleanPref(sp, dos, "portrait_overlay_keep_aspect_ratio", true);
			writeStringPref(sp, dos, "portrait_overlay_image", "");

			writeIntPref(sp, dos, "portrait_window_bg_color1", Color.WHITE);
			writeIntPref(sp, dos, "portrait_window_bg_color2", Color.WHITE);
			writeStringPref(sp, dos, "portrait_window_bg_orientation", "");

			writeBooleanPref(sp, dos, "portrait_window_wallpaper", false);
			writeBooleanPref(sp, dos, "portrait_window_wallpaper_resize", true);
			writeBooleanPref(sp, dos, "portrait_window_wallpaper_keep_aspect_ratio", true);
			writeStringPref(sp, dos, "portrait_window_wallpaper_image", "");

			writeBooleanPref(sp, dos, "portrait_window", false);
			writeBooleanPref(sp, dos, "portrait_floating_window", true);

			// landscape pages
			writeStringPref(sp, dos, "landscape_en_layout", "");
			writeStringPref(sp, dos, "landscape_th_layout", "");
			writeStringPref(sp, dos, "landscape_ja_layout", "");
			writeStringPref(sp, dos, "landscape_es_layout", "");
			writeStringPref(sp, dos, "landscape_pl_layout", "");
			writeStringPref(sp, dos, "landscape_zh_layout", "");
			writeStringPref(sp, dos, "landscape_sym_layout", "");
			writeStringPref(sp, dos, "landscape_num_layout", "");
			writeStringPref(sp, dos, "landscape_nav_layout", "");

			writeBooleanPref(sp, dos, "landscape_latin_no_alt_char", false);

			// Some landscape defaults differ from the portrait ones, such as height "65" against
			// "45" and fullscreen true against false. A value equal to the portrait default can
			// therefore still be written here.
			writeStringPref(sp, dos, "landscape_height", "65");
			writeStringPref(sp, dos, "landscape_shorten_width", "0");

			writeBooleanPref(sp, dos, "landscape_fullscreen", true);
			writeStringPref(sp, dos, "landscape_fullscreen_shorten_height", "0");

			writeBooleanPref(sp, dos, "landscape_custom_color", false);
			writeIntPref(sp, dos, "landscape_bg_color1", Color.WHITE);
			writeIntPref(sp, dos, "landscape_bg_color2", Color.WHITE);
			writeStringPref(sp, dos, "landscape_bg_orientation", "");
			writeIntPref(sp, dos, "landscape_lang_text_color1", Color.rgb(140, 220, 255));
			writeIntPref(sp, dos, "landscape_lang_text_color2", Color.BLACK);
			writeBooleanPref(sp, dos, "landscape_lang_shadow", true);
			writeIntPref(sp, dos, "landscape_lang_shadow_color", Color.rgb(0, 190, 255));

			writeIntPref(sp, dos, "landscape_alt_char_color", Color.BLACK);
			writeBooleanPref(sp, dos, "landscape_alt_char_shadow", false);
			writeIntPref(sp, dos, "landscape_alt_char_shadow_color", Color.BLACK);
			writeIntPref(sp, dos, "landscape_base_char_color1", Color.BLACK);
			writeIntPref(sp, dos, "landscape_base_char_color2", Color.WHITE);
			writeBooleanPref(sp, dos, "landscape_base_char_shadow", false);
			writeIntPref(sp, dos, "landscape_base_char_shadow_color", Color.BLACK);
			writeIntPref(sp, dos, "landscape_special_alt_char_color", Color.BLACK);
			writeBooleanPref(sp, dos, "landscape_special_alt_char_shadow", false);
			writeIntPref(sp, dos, "landscape_special_alt_char_shadow_color", Color.BLACK);
			writeIntPref(sp, dos, "landscape_special_base_char_color1", Color.WHITE);
			writeIntPref(sp, dos, "landscape_special_base_char_color2", Color.BLACK);
			writeBooleanPref(sp, dos, "landscape_special_base_char_shadow", false);
			writeIntPref(sp, dos, "landscape_special_base_char_shadow_color", Color.BLACK);

			writeBooleanPref(sp, dos, "landscape_background", false);
			writeBooleanPref(sp, dos, "landscape_background_resize", true);
			writeBooleanPref(sp, dos, "landscape_background_keep_aspect_ratio", true);
			writeStringPref(sp, dos, "landscape_background_image", "");

			writeBooleanPref(sp, dos, "landscape_overlay", false);

			writeBooleanPref(sp, dos, "landscape_overlay_resize", true);
			writeBooleanPref(sp, dos, "landscape_overlay_keep_aspect_ratio", true);
			writeStringPref(sp, dos, "landscape_overlay_image", "");

			writeIntPref(sp, dos, "landscape_window_bg_color1", Color.WHITE);
			writeIntPref(sp, dos, "landscape_window_bg_color2", Color.WHITE);
			writeStringPref(sp, dos, "landscape_window_bg_orientation", "");

			writeBooleanPref(sp, dos, "landscape_window_wallpaper", false);
			writeBooleanPref(sp, dos, "landscape_window_wallpaper_resize", true);
			writeBooleanPref(sp, dos, "landscape_window_wallpaper_keep_aspect_ratio", true);
			writeStringPref(sp, dos, "landscape_window_wallpaper_image", "");

			writeBooleanPref(sp, dos, "landscape_window", false);
			writeBooleanPref(sp, dos, "landscape_floating_window", true);

			// suggestion bar
			writeStringPref(sp, dos, "suggestions_bar_height", "6.5");
			writeBooleanPref(sp, dos, "suggestions_bar_dock_to_window", true);
			writeIntPref(sp, dos, "suggestions_bar_bg_color", Color.BLACK);
			writeIntPref(sp, dos, "suggestions_bar_typing_color", Color.rgb(255, 170, 0));
			writeIntPref(sp, dos, "suggestions_bar_text_color", Color.WHITE);
			writeIntPref(sp, dos, "suggestions_bar_fast_word_color", Color.rgb(0, 200, 255));
			writeIntPref(sp, dos, "suggestions_bar_transform_word_color", Color.rgb(147, 213, 0));
			writeIntPref(sp, dos, "suggestions_bar_emotion_color", Color.rgb(255, 220, 0));
			writeIntPref(sp, dos, "suggestions_bar_symbol_color", Color.rgb(255, 220, 0));
			writeIntPref(sp, dos, "suggestions_bar_math_symbol_color", Color.rgb(255, 220, 0));

			writeStringPref(sp, dos, "fast_message_line_height", "6");
			writeIntPref(sp, dos, "fast_message_bg_color", Color.BLACK);
			writeIntPref(sp, dos, "fast_message_bullet_color", Color.rgb(255, 170, 0));
			writeIntPref(sp, dos, "fast_message_text_color", Color.WHITE);

			writeIntPref(sp, dos, "window_border_color", Color.BLACK);
			writeBooleanPref(sp, dos, "window_grip_left", false);
			writeIntPref(sp, dos, "window_grip_line_color", Color.rgb(100, 100, 100));
			writeStringPref(sp, dos, "window_grip_width", "6");

			// behaviour
			writeStringPref(sp, dos, "multi_tap_speed", "0");
			writeStringPref(sp, dos, "preview_on_key_press_range", "4");
			writeBooleanPref(sp, dos, "preview_on_password", true);
			writeStringPref(sp, dos, "second_level_delay", "500");
			writeStringPref(sp, dos, "popup_pad_delay", "700");
			writeStringPref(sp, dos, "vibrate_on_key_press_duration", "0");
			writeStringPref(sp, dos, "vibrate_on_second_level_duration", "0");
			writeStringPref(sp, dos, "sound_on_key_press_volume", "0");

			writeBooleanPref(sp, dos, "enter_for_newline", false);
			writeBooleanPref(sp, dos, "delete_by_word", false);

			writeBooleanPref(sp, dos, "caps_mode", false);
			writeBooleanPref(sp, dos, "shift_to_caps", true);
			writeBooleanPref(sp, dos, "auto_caps", true);
			writeBooleanPref(sp, dos, "auto_caps_on_typing", false);

			writeBooleanPref(sp, dos, "auto_space", true);
			writeBooleanPref(sp, dos, "turn_off_auto_space", true);
			writeBooleanPref(sp, dos, "double_space_on_new_sentence", false);
			writeBooleanPref(sp, dos, "double_space_to_period", true);

			writeBooleanPref(sp, dos, "base_char_on", false);
			writeBooleanPref(sp, dos, "suggestions_on", true);
			writeBooleanPref(sp, dos, "suggest_words_at_cursor", false);
			writeBooleanPref(sp, dos, "auto_select_suggestion", false);
			writeBooleanPref(sp, dos, "always_show_suggestions", true);
			writeStringPref(sp, dos, "increase_word_frequency", "1000");
			writeBooleanPref(sp, dos, "openwnn_on", true);
			writeBooleanPref(sp, dos, "show_next_language", false);
			writeBooleanPref(sp, dos, "fastword_on", true);
			writeBooleanPref(sp, dos, "emotion_on", true);
			writeBooleanPref(sp, dos, "math_symbol_on", false);

			writeBooleanPref(sp, dos, "swipe_on", true);
			writeBooleanPref(sp, dos, "swipe_portrait_on", true);
			writeBooleanPref(sp, dos, "swipe_landscape_on", true);
			writeBooleanPref(sp, dos, "swipe_base_on_frequency", true);
			writeBooleanPref(sp, dos, "swipe_use_with_password", false);
			writeBooleanPref(sp, dos, "swipe_load_contacts", false);
			writeStringPref(sp, dos, "swipe_preview_type", "none");
			writeStringPref(sp, dos, "swipe_preview_range", "0");
			writeStringPref(sp, dos, "swipe_preview_word_height", "6");
			writeIntPref(sp, dos, "swipe_preview_word_color", Color.WHITE);
			writeIntPref(sp, dos, "swipe_char_color", Color.RED);
			// Color.argb(255, 255, 140, 0) yields the same int as Color.rgb(255, 140, 0), since
			// both set alpha to 255.
			writeIntPref(sp, dos, "swipe_line_color1", Color.argb(255, 255, 140, 0));
			writeIntPref(sp, dos, "swipe_line_color2", Color.RED);
			writeStringPref(sp, dos, "swipe_line_opacity", "255");
			writeStringPref(sp, dos, "swipe_line_style", "smooth");
			writeStringPref(sp, dos, "swipe_line_glow_radius", "0.5");
			writeStringPref(sp, dos, "swipe_line_glow_opacity", "255");
			writeStringPref(sp, dos, "swipe_line_weight", "0.7");

			writeStringPref(sp, dos, "swipe_line_length", "2");
			writeStringPref(sp, dos, "swipe_prevent_delay", "200");
			writeBooleanPref(sp, dos, "swipe_draw_loop", true);
			writeStringPref(sp, dos, "loop_sensitive", "14");
			writeStringPref(sp, dos, "proximity_level", "3");

			// voice input
			writeBooleanPref(sp, dos, "voice_input_on", true);
			writeBooleanPref(sp, dos, "use_internal_voice_input", true);
			writeBooleanPref(sp, dos, "continuous_voice_input", true);
			writeBooleanPref(sp, dos, "voice_intelligent_on", true);
			writeBooleanPref(sp, dos, "use_voice_touch_command", false);

			// rule for hw keyboard
			writeStringPref(sp, dos, "hw_keyboard_layout", "");
			// Hardware keyboard settings are written only as strings and booleans; none of them go
			// through writeIntPref.
			writeStringPref(sp, dos, "hw_keyboard_typing_method", "0");
			writeStringPref(sp, dos, "hw_sequence_timeout", "1000");
			writeStringPref(sp, dos, "hw_vibrate_after_sequence_finished_duration", "30");
			writeStringPref(sp, dos, "hw_keyboard_language_key", "0");
			writeStringPref(sp, dos, "hw_keyboard_preview_key", "0");
			writeStringPref(sp, dos, "hw_keyboard_symbol_key", "0");
			writeStringPref(sp, dos, "hw_keyboard_preview_width", "0.5");
			writeStringPref(sp, dos, "hw_keyboard_preview_gravity", "8");
			writeBooleanPref(sp, dos, "hw_suggestions_on", true);
			writeBooleanPref(sp, dos, "hw_left_key_delete_on", false);
			writeBooleanPref(sp, dos, "hw_keyboard_show_key_code", false);

			// application shortcut
			writeStringPref(sp, dos, "app_calculator", "");
			writeStringPref(sp, dos, "app_calendar", "");
			writeStringPref(sp, dos, "app_camera", "");
			writeStringPref(sp, dos, "app_contacts", "");
			writeStringPref(sp, dos, "app_envelope", "");
			writeStringPref(sp, dos, "app_explorer", "");
			writeStringPref(sp, dos, "app_gallery", "");
			writeStringPref(sp, dos, "app_music", "");
			writeStringPref(sp, dos, "app_video", "");

			writeStringPref(sp, dos, "left_border_width", "0");
			writeStringPref(sp, dos, "right_border_width", "0");

			writeBooleanPref(sp, dos, "input_class_null_as_text", false);

			// information //
			writeBooleanPref(sp, dos, "debug_on", false);
			writeBooleanPref(sp, dos, "hw_acceleration_on", false);
			writeBooleanPref(sp, dos, "fix_thai", false);
			writeBooleanPref(sp, dos, "db_internal_storage", false);
			writeBooleanPref(sp, dos, "auto_backup_restore", false);

			// close runs even if flush throws, so the stream is closed before the exception
			// reaches the outer catch, and retVal then stays false.
			try {
				dos.flush();
			} finally {
				dos.close();
			}
			// Reached only after both flush and close return normally.
			retVal = true;
		} catch (IOException e) {

		} catch (Exception e) {
		}
		// Callers see only this boolean; the exception itself is not kept.
		return retVal;
	}
	
	/**
	 * Stores one restored value with the type chosen by the list that contains key, checking
	 * booleans, then ints, then strings. Boolean.parseBoolean yields true only for "true" in any
	 * letter case, so any other text becomes false. A non-numeric int value makes parseInt throw;
	 * the exception is swallowed and that key is not stored. Keys found in no list are ignored.
	 */
	private void putPref(SharedPreferences.Editor ed, String key, String value) {
		try {   
			int i;
			for (i=0;i<mBooleanPrefList.length;i++) {
				if (mBooleanPrefList[i].compareTo(key)==0) {
			        boolean b_value = Boolean.parseBoolean(value);
			        ed.putBoolean(key, b_value);
	            	return;
				}
			}
			for (i=0;i<mIntPrefList.length;i++) {
				if (mIntPrefList[i].compareTo(key)==0) {
			        int int_value = Integer.parseInt(value);
			        ed.putInt(key, int_value);
	            	return;
				}		
			}
			for (i=0;i<mStringPrefList.length;i++) {
				if (mStringPrefList[i].compareTo(key)==0) {
			        ed.putString(key, value);
	            	return;
				}		
			}		
		} catch (Exception e) {
		}
		return;
	}

	/**
	 * Reads two-byte chars up to a newline and returns the text trimmed. End of file ends the line
	 * early, so the last line needs no trailing newline. A read that starts at end of file returns
	 * an empty string, which restore() treats as the end of the data.
	 */
	private final String readLine(DataInputStream dis) {
		String s = "";
		try {
			char c;
			// The newline itself is consumed and is not added to the result.
			while ((c = dis.readChar()) != '\n') {
				s = s + c;
			}
		} catch (EOFException e) {

		} catch (IOException e) {
		}
		// trim also removes a carriage return, so "swipe_on=false" followed by a carriage return
		// and newline yields "swipe_on=false".
		return s.trim();
	}

	/**
	 * Replaces the preferences with those in the backup file, keeping "key". Returns the result of
	 * the final commit, or false if the file can't be opened or lacks the byte-order mark.
	 */
	private boolean restore() {
		boolean retVal = false;
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		String filename = sdcard + "/lantarix/tswipe_settings.txt";

		try {
			FileInputStream fos = new FileInputStream(filename);
			BufferedInputStream bos = new BufferedInputStream(fos);
			DataInputStream dis = new DataInputStream(bos);
			// counter counts the accepted lines, which decides when a batch commit happens.
			int index, counter = 0;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = sp.edit();

			// put back key
			String value = sp.getString("key", "");
			// Clearing is only staged in the editor, so nothing is removed until a commit. A
			// staged clear is applied before the puts of the same commit, which lets "key" survive
			// with the value read just above.
			ed.clear();
			ed.putString("key", value);

			char prefix;
			try {
				// A file shorter than two bytes throws EOFException here. The stream is closed and
				// the exception goes to the outer catch, so nothing staged is committed.
				prefix = dis.readChar();
			} catch (IOException e) {
				dis.close();
				throw e;
			}
			// Without the mark no lines are read. Because of the short-circuit below, the editor
			// is then never committed and the preferences stay untouched.
			if (prefix == 0xFEFF) {
				String s = readLine(dis);
				// Reading stops at the first empty line or at end of file. readLine never returns
				// null, so the length test is what ends the loop.
				while (s != null && s.length() > 0) {
					index = s.indexOf('=');
					// Lines without '=' are skipped and are not counted.
					if (index >= 0) {
						// Splitting at the first '=' lets a value contain '=' itself:
						// "app_music=a=b" gives key "app_music" and value "a=b".
						String key = s.substring(0, index);
						value = s.substring(index + 1);

						putPref(ed, key, value);
						// Intermediate commits happen when counter is 20, 40 and so on, after the
						// 21st, 41st and later accepted lines. The first of these commits also
						// applies the clear, so if reading fails later, the preferences already
						// hold only part of the backup.
						if (counter > 0 && counter % 20 == 0)
							ed.commit();

						counter++;
					}
					s = readLine(dis);
				}
			}
			dis.close();
			// ed.commit() is evaluated only when the mark matched. It writes the remaining values,
			// or all of them when fewer than 21 lines were accepted.
			retVal = prefix == 0xFEFF && ed.commit();
		} catch (IOException e) {
			// Open and read errors are logged, and retVal stays false.
			Log.e("TSwipe", e.toString());
		}
		return retVal;
	}

	/**
	 * Clears every default shared preference except "key", which is read first and written back,
	 * and returns the commit result. If "key" was absent, it is stored afterwards as an empty
	 * string.
	 */
	private boolean reset() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();

		// put back key
		String value = sp.getString("key", "");
		ed.clear();
		ed.putString("key", value);
		return ed.commit();
	}

	/**
	 * Shows a toast on the base context with the short duration; the dialogs use ShowLongToast
	 * instead.
	 */
	public void ShowShortToast(String str) {
		Toast.makeText(this.getBaseContext(), str, Toast.LENGTH_SHORT).show();
	}

	public void ShowLongToast(String str) {
		Toast.makeText(this.getBaseContext(), str, Toast.LENGTH_LONG).show();
	}
}
