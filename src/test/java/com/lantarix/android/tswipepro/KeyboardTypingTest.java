package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The keyboard attached to a text field, used by a finger: taps, swipes, the suggestion bar and fast words.
 * After each touch Android tells the input method of the change of the field's selection (the host's part).
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTypingTest {
	EditText field;
	TSwipe ime;
	KeyboardViewEx kv;

	/** The keyboard started on the field, with these settings stored first (key, value pairs). */
	void start(EditText f, Object... prefs) {
		Host.wizardApplied();
		android.content.SharedPreferences.Editor e = Host.prefs().edit();
		for (int i = 0; i < prefs.length; i += 2) {
			if (prefs[i + 1] instanceof Boolean) e.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
			else e.putString((String) prefs[i], (String) prefs[i + 1]);
		}
		e.commit();
		field = f;
		ime = Host.keyboard(f);
		kv = Host.keyboardView(ime);
	}

	void type(String... bases) {
		for (String b : bases) {
			Host.type(kv, b);
			Host.selection(ime, field);
		}
	}

	/** A tap on the first key with this base code (shift -111, delete 67, enter 66, space 62). */
	void tapCode(int code) {
		Host.tap(kv, Host.key(kv, code));
		Host.selection(ime, field);
	}

	void swipe(String word) {
		Host.swipe(kv, word, true);
		Host.selection(ime, field);
	}

	/** The suggestion bar (the keyboard's candidates view). */
	SuggestionsView bar() {
		return Host.find(ime.getWindow().getWindow().getDecorView(), SuggestionsView.class);
	}

	List<String> barWords() {
		return Host.words(bar());
	}

	/** A finger on the bar's word, where the bar drew it, held for the given time. */
	void touchBar(String word, int holdMs) {
		Host.press(bar(), word, holdMs);
		Host.selection(ime, field);
	}

	/** The texts a view draws, in order. */
	static List<String> texts(View v) {
		Canvas c = Host.draw(v);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < shadowOf(c).getTextHistoryCount(); i++) texts.add(shadowOf(c).getDrawnTextEvent(i).text);
		return texts;
	}

	/** The view of this class in a window on the screen (popups included), or null. */
	static <T extends View> T onScreen(Class<T> c) {
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			T t = Host.find(root, c);
			if (t != null) return t;
		}
		return null;
	}

	@Test
	public void tapsTypeIntoTheField() {
		start(Host.field());
		type("h", "e", "l", "l", "o");
		tapCode(62);
		assertEquals("Hello ", field.getText().toString());
	}

	/** Shift taps a moment apart (two within 300 ms toggle caps mode first). */
	void shift() throws InterruptedException {
		Thread.sleep(310);
		tapCode(-111);
	}

	@Test
	public void shiftCapsOneLetterTwiceLocksAndAutoCapsStartsSentences() throws Exception {
		start(Host.field());
		type("h", "i");
		shift();
		type("a", "b");
		shift();
		shift();
		type("c", "d");
		shift();
		type("e", ".");
		tapCode(62);
		assertTrue(kv.isShifted());
		type("f");
		assertEquals("HiAbCDe. F", field.getText().toString());
	}

	@Test
	public void deleteRemovesACharacterOrWithDeleteByWordAWord() throws Exception {
		start(Host.field());
		type("h", "e", "l", "l", "o");
		tapCode(67);
		assertEquals("Hell", field.getText().toString());
		tapCode(62);
		tapCode(67);
		assertEquals("Hell", field.getText().toString());
		Host.prefs().edit().putBoolean("delete_by_word", true).commit();
		tapCode(62);
		type("w", "o");
		tapCode(62);
		Thread.sleep(210);
		tapCode(67);
		assertEquals("Hell wo", field.getText().toString());
		Thread.sleep(210);
		tapCode(67);
		assertEquals("Hell ", field.getText().toString());
	}

	@Test
	public void enterPerformsTheFieldsImeAction() {
		EditText f = Host.field();
		f.setSingleLine();
		f.setImeOptions(EditorInfo.IME_ACTION_SEND);
		final int[] action = {0};
		f.setOnEditorActionListener((v, actionId, event) -> {
			action[0] = actionId;
			return true;
		});
		start(f);
		type("h", "i");
		tapCode(66);
		assertEquals(EditorInfo.IME_ACTION_SEND, action[0]);
		assertEquals("Hi", field.getText().toString());
	}

	/** A finger held on the key for the given time, then lifted; what the key preview showed meanwhile. */
	List<String> hold(String base, int ms) {
		KeyboardLayout.SectionKey k = Host.key(kv, base);
		int x = k.m_x + k.m_nWidth / 2, y = k.m_y + k.m_nHeight / 2;
		long t = SystemClock.uptimeMillis();
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		List<String> shown = texts(onScreen(KeyView.class));
		Host.idle(600);
		shown.add("|");
		shown.addAll(texts(onScreen(KeyView.class)));
		Host.idle(ms - 600);
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		Host.selection(ime, field);
		return shown;
	}

	/** A tap where the keyboard draws this text (its popup pad). */
	void tapDrawn(String text) {
		Canvas c = Host.draw(kv);
		for (int i = 0; i < shadowOf(c).getTextHistoryCount(); i++) {
			ShadowCanvas.TextHistoryEvent e = shadowOf(c).getDrawnTextEvent(i);
			if (e.text.equals(text)) {
				Host.tap(kv, (int) e.x + 2, (int) e.y - 2);
				ShadowLooper.idleMainLooper();
				Host.selection(ime, field);
				return;
			}
		}
		throw new AssertionError(text + " not drawn");
	}

	@Test
	public void keyPreviewShowsTheKeyAndALongPressGivesItsAlternates() {
		start(Host.field());
		type("h", "i");
		// A letter: a long press turns its case; held on, it opens the letter's popup pad.
		assertEquals("[e, |, E]", hold("e", 1300).toString());
		tapDrawn("\u00e9");
		// A key with an alternate: the preview shows both, a long press swaps them and types the alternate.
		assertEquals("[!, 1, |, 1, !]", hold("1", 600).toString());
		assertEquals("Hi\u00e9!", field.getText().toString());
	}

	@Test
	public void swipeTypesAWordAndTheBarOffersTheOtherMatches() {
		start(Host.field());
		swipe("would");
		assertEquals("Would", field.getText().toString());
		List<String> words = barWords();
		assertEquals("would", words.get(0));
		assertTrue(words.toString(), words.contains("wood"));
		touchBar("wood", 50);
		assertEquals("Wood", field.getText().toString());
	}

	@Test
	public void theSwipeLineAndWordPreviewFollowTheFinger() {
		start(Host.field(), "swipe_preview_type", "word");
		Host.swipe(kv, "would", false);
		assertTrue(kv.isDrawGesture());
		// The frame that redraws the keys comes first; the trail is drawn over them on the next frames.
		Host.draw(kv);
		assertTrue(shadowOf(Host.draw(kv)).getPathPaintHistoryCount() > 0);
		assertTrue(texts(onScreen(WordView.class)).contains("would"));
		KeyboardLayout.SectionKey d = Host.key(kv, "d");
		long t = SystemClock.uptimeMillis() + 1000;
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, d.m_x + d.m_nWidth / 2, d.m_y + d.m_nHeight / 2, 0));
		assertFalse(kv.isDrawGesture());
		assertEquals(0, shadowOf(Host.draw(kv)).getPathPaintHistoryCount());
	}

	@Test
	public void autoSpaceSeparatesWordsButNotPunctuation() {
		start(Host.field());
		swipe("would");
		swipe("good");
		type(".");
		assertEquals("Would good.", field.getText().toString());
	}

	@Test
	public void pickingASuggestionReplacesTheComposingWord() {
		start(Host.field());
		type("h", "e", "l");
		Host.idle(250);
		assertEquals("Hel", barWords().get(0));
		touchBar("hello", 50);
		type("w");
		assertEquals("Hello w", field.getText().toString());
	}

	@Test
	public void autoSelectPicksTheFirstSuggestionOnSpaceAndDeleteUndoesIt() {
		start(Host.field(), "auto_select_suggestion", true);
		type("w", "p", "r", "l", "d");
		tapCode(62);
		assertEquals("World ", field.getText().toString());
		tapCode(67);
		assertEquals("Wprld", field.getText().toString());
	}

	@Test
	public void aLongPressOnTheBarAddsTheTypedWordOrDeletesASuggestion() {
		start(Host.field());
		type("z", "o", "r", "b", "l", "y");
		Host.idle(250);
		touchBar("Zorbly", 1100);
		assertEquals("Added \"Zorbly\"", ShadowToast.getTextOfLatestToast());
		tapCode(62);
		type("z", "o", "r", "b");
		Host.idle(250);
		touchBar("zorbly", 1100);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Deleted \"zorbly\"", ShadowToast.getTextOfLatestToast());
		tapCode(62);
		type("z", "o", "r", "b");
		Host.idle(250);
		assertFalse(barWords().toString(), barWords().contains("zorbly"));
	}

	@Test
	public void aFastWordOffersItsNextWords() {
		start(Host.field());
		type("b", "t", "w");
		Host.idle(250);
		touchBar("Btw", 50);
		assertEquals("[by the way]", barWords().toString());
		touchBar("by the way", 50);
		assertEquals("Btw by the way", field.getText().toString());
	}
}
