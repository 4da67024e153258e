package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantarix.android.tswipepro.prefs.HwKeyboardPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A hardware keyboard typing through the add-on shipped in assets/addons (US QWERTY and Thai Kedmanee). The host's
 * part: the keyboard slides out while the soft keyboard is up, so Android changes the configuration (a QWERTY
 * keyboard, not hidden) and tells the input method; each key then reaches the input method as Android delivers it,
 * onKeyDown and onKeyUp with its KeyEvent.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareKeyboardTest {
	static final String ADDON = "qwerty_kedmanee.zip";
	static final int ALT = KeyEvent.KEYCODE_ALT_LEFT, SHIFT = KeyEvent.KEYCODE_SHIFT_LEFT, SPACE = KeyEvent.KEYCODE_SPACE;
	EditText field;
	TSwipe ime;

	/**
	 * The keyboard on a field, with the add-on chosen (the shipped one unless one was picked) and these settings (key,
	 * value pairs); then the hardware keyboard slides out.
	 */
	void start(String... prefs) {
		field = Host.field();
		Host.wizardApplied();
		android.content.SharedPreferences.Editor e = Host.prefs().edit();
		if (!Host.prefs().contains("hw_keyboard_layout")) e.putString("hw_keyboard_layout", ADDON);
		for (int i = 0; i < prefs.length; i += 2) e.putString(prefs[i], prefs[i + 1]);
		e.commit();
		ime = Host.keyboard(field);
		Host.idle(100);
		slide(Configuration.HARDKEYBOARDHIDDEN_NO);
	}

	/** The hardware keyboard slid out (NO) or back in (YES). */
	void slide(int hidden) {
		RuntimeEnvironment.setQualifiers(hidden == Configuration.HARDKEYBOARDHIDDEN_NO ? "+keysexposed-qwerty" : "+keyshidden");
		Configuration c = new Configuration(ime.getResources().getConfiguration());
		c.hardKeyboardHidden = hidden;
		ime.onConfigurationChanged(c);
		ShadowLooper.idleMainLooper();
	}

	static KeyEvent event(int action, int code) {
		long t = SystemClock.uptimeMillis();
		return new KeyEvent(t, t, action, code, 0);
	}

	void down(int code) {
		ime.onKeyDown(code, event(KeyEvent.ACTION_DOWN, code));
		ShadowLooper.idleMainLooper();
	}

	void up(int code) {
		ime.onKeyUp(code, event(KeyEvent.ACTION_UP, code));
		ShadowLooper.idleMainLooper();
	}

	/** Each key pressed and let go in turn. */
	void press(int... codes) {
		for (int code : codes) {
			down(code);
			up(code);
		}
	}

	/** The modifier held while the key is pressed. */
	void combo(int modifier, int code) {
		down(modifier);
		press(code);
		up(modifier);
	}

	String text() {
		return field.getText().toString();
	}

	/** The status-bar language indicator's icon, 0 when none shows. */
	int indicator() {
		Notification n = shadowOf((NotificationManager) ime.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3589);
		return n == null ? 0 : n.icon;
	}

	/** The words on the suggestion bar. */
	List<String> bar() {
		return Host.words(Host.find(ime.getWindow().getWindow().getDecorView(), SuggestionsView.class));
	}

	Dialog preview() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.layout_image) != null ? d : null;
	}

	@Test
	public void keysTypeTheAddonsEnglishAndThaiAndAltSpaceSwitchesLanguage() {
		start();
		assertEquals(R.drawable.indicator_en, indicator());
		press(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, SHIFT, KeyEvent.KEYCODE_1, SHIFT, KeyEvent.KEYCODE_A, SPACE);
		combo(ALT, SPACE);
		assertEquals(R.drawable.indicator_th, indicator());
		press(KeyEvent.KEYCODE_D, SHIFT, KeyEvent.KEYCODE_D, ALT, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1);
		assertEquals("hi!A กฏ1ๅ", text());
		combo(ALT, SPACE);
		assertEquals(R.drawable.indicator_en, indicator());
		press(KeyEvent.KEYCODE_1);
		assertEquals("hi!A กฏ1ๅ1", text());
	}

	/**
	 * Sequence typing: a key's presses cycle through its characters (Thai d: ก, ฏ) until the timeout ends the
	 * sequence; a press within it restarts the timeout.
	 */
	@Test
	public void sequenceTypingCyclesAKeysCharactersUntilItsTimeout() {
		start("hw_keyboard_typing_method", "2", "hw_sequence_timeout", "500");
		combo(ALT, SPACE);
		press(KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_D);
		assertEquals("ฏ", text());
		Host.idle(499);
		press(KeyEvent.KEYCODE_D);
		assertEquals("ก", text());
		Host.idle(500);
		press(KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_F);
		assertEquals("กกด", text());
		// Shift before a key types its shifted character; in multi-tap typing (1) the sequence ignores it.
		press(SHIFT, KeyEvent.KEYCODE_F);
		assertEquals("กกดโ", text());
		Host.prefs().edit().putString("hw_keyboard_typing_method", "1").commit();
		Host.idle(500);
		press(SHIFT, KeyEvent.KEYCODE_F);
		assertEquals("กกดโด", text());
	}

	@Test
	public void previewKeyShowsTheLayoutAndSymbolKeyTheSymbols() {
		start();
		combo(ALT, SHIFT);
		Dialog d = preview();
		assertEquals(ime.getResources().getDisplayMetrics().widthPixels / 2, d.getWindow().getAttributes().width);
		assertTrue(((BitmapDrawable) ((ImageView) d.findViewById(R.id.layout_image)).getDrawable()).getBitmap().getWidth() > 0);
		combo(ALT, SHIFT);
		assertNull(preview());
		press(KeyEvent.KEYCODE_SYM);
		assertEquals("(", bar().get(0));
		assertEquals("", text());

		// The keyboard slid back in: the preview closes and the language indicator goes.
		combo(ALT, SHIFT);
		slide(Configuration.HARDKEYBOARDHIDDEN_YES);
		assertNull(preview());
		assertEquals(0, indicator());
	}

	/**
	 * The key combinations as the key picker stores them. A setting with neither modifier nor key falls back to the
	 * combination the keyboard gives it (preview ALT+SHIFT, symbol SYM) rather than matching every key.
	 */
	@Test
	public void keyCombinationsComeFromTheSettings() {
		start("hw_keyboard_language_key", "CTRL+SPACE", "hw_keyboard_preview_key", "DISABLE+DISABLE",
				"hw_keyboard_symbol_key", "DISABLE+DISABLE");
		press(KeyEvent.KEYCODE_D);
		assertNull(preview());
		combo(ALT, SHIFT);
		assertTrue(preview() != null);
		assertEquals(R.drawable.indicator_en, indicator());
		combo(KeyEvent.KEYCODE_CTRL_LEFT, SPACE);
		assertEquals(R.drawable.indicator_th, indicator());
		press(KeyEvent.KEYCODE_D);
		assertEquals("dก", text());
		press(KeyEvent.KEYCODE_SYM);
		assertEquals("(", bar().get(0));
	}

	@Test
	public void hardwareTypingSuggestsWordsUnlessItsSuggestionsAreOff() {
		start();
		press(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_L);
		Host.idle(250);
		assertTrue(bar().toString(), bar().contains("hello"));
		Host.prefs().edit().putBoolean("hw_suggestions_on", false).commit();
		press(SPACE, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_L);
		Host.idle(250);
		assertFalse(bar().toString(), bar().contains("hello"));
		assertEquals("hel hel", text());
	}

	/**
	 * The list offers the shipped add-on from a package that answers the add-on action (the app itself, whose assets
	 * hold addons/) and from the external addons folder (a copy put there); the row picked is saved.
	 */
	@Test
	public void theListShowsTheShippedAddonAndThePickIsSaved() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File dir = new File(Environment.getExternalStorageDirectory(), "lantarix/addons");
		dir.mkdirs();
		InputStream in = app.getAssets().open("addons/" + ADDON);
		OutputStream out = new FileOutputStream(new File(dir, "copy.zip"));
		for (int b; (b = in.read()) >= 0;) out.write(b);
		in.close();
		out.close();

		HwKeyboardPrefs prefs = Robolectric.buildActivity(HwKeyboardPrefs.class).setup().get();
		ListAdapter rows = prefs.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if ("hw_keyboard_layout".equals(((Preference) rows.getItem(i)).getKey())) {
				prefs.getListView().performItemClick(null, i, i);
				break;
			}
		}
		Intent asked = shadowOf(prefs).getNextStartedActivityForResult().intent;
		assertEquals("", asked.getStringExtra("uri"));
		HardwareKeyboardList list = Robolectric.buildActivity(HardwareKeyboardList.class, asked).setup().get();
		Host.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		ListView rowsView = (ListView) list.findViewById(R.id.hardware_keyboard_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rowsView.getAdapter().getCount(); i++) {
			TextView name = (TextView) rowsView.getAdapter().getView(i, null, rowsView).findViewById(R.id.hardware_keyboard_name);
			names.add(name.getText().toString());
		}
		assertEquals("[DISABLE, QWERTY / Kedmanee, QWERTY / Kedmanee]", names.toString());
		rowsView.performItemClick(null, 1, 1);
		assertTrue(list.isFinishing());
		shadowOf(prefs).receiveResult(asked, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		String uri = Host.prefs().getString("hw_keyboard_layout", null);
		assertEquals("package://com.lantarix.android.tswipepro/" + ADDON, uri);
		assertEquals("QWERTY / Kedmanee", prefs.findPreference("hw_keyboard_layout").getSummary());
		// The keyboard types through the add-on picked.
		start();
		press(KeyEvent.KEYCODE_Q);
		assertEquals("q", text());
	}
}
