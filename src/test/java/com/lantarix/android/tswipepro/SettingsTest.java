/*
 * Tests the settings UI under Robolectric: the tabbed Settings host, the tree of preference
 * screens, the value, colour and key picker dialogs, backup, restore and reset of the shared
 * preferences, and the About screen. The static helpers at the end act as the user would. They
 * find a row by its preference key, click it, fill dialog fields and press buttons. After each
 * step they idle the main looper, so handlers posted by the click run before the assertions read
 * the stored preferences. walk builds every screen a row's intent names, recursing into each one.
 */
package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantarix.android.tswipepro.prefs.AboutPrefs;
import com.lantarix.android.tswipepro.prefs.HwKeyboardPrefs;
import com.lantarix.android.tswipepro.prefs.LanguagesGrammarPrefs;
import com.lantarix.android.tswipepro.prefs.SwipePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** Landscape, where the six tabs fit the strip's width. */
	@Test
	@Config(qualifiers = "land")
	public void settingsOpensOnKeyboardAndEachTabOpensItsPage() {
		Host.prepare();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		TabView tabs = (TabView) settings.findViewById(R.id.tab);
		assertEquals(6, tabs.getItemCount());
		assertEquals(KeyboardPrefs.class, Host.page(settings).getClass());

		Host.draw(tabs);
		// Each tab is 12 mm wide: densityDpi/25.4 gives pixels per millimetre, truncated to int
		// before the multiplication by 12. At 160 dpi that is 6 px/mm and 72 px per tab, so tab
		// i+1 is tapped at its centre, 72*(i+1)+36.
		int itemWidth = (int) (settings.getResources().getDisplayMetrics().densityDpi / 25.4f) * 12;
		Class<?>[] pages = { EmotionEditor.class, MathSymbolEditor.class, FastWordEditor.class, FastMessageEditor.class,
				DatabaseEditor.class };
		for (int i = 0; i < pages.length; i++) {
			Host.tap(tabs, itemWidth * (i + 1) + itemWidth / 2, tabs.getHeight() / 2);
			// Tab 0 is the keyboard page already shown; tabs 1 to 5 are tapped in turn, and the
			// current local activity id is that tab's title.
			assertEquals(tabs.getItemTitle(i + 1), settings.getLocalActivityManager().getCurrentId());
			assertEquals(pages[i], Host.page(settings).getClass());
		}
	}

	@Test
	public void everyScreenOpensFromItsRowAndSavesAChange() throws Exception {
		Map<String, PreferenceActivity> screens = new TreeMap<String, PreferenceActivity>();
		walk(Robolectric.buildActivity(KeyboardPrefs.class).setup().get(), screens);
		// Screens are stored by simple class name, so a screen reached from two rows counts once,
		// and KeyboardPrefs itself is counted only if some row leads back to it.
		assertEquals(25, screens.size());

		click(screens.get("SwipePrefs"), "swipe_on");
		// Reading with the fallback true means the assertion passes only if the tap actually wrote
		// false.
		assertFalse(Host.prefs().getBoolean("swipe_on", true));
	}

	@Test
	public void valuePickerTakesAValueAndSavesIt() {
		AlertDialog d = open(Robolectric.buildActivity(SwipePrefs.class).setup().get(), "swipe_line_opacity");
		assertEquals("Min: 0\nMax: 255\nDefault: 255", ((TextView) d.findViewById(R.id.desc)).getText().toString());
		type(d, R.id.valueEdit, "128");
		ok(d);
		// Numeric settings are stored as strings, not ints.
		assertEquals("128", Host.prefs().getString("swipe_line_opacity", null));
	}

	/** Typed values are clamped to the range, text that is no number is ignored, and the off box wins. */
	@Test
	public void valuePickerClampsIgnoresWhatIsNoNumberAndTurnsOff() {
		SwipePrefs swipe = Robolectric.buildActivity(SwipePrefs.class).setup().get();
		AlertDialog d = open(swipe, "swipe_prevent_delay");
		CheckBox off = (CheckBox) d.findViewById(R.id.turn_off);
		off.setChecked(true);
		// Typing a number unticks the off box, and 5000 is beyond the range, so the seek bar stops
		// at its end, 100.
		type(d, R.id.valueEdit, "5000");
		assertFalse(off.isChecked());
		assertEquals(100, ((SeekBar) d.findViewById(R.id.value)).getProgress());
		// The empty text is ignored, so OK saves the clamped value already taken from 5000, stored
		// as "1000".
		type(d, R.id.valueEdit, "");
		ok(d);
		assertEquals("1000", Host.prefs().getString("swipe_prevent_delay", null));

		d = open(swipe, "swipe_line_weight");
		// 0.1 is below the minimum and is raised to it; decimal settings are stored with two
		// places, "0.40".
		type(d, R.id.valueEdit, "0.1");
		ok(d);
		assertEquals("0.40", Host.prefs().getString("swipe_line_weight", null));

		d = open(swipe, "swipe_preview_range");
		assertTrue(((TextView) d.findViewById(R.id.desc)).getText().toString().endsWith("Default: Off"));
		// The off box is ticked after the 3 is typed, and it wins: off is stored as "0.00".
		type(d, R.id.valueEdit, "3");
		((CheckBox) d.findViewById(R.id.turn_off)).setChecked(true);
		ok(d);
		assertEquals("0.00", Host.prefs().getString("swipe_preview_range", null));
	}

	@Test
	public void colorPickerTakesAValueAndSavesIt() {
		AlertDialog d = open(Robolectric.buildActivity(SwipePrefs.class).setup().get(), "swipe_char_color");
		// Nothing is stored yet, so the fields show the default colour; red 255 and blue 0 with
		// green set to 128 give Color.rgb(255, 128, 0).
		assertEquals("255", ((EditText) d.findViewById(R.id.redEdit)).getText().toString());
		type(d, R.id.greenEdit, "128");
		ok(d);
		assertEquals(Color.rgb(255, 128, 0), Host.prefs().getInt("swipe_char_color", 0));
	}

	/** A channel above 255 stops at 255, an empty one keeps its value, and Cancel saves nothing. */
	@Test
	public void colorPickerClampsKeepsAnEmptyChannelAndCancelSavesNothing() {
		SwipePrefs swipe = Robolectric.buildActivity(SwipePrefs.class).setup().get();
		AlertDialog d = open(swipe, "swipe_line_color1");
		type(d, R.id.redEdit, "100");
		// 300 is clamped to 255, and the emptied blue field keeps its previous value, 0, giving
		// Color.rgb(100, 255, 0).
		type(d, R.id.greenEdit, "300");
		type(d, R.id.blueEdit, "");
		ok(d);
		assertEquals(Color.rgb(100, 255, 0), Host.prefs().getInt("swipe_line_color1", 0));

		d = open(swipe, "swipe_line_color1");
		assertEquals("100", ((EditText) d.findViewById(R.id.redEdit)).getText().toString());
		type(d, R.id.redEdit, "7");
		// Cancel must drop the typed 7, so the stored colour stays as it was.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Color.rgb(100, 255, 0), Host.prefs().getInt("swipe_line_color1", 0));
	}

	@Test
	public void keyPickerTakesAValueAndSavesIt() {
		HwKeyboardPrefs hw = Robolectric.buildActivity(HwKeyboardPrefs.class).setup().get();
		AlertDialog d = open(hw, "hw_keyboard_language_key");
		Spinner modifier = (Spinner) d.findViewById(R.id.modifierKey);
		Spinner key = (Spinner) d.findViewById(R.id.key);
		// With no stored value the spinners show the ALT+SPACE default.
		assertEquals("ALT+SPACE", modifier.getSelectedItem() + "+" + key.getSelectedItem());
		// Modifier position 3 and key position 17 read CTRL and @. The value is stored as
		// "modifier+key" and shown again as the row's summary.
		modifier.setSelection(3);
		key.setSelection(17);
		ok(d);
		assertEquals("CTRL+@", Host.prefs().getString("hw_keyboard_language_key", null));
		assertEquals("CTRL+@", hw.findPreference("hw_keyboard_language_key").getSummary());
	}

	/** A stored value without a modifier reads as ALT+SPACE; a name not in the lists shows DISABLE. */
	@Test
	public void keyPickerFallsBackForValuesItCannotRead() {
		// "SPACE" has no modifier, and "FN+TAB" uses names neither spinner lists; the summary
		// still shows the raw stored text.
		Host.prefs().edit().putString("hw_keyboard_preview_key", "SPACE").putString("hw_keyboard_symbol_key", "FN+TAB").commit();
		HwKeyboardPrefs hw = Robolectric.buildActivity(HwKeyboardPrefs.class).setup().get();
		assertEquals("FN+TAB", hw.findPreference("hw_keyboard_symbol_key").getSummary());
		AlertDialog d = open(hw, "hw_keyboard_preview_key");
		assertEquals("ALT", ((Spinner) d.findViewById(R.id.modifierKey)).getSelectedItem());
		assertEquals("SPACE", ((Spinner) d.findViewById(R.id.key)).getSelectedItem());
		d.dismiss();
		d = open(hw, "hw_keyboard_symbol_key");
		assertEquals("DISABLE", ((Spinner) d.findViewById(R.id.modifierKey)).getSelectedItem());
		assertEquals("DISABLE", ((Spinner) d.findViewById(R.id.key)).getSelectedItem());
	}

	@Test
	public void autoCapsOffReachesTheKeyboard() {
		click(Robolectric.buildActivity(LanguagesGrammarPrefs.class).setup().get(), "auto_caps");
		EditText field = Host.field();
		KeyboardViewEx kv = Host.keyboardView(Host.keyboard(field));
		Host.type(kv, "h", "i");
		assertEquals("hi", field.getText().toString());
	}

	/** Settings of every kind the keyboard reads, each away from its default, come back from the file. */
	@Test
	public void backupChangeRestoreBringsTheOldValuesBack() {
		// Backup needs the lantarix folder on external storage;
		// backupAndRestoreFailWithoutTheirFile covers the case where it is missing.
		new File(Environment.getExternalStorageDirectory(), "lantarix").mkdirs();
		Host.prefs().edit().putString("key", "K").putBoolean("swipe_on", false).putBoolean("fix_thai", true)
				.putBoolean("portrait_latin_no_alt_char", true).putBoolean("always_show_suggestions", false)
				.putString("theme", "iphone").putString("proximity_level", "1").putString("swipe_preview_type", "word")
				.putString("portrait_nav_layout", "nav.xml").putString("swipe_line_opacity", "128")
				.putInt("portrait_lang_shadow_color", Color.RED).putInt("swipe_char_color", Color.BLUE).commit();
		// The map is copied because the preferences change twice before they are compared with it.
		Map<String, ?> before = new HashMap<String, Object>(Host.prefs().getAll());
		KeyboardPrefs kp = Robolectric.buildActivity(KeyboardPrefs.class).setup().get();
		answerYes(kp, "backup_settings");
		assertEquals(kp.getString(R.string.backup_settings_completed), ShadowToast.getTextOfLatestToast());

		// Both values changed between backup and restore must be put back, and the whole map must
		// match, so restore may neither lose nor add a key.
		Host.prefs().edit().putBoolean("swipe_on", true).putString("theme", "darkplate").commit();
		answerYes(kp, "restore_settings");
		assertEquals(kp.getString(R.string.restore_settings_completed), ShadowToast.getTextOfLatestToast());
		assertEquals(before, Host.prefs().getAll());
	}

	@Test
	public void resetGivesTheDefaultsAndKeepsTheKey() {
		Host.prefs().edit().putString("key", "K").putBoolean("auto_caps", false).putString("theme", "iphone").commit();
		answerYes(Robolectric.buildActivity(KeyboardPrefs.class).setup().get(), "reset_settings");
		// Reset removes every setting except the key; the other two are gone, not rewritten with
		// their defaults.
		assertEquals(Collections.singletonMap("key", "K"), Host.prefs().getAll());
	}

	/** Without the lantarix folder neither backup nor restore works, and the settings stay as they are. */
	@Test
	public void backupAndRestoreFailWithoutTheirFile() throws IOException {
		Host.prefs().edit().putBoolean("swipe_on", false).commit();
		KeyboardPrefs kp = Robolectric.buildActivity(KeyboardPrefs.class).setup().get();
		answerYes(kp, "backup_settings");
		assertEquals(kp.getString(R.string.backup_settings_failed), ShadowToast.getTextOfLatestToast());
		answerYes(kp, "restore_settings");
		assertEquals(kp.getString(R.string.restore_settings_failed), ShadowToast.getTextOfLatestToast());
		// A failure leaves the preference file exactly as it was.
		assertEquals(Collections.singletonMap("swipe_on", false), Host.prefs().getAll());
		// A file without the byte-order mark that a backup starts with is refused as well.
		File dir = new File(Environment.getExternalStorageDirectory(), "lantarix");
		dir.mkdirs();
		// This file has the right name and content but lacks the leading byte-order mark.
		Files.write(new File(dir, "tswipe_settings.txt").toPath(), "swipe_on=true\n".getBytes(StandardCharsets.UTF_8));
		answerYes(kp, "restore_settings");
		assertEquals(kp.getString(R.string.restore_settings_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonMap("swipe_on", false), Host.prefs().getAll());
	}

	@Test
	public void aboutShowsTheVersionAndItsRowsStartTheirIntents() {
		AboutPrefs about = Robolectric.buildActivity(AboutPrefs.class).setup().get();
		ListAdapter rows = about.getListView().getAdapter();
		assertEquals(10, rows.getCount());
		// Rows are found by position, so adding or moving an About row shifts these indices and
		// those clicked below.
		assertEquals("1.0 (release 1)", ((Preference) rows.getItem(0)).getSummary());
		assertEquals(about.getString(R.string.about_twitter), ((Preference) rows.getItem(9)).getTitle());

		Intent web = clickRow(about, 1);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.vendor.example", web.getDataString());
		assertEquals("market://details?id=com.lantarix.android.tswipepro", clickRow(about, 6).getDataString());
		Intent mail = clickRow(about, 7);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@vendor.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("TSwipe-Pro 1.0 feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** A tap on row i of the screen's list. */
	static void clickAt(PreferenceActivity a, int i) {
		ListView list = a.getListView();
		// A fresh row view is built for the click, and performItemClick goes through the list's
		// item-click listener as a real tap does.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		ShadowLooper.idleMainLooper();
	}

	/** A tap on the row of the setting with that key. */
	static void click(PreferenceActivity a, String key) {
		ListAdapter rows = a.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
				clickAt(a, i);
				return;
			}
		}
		// An unknown key fails the test rather than silently doing nothing.
		throw new AssertionError("no row " + key);
	}

	/** The intent that a tap on row i starts. */
	static Intent clickRow(PreferenceActivity a, int i) {
		clickAt(a, i);
		// This reads Robolectric's queue of started intents, so an intent left unread by an
		// earlier click would come out first.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The dialog of the dialog setting with that key, opened by a tap on its row. */
	static AlertDialog open(PreferenceActivity a, String key) {
		click(a, key);
		// The dialog exists only once the row has been clicked, so the click comes first.
		return (AlertDialog) ((DialogPreference) a.findPreference(key)).getDialog();
	}

	/** Text typed into a field of the dialog, which has the focus as a typing finger gives it. */
	static void type(AlertDialog d, int id, String text) {
		EditText edit = (EditText) d.findViewById(id);
		// Focus is set before the text so that the dialog sees the change as typed into that
		// field.
		edit.requestFocus();
		edit.setText(text);
	}

	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A tap on the row, then on Yes in the question it asks. */
	static void answerYes(PreferenceActivity a, String key) {
		click(a, key);
		// A confirmation question is no DialogPreference, so it is taken as the latest dialog
		// shown.
		ok((AlertDialog) ShadowDialog.getLatestDialog());
	}

	/** Opens each row that starts a screen, as Android would, and the rows of that screen in turn. */
	static void walk(PreferenceActivity a, Map<String, PreferenceActivity> screens) throws Exception {
		ListAdapter rows = a.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Only rows with an intent open a screen; the other rows are settings and are skipped.
			if (rows.getItem(i) instanceof Preference && ((Preference) rows.getItem(i)).getIntent() != null) {
				Intent intent = clickRow(a, i);
				// The click only queues the intent, so the activity is built from the class the
				// intent names, with that intent, as Android would start it.
				PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
				screens.put(screen.getClass().getSimpleName(), screen);
				walk(screen, screens);
			}
		}
	}
}
