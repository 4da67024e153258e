/*
 * Exercises the soft keyboard through synthetic touches on its KeyboardViewEx. start builds a
 * focused field, the input method service and its view. The touch-based helpers press at a key's
 * centre for a chosen time, idle the main looper so delayed work runs, and then report the field's
 * selection back to the service through sync, as Android would. Keys are found by base label or
 * command code on the layout shown. Panel cells and menu areas come from private rectangles the
 * view fills while drawing, so those helpers draw first. Results are read from the field, the
 * clipboard, shadows, reflection and the static TSwipe.Options.
 */
package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import com.lantarix.android.tswipepro.ui.UIFloatingWindow;
import com.lantarix.android.tswipepro.ui.UIMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The keyboard's layout, editing, panel, menu and app keys, by touches on KeyboardViewEx. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardKeysTest {
	/**
	 * These are set by start, which every test calls before using any helper.
	 */
	EditText field;
	TSwipe ime;
	KeyboardViewEx kv;
	/**
	 * The selection last passed to the service; sync compares against it so each change is
	 * reported once.
	 */
	int selStart = -1, selEnd = -1;

	/** The keyboard, set up before (MainWizard applied), on a field. */
	void start() {
		// The wizard flag is stored before the service starts, so the keyboard does not open the
		// set-up wizard during a later idle.
		Host.wizardApplied();
		field = Host.field();
		ime = Host.keyboard(field);
		kv = Host.keyboardView(ime);
		ShadowLooper.idleMainLooper();
	}

	/** What Android tells the input method after the field's selection changed. */
	void sync() {
		int s = field.getSelectionStart(), e = field.getSelectionEnd();
		// Touches that leave the selection unmoved, such as a layout switch, skip
		// onUpdateSelection.
		if (s == selStart && e == selEnd) return;
		Host.selection(ime, field);
		selStart = s;
		selEnd = e;
		ShadowLooper.idleMainLooper();
	}

	/** A finger down at (x, y), held for ms, then up; the keyboard's delayed work then runs. */
	void touch(int x, int y, long ms) {
		long t = SystemClock.uptimeMillis();
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A hold is modelled by running the work due within ms between down and up, so a
		// long-press handler due inside ms fires: hold uses 400 ms, while taps use 50 ms.
		Host.idle(ms);
		// The up time is read after the idle, so the event spans the whole hold.
		kv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Half a second of delayed work runs before the selection is read and reported.
		Host.idle(500);
		sync();
	}

	/** A touch on the key, where the layout (placed at its x, y) shows it. */
	void at(KeyboardLayout.SectionKey k, long ms) {
		KeyboardLayout layout = kv.getCurrentLayout();
		// Key coordinates are relative to the layout, which the view may offset (window mode gives
		// it a positive x), so the layout's x and y are added. For example, a 40-wide key at m_x
		// 10 in a layout at x 30 is touched at 30 + 10 + 20 = 60.
		touch(layout.getX() + k.m_x + k.m_nWidth / 2, layout.getY() + k.m_y + k.m_nHeight / 2, ms);
	}

	void tap(int... codes) {
		// Host.key takes the first key with that base code and throws AssertionError if the layout
		// shown has none.
		for (int code : codes) at(Host.key(kv, code), 50);
	}

	/** A long press: the key's alt command. */
	void hold(int code) {
		at(Host.key(kv, code), 400);
	}

	void type(String... bases) {
		for (String base : bases) at(Host.key(kv, base), 50);
	}

	int language() {
		return kv.getCurrentLayout().getLanguage();
	}

	@Test
	public void languageKeySwitchesBetweenEnglishAndThai() {
		start();
		assertEquals(1, language());
		// The command key -108 toggles the language, and the next typed key proves it: ก is
		// typeable only after the switch.
		tap(-108);
		assertEquals(2, language());
		type("ก");
		assertEquals("ก", field.getText().toString());
		tap(-108);
		assertEquals(1, language());
		type("a");
		assertEquals("กa", field.getText().toString());
	}

	@Test
	public void symbolNumberAndNavigatorLayoutsAndBackToLetters() {
		start();
		// The keys chain symbol (63), number (78) and back to letters (-109), keeping language 1.
		// The field holding both typed characters shows that each layout typed.
		tap(63);
		assertEquals(KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL, ime.getKeyboardType());
		type("@");
		tap(78);
		assertEquals(KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER, ime.getKeyboardType());
		type("7");
		tap(-109);
		assertEquals(KeyboardLayoutManager.KEYBOARD_TYPE_ALPHABET, ime.getKeyboardType());
		assertEquals(1, language());
		hold(-102);
		assertEquals(KeyboardLayoutManager.KEYBOARD_TYPE_NAVIGATOR, ime.getKeyboardType());
		assertEquals("@7", field.getText().toString());
	}

	String clip() {
		// This assumes a primary clip exists; with none, getPrimaryClip gives null and this
		// throws.
		return ((ClipboardManager) field.getContext().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void navigatorMovesSelectsCopiesCutsAndPastes() {
		start();
		// Auto-capitalisation makes the text "Hello", as the later paste result shows.
		type("h", "e", "l", "l", "o");
		hold(-102);
		tap(122);
		assertEquals(0, field.getSelectionStart());
		tap(123);
		assertEquals(5, field.getSelectionStart());
		// -135 starts select mode, and two left presses from the end (5) pull the selection end
		// back to 3, selecting "lo".
		tap(-135, 21, 21);
		assertTrue(ime.isSelected());
		assertEquals(3, field.getSelectionEnd());
		// -141 copies "lo" and leaves select mode but keeps the text, which the later "loHello"
		// proves.
		tap(-141);
		assertEquals("lo", clip());
		assertFalse(ime.isSelected());
		tap(122, -142);
		assertEquals("loHello", field.getText().toString());
		// -134 then -140 cut the whole text, so the field empties and the clipboard holds
		// "loHello".
		tap(-134, -140);
		assertEquals("", field.getText().toString());
		assertEquals("loHello", clip());
	}

	@Test
	public void cutNeedsASelectionAndALayoutChangeEndsSelectMode() {
		start();
		type("h", "i");
		hold(-102);
		// With nothing selected, -140 changes nothing.
		tap(-140);
		assertEquals("Hi", field.getText().toString());
		tap(-135, 21);
		assertTrue(ime.isSelected());
		// Switching layout clears select mode.
		tap(-109);
		assertFalse(ime.isSelected());
	}

	@Test
	public void withFixThaiTheArrowsStepOneCharacterAndStopAtTheStart() {
		// The option is stored before start so that the keyboard reads it when it starts.
		Host.prefs().edit().putBoolean("fix_thai", true).commit();
		start();
		type("h", "i");
		hold(-102);
		// Three left presses from offset 2 stop at 0 instead of failing or wrapping.
		tap(21, 21, 21);
		assertEquals(0, field.getSelectionStart());
		tap(22);
		assertEquals(1, field.getSelectionStart());
	}

	int shortcuts() {
		return ReflectionHelpers.getField(kv, "m_nShortcutsState");
	}

	/** A tap on cell i of the panel, where drawShortcuts put it. */
	void cell(int i) {
		// drawShortcuts sets the rectangle, cell width and cells per line read below, so the view
		// is drawn first.
		Host.draw(kv);
		RectF r = ReflectionHelpers.getField(kv, "m_ShortcutsRect");
		int w = ReflectionHelpers.getField(kv, "m_nShortcutWidth");
		int perLine = ReflectionHelpers.getField(kv, "m_nShortcutPerLine");
		// Cell i sits at column i % perLine and row i / perLine, as w-sized squares. With perLine
		// 6 and w 50, cell 15 is column 3, row 2, touched at left+175, top+125.
		touch((int) r.left + i % perLine * w + w / 2, (int) r.top + i / perLine * w + w / 2, 50);
	}

	@Test
	public void quickSettingsPanelTogglesItsSettings() {
		start();
		// Starting values are captured so each toggle is checked as a flip, whatever the defaults
		// are.
		boolean swipe = TSwipe.Options.SwipeOn, caps = TSwipe.Options.AutoCaps, thai = TSwipe.Options.FixThai;
		tap(-102);
		assertEquals(1, shortcuts());
		// The panel opened on the key's release; the next release shows it for picking.
		touch(0, 0, 50);
		// Cells 0, 1 and 15 flip SwipeOn, AutoCaps and FixThai; the toast names FixThai's new
		// state. The panel then reads state 2, and cell 17 closes it.
		cell(0);
		cell(1);
		cell(15);
		assertEquals(!swipe, TSwipe.Options.SwipeOn);
		assertEquals(!caps, TSwipe.Options.AutoCaps);
		assertEquals(!thai, TSwipe.Options.FixThai);
		assertEquals("Fix Thai " + (thai ? "Off" : "On"), ShadowToast.getTextOfLatestToast());
		assertEquals(2, shortcuts());
		cell(17);
		assertEquals(0, shortcuts());
	}

	@Test
	public void inputMethodPanelPicksALanguage() {
		start();
		// A hold on the language key opens the panel straight in state 2.
		hold(-108);
		assertEquals(2, shortcuts());
		Host.draw(kv);
		// The index of the first language cell is read after the draw that lays out the panel.
		int first = ReflectionHelpers.getField(kv, "m_nLanguageShortcutIndex");
		// The second language in the list is 2, so cell first + 1 should pick it.
		assertEquals(2, ime.getKeyboardLanguage(1));
		cell(first + 1);
		assertEquals(2, language());
		assertEquals(0, shortcuts());
		// A cell past the languages picks nothing and closes the panel.
		hold(-108);
		cell(first + 2);
		assertEquals(2, language());
		assertEquals(0, shortcuts());
	}

	/** The finger pulls the [TSWIPE] key's menu out to x and lets go: past half way it slides open, else back. */
	int pullMenu(int x) {
		KeyboardLayout.SectionKey k = Host.key(kv, -100);
		int y = k.m_y + k.m_nHeight / 2;
		long t = SystemClock.uptimeMillis();
		// Down is at the centre of key -100. The view is drawn while the finger is at x so the
		// pulled menu is placed, then the finger lifts. After half a second the menu state
		// settles: 0 when it went back, 4 when it stayed open.
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, k.m_x + k.m_nWidth / 2, y, 0));
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
		Host.draw(kv);
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle(500);
		Host.draw(kv);
		return ReflectionHelpers.getField(kv, "m_nMenuState");
	}

	void tapRect(String name) {
		// The rectangle comes from the view's last draw; drawing again after the touch refreshes
		// the rectangles for the next tap.
		android.graphics.Rect r = ReflectionHelpers.getField(kv, name);
		touch(r.centerX(), r.centerY(), 50);
		Host.draw(kv);
	}

	@Test
	public void slideOutMenuShowsAboutAndOpensSettings() {
		start();
		// Let go at three quarters of the width the menu slides back; pulled to x 20 it opens.
		assertEquals(0, pullMenu(kv.getWidth() * 3 / 4));
		assertEquals(4, pullMenu(20));
		tapRect("m_MenuAboutRect");
		// The About bubble is drawn: unregistered, so with its Activate button; its web address opens the browser.
		assertFalse(((android.graphics.Rect) ReflectionHelpers.getField(kv, "m_ButtonActivateRect")).isEmpty());
		tapRect("m_MenuURLRect");
		Intent web = shadowOf(ime).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.keyboard-home.example", web.getDataString());
		pullMenu(20);
		tapRect("m_MenuSettingsRect");
		assertEquals(Settings.class.getName(), shadowOf(ime).getNextStartedActivity().getComponent().getClassName());
		// Opening Settings also closes the menu.
		assertEquals(0, (int) ReflectionHelpers.getField(kv, "m_nMenuState"));
	}

	@Test
	public void appKeysStartTheirAppsAndDeviceKeysSetBrightnessAndRinger() throws Exception {
		// Apps picked in Settings > Applications (stored as components), and a gallery app installed.
		Host.prefs().edit().putString("app_camera", "com.example.camera/.Shoot").putString("app_contacts", "com.example.people/.People")
				.putString("app_calendar", "com.example.days/.Days").commit();
		// Pulled component strings like "com.example.camera/.Shoot" resolve to the package plus
		// the class, as the started names show. The gallery key has no setting, so it finds the
		// installed app registered here for viewing images and for the launcher.
		ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Gallery");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(gallery);
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataType("image/*");
		pm.addIntentFilterForActivity(gallery, view);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(gallery, launcher);
		// Brightness starts at a known 230, so the brightness keys' results (255, then 205) are
		// checked against it.
		android.provider.Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS, 230);
		start();
		hold(-102);
		String[] started = { "com.example.camera.Shoot", "com.example.people.People", "com.example.days.Days", gallery.getClassName() };
		int[] keys = { 27, 207, 208, -132 };
		for (int i = 0; i < keys.length; i++) {
			tap(keys[i]);
			assertEquals(started[i], shadowOf(ime).getNextStartedActivity().getComponent().getClassName());
		}
		// No app picked for music and none installed that plays audio: nothing starts.
		tap(209);
		// A null next activity means the music key started nothing.
		assertEquals(null, shadowOf(ime).getNextStartedActivity());
		tap(-120);
		assertEquals(255, brightness());
		tap(-119);
		assertEquals(205, brightness());
		AudioManager audio = (AudioManager) ime.getSystemService(Context.AUDIO_SERVICE);
		// From normal, key 91 steps to silent and then to vibrate.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		tap(91);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		tap(91);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	@Test
	public void registeredOnlyFeaturesAreRefusedUnregistered() {
		// Window mode ticked (floating by default): unregistered, the keyboard's own view is the input view and types.
		Host.prefs().edit().putBoolean("portrait_window", true).commit();
		start();
		assertFalse(ime.isRegistered());
		assertTrue(TSwipe.Options.Window && TSwipe.Options.FloatingWindow);
		// The input view is still the keyboard's own view, so no floating window replaced it.
		assertEquals(kv, ReflectionHelpers.getField(ime, "m_KeyboardViewEx"));
		type("h");
		assertEquals("H", field.getText().toString());
		boolean emotion = TSwipe.Options.EmotionOn, math = TSwipe.Options.MathSymbolOn;
		hold(-102);
		tap(-103);
		// The fast-message key shows no popup.
		assertFalse(((PopupWindow) ReflectionHelpers.getField(ime, "m_FastMessagesPopup")).isShowing());
		tap(-109, 63);
		assertTrue(emotion);
		// The emotion option may be on, yet the symbol layout does not put the bar into emotion
		// mode.
		assertFalse(bar().isEmotion());
		tap(-109, -102);
		// As in the quick-settings test, this release after opening the panel shows it for
		// picking.
		touch(0, 0, 50);
		for (int i : new int[] { 8, 9, 12, 13, 16 }) {
			// The toast record is reset before each cell, so every cell must raise its own
			// refusal.
			ShadowToast.reset();
			cell(i);
			assertEquals("Registered version only!", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(emotion, TSwipe.Options.EmotionOn);
		assertEquals(math, TSwipe.Options.MathSymbolOn);
		assertTrue(TSwipe.Options.PortraitWindow);
		// Portrait window stays stored, but no window mode or web key is granted.
		assertFalse(TSwipe.Options.LandscapeWindow || ime.isWindowMode() || ime.isEnableWebKey());
	}

	SuggestionsView bar() {
		return ReflectionHelpers.getField(ime, "m_SuggestionsBarView");
	}

	/** What showEmotion and showMathSymbol do past their check; then a tap on the bar's first word. */
	void showOnBar(int mode, List<CharSequence> list, int type) {
		// The mode field is set and the private methods are called directly, skipping
		// showEmotion's and showMathSymbol's check.
		ReflectionHelpers.setField(ime, "m_nSuggestionsMode", mode);
		ReflectionHelpers.callInstanceMethod(ime, "showSuggestionsPopup");
		ReflectionHelpers.callInstanceMethod(ime, "setSuggestionsWords", ClassParameter.from(List.class, list),
				ClassParameter.from(boolean.class, false), ClassParameter.from(int.class, type));
		ShadowLooper.idleMainLooper();
		SuggestionsView bar = bar();
		// Word rectangles are set by drawing, so the bar is drawn before its first word is tapped.
		Host.draw(bar);
		android.graphics.Rect r = bar.m_WordList.get(0).r;
		Host.tap(bar, r.centerX(), r.centerY());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void registeredOnlyFeaturesWorkBehindTheCheck() {
		start();
		// [FAST_MESSAGE] once registered: the stored messages pop up; a tap sends one.
		ReflectionHelpers.callInstanceMethod(ime, "showFastMessagesPopup", ClassParameter.from(List.class, null), ClassParameter.from(int.class, 0));
		ShadowLooper.idleMainLooper();
		PopupWindow popup = ReflectionHelpers.getField(ime, "m_FastMessagesPopup");
		assertTrue(popup.isShowing());
		FastMessagesView messages = ReflectionHelpers.getField(ime, "m_FastMessagesView");
		Host.draw(messages);
		FastMessage first = messages.mMessages.get(0);
		Host.tap(messages, first.r.centerX(), first.r.centerY());
		ShadowLooper.idleMainLooper();
		assertEquals("I'm on my way.", first.word);
		// The field is trimmed so that only the message's words are compared.
		assertEquals(first.word, field.getText().toString().trim());
		assertFalse(popup.isShowing());

		List<CharSequence> emoticons = new ArrayList<CharSequence>();
		ime.getDatabaseManager().getEmotion(emoticons);
		showOnBar(3, emoticons, SuggestionsView.TYPE_EMOTION);
		assertTrue(field.getText().toString().endsWith(emoticons.get(0).toString()));
		List<CharSequence> symbols = new ArrayList<CharSequence>();
		ime.getDatabaseManager().getMathSymbol(symbols);
		showOnBar(5, symbols, SuggestionsView.TYPE_MATH_SYMBOL);
		// Each tapped item is appended at the end, so the symbol follows the emoticon.
		assertTrue(field.getText().toString().endsWith(emoticons.get(0).toString() + symbols.get(0)));
	}

	@Test
	public void windowModesWorkBehindTheCheck() {
		start();
		// Docked window mode, past enableWindowMode's check: a smaller keyboard window that types.
		kv.enableWindowMode();
		KeyboardLayout layout = kv.getCurrentLayout();
		assertEquals(TSwipe.KeyboardWidth * 80 / 100, layout.getWidth());
		assertTrue(layout.getX() > 0);
		// Auto-capitalisation makes the typed "h" an "H".
		type("h");
		assertEquals("H", field.getText().toString());
		kv.disableWindowMode();
		// Floating window, past the check: a keyboard view in a popup above the empty input view.
		View empty = ime.getLayoutInflater().inflate(R.layout.empty_input, null);
		ime.setInputView(empty);
		ShadowLooper.idleMainLooper();
		UIFloatingWindow window = ReflectionHelpers.getField(ime, "m_KeyboardWindow");
		// The floating window is built by hand: anchored on the empty input view, a new view
		// measured 240 by 180 holds the layout shrunk to 220 by 170. It is shown at x 40, with its
		// 180-high top at the screen height minus 180.
		window.create(ime.getBaseContext(), empty);
		KeyboardViewEx floating = new KeyboardViewEx(ime);
		floating.setService(ime);
		floating.setMeasure(240, 180);
		layout.resize(220, 170);
		floating.setKeyboard(layout);
		window.setContentView(floating);
		window.show(40, UIMetrics.ScreenHeight - 180, 240, 180);
		ShadowLooper.idleMainLooper();
		assertTrue(window.m_PopupWindow.isShowing());
		assertEquals(40, window.getRealX());
		// Typing "i" on the floating view appends to the earlier "H".
		Host.type(floating, "i");
		assertEquals("Hi", field.getText().toString());
	}

	int brightness() {
		// The reading is -1 when the setting is absent.
		return android.provider.Settings.System.getInt(ime.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
	}
}
