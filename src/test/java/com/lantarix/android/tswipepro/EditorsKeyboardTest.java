package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What the editors change reaches the keyboard; the keyboard's add and delete word go through the Database editor. */
@RunWith(RobolectricTestRunner.class)
public class EditorsKeyboardTest {
	@After
	public void end() {
		EditorsTest.newProcess();
	}

	@Test
	public void keyboardAddsAndDeletesWordsOfVersion2DictionaryInDatabaseEditor() throws IOException {
		EditorsTest.write(new File(EditorsTest.folder(), "tswipe_en.db"), "#tswipe-db 2\nhello\t\t500\nhelp\t\t400\n");
		EditText field = Host.field();
		TSwipe ime = keyboard(field);
		KeyboardViewEx kv = Host.keyboardView(ime);
		Host.type(kv, "h", "e", "l");
		assertEquals("Hel help hello ", words(ime));

		// A long press on the typed word adds it; on a version-2 dictionary that is the editor's job.
		press(bar(ime), "Hel", 1100);
		Intent add = Shadows.shadowOf(ime).getNextStartedActivity();
		assertEquals("add_word 1 Hel", add.getStringExtra("action") + " " + add.getIntExtra("lang", 0) + " " + add.getStringExtra("word"));
		DatabaseEditor editor = Robolectric.buildActivity(DatabaseEditor.class, add).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hel", EditorsTest.text(d, R.id.word_edit));
		EditorsTest.answer(EditorsTest.fill(R.id.word_v2_edit, "H2", R.id.freq_edit, "450"), AlertDialog.BUTTON_POSITIVE);
		ListView list = (ListView) editor.findViewById(R.id.word_list);
		EditorsTest.search(editor, "hel");
		assertEquals("hel H2 450 hello  500 help  400 ", EditorsTest.rows(list, "word", "word_v2", "freq"));

		// The keyboard, shown again, offers the new word and its second form; a long press on another word deletes it.
		ime.showWindow(true);
		Host.type(kv, "h", "e", "l");
		assertEquals("hel hel H2 help hello ", words(ime));
		press(bar(ime), "help", 1100);
		Intent delete = Shadows.shadowOf(ime).getNextStartedActivity();
		assertEquals("delete_word 1 help", delete.getStringExtra("action") + " " + delete.getIntExtra("lang", 0) + " " + delete.getStringExtra("word"));
		editor = Robolectric.buildActivity(DatabaseEditor.class, delete).setup().get();
		list = (ListView) editor.findViewById(R.id.word_list);
		assertEquals("help  400 ", EditorsTest.rows(list, "word", "word_v2", "freq"));
		EditorsTest.longPress(list, 0);
		EditorsTest.answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		EditorsTest.search(editor, "hel");
		assertEquals("hel hello ", EditorsTest.rows(list, "word"));
	}

	@Test
	public void fastMessageFromEditorShowsInFastMessagePopup() {
		TSwipe ime = keyboard(Host.field());
		addScored(FastMessageEditor.class, R.id.message_edit, "On my way home");
		// Behind the licence check of key -103 [FAST_MESSAGE]:
		ReflectionHelpers.callInstanceMethod(ime, "showFastMessagesPopup",
				ClassParameter.from(List.class, null), ClassParameter.from(int.class, 0));
		FastMessagesView view = ReflectionHelpers.getField(ime, "m_FastMessagesView");
		assertEquals("On my way home", view.mMessages.get(0).word);
		assertTrue(((PopupWindow) ReflectionHelpers.getField(ime, "m_FastMessagesPopup")).isShowing());
	}

	@Test
	public void emoticonAndMathSymbolFromEditorsShowOnSuggestionBar() {
		TSwipe ime = keyboard(Host.field());
		addScored(EmotionEditor.class, R.id.word_edit, ">_<!");
		addScored(MathSymbolEditor.class, R.id.word_edit, "\u2202x");
		DatabaseManager db = ReflectionHelpers.getField(ime, "m_DatabaseManager");
		// Behind the licence checks of showEmotion and showMathSymbol:
		List<CharSequence> list = new ArrayList<CharSequence>();
		db.getEmotion(list);
		show(ime, list, SuggestionsView.TYPE_EMOTION);
		assertTrue(bar(ime).isEmotion());
		assertTrue(words(ime).startsWith(">_<! "));
		list.clear();
		db.getMathSymbol(list);
		show(ime, list, SuggestionsView.TYPE_MATH_SYMBOL);
		assertTrue(bar(ime).isMathSymbol());
		assertTrue(words(ime).startsWith("\u2202x "));
	}

	@Test
	public void fastWordFromEditorIsSuggestedAfterItsWord() {
		EditText field = Host.field();
		TSwipe ime = keyboard(field);
		FastWordEditor editor = Robolectric.buildActivity(FastWordEditor.class).setup().get();
		editor.findViewById(R.id.add_button).performClick();
		EditorsTest.answer(EditorsTest.fill(R.id.word_edit, "hello", R.id.next_words_edit, "World;There"), AlertDialog.BUTTON_POSITIVE);

		KeyboardViewEx kv = Host.keyboardView(ime);
		Host.type(kv, "h", "e", "l");
		words(ime);
		press(bar(ime), "hello", 50);
		assertEquals("Hello", field.getText().toString().trim());
		assertEquals("world there ", words(ime));
	}

	@Test
	public void databaseWordFromEditorIsSwipedAndSuggested() {
		EditText field = Host.field();
		TSwipe ime = keyboard(field);
		DatabaseEditor editor = Robolectric.buildActivity(DatabaseEditor.class).setup().get();
		EditorsTest.addWord(editor, "Quokkas", "900");

		KeyboardViewEx kv = Host.keyboardView(ime);
		Host.type(kv, "q", "u", "o");
		assertTrue(words(ime).contains(" quokkas "));
		space(kv);
		swipe(kv, "quokkas");
		assertEquals("Quo quokkas", field.getText().toString());
	}

	@Test
	public void contactNamesAreLearnedAsWordsWhenTheSettingIsOn() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ContentValues zara = new ContentValues();
		zara.put(ContactsContract.Contacts.DISPLAY_NAME, "Zara  Quillbert");
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, zara);
		EditText field = Host.field();
		TSwipe ime = keyboard(field);
		KeyboardViewEx kv = Host.keyboardView(ime);
		Host.type(kv, "z", "a", "r");
		assertFalse(words(ime).contains("zara"));

		PreferenceManager.getDefaultSharedPreferences(ime).edit().putBoolean("swipe_load_contacts", true).commit();
		space(kv);
		Host.type(kv, "q", "u", "i", "l", "l");
		assertEquals("quill quillbert ", words(ime));
	}

	/** Android's contacts provider, as the host fills it: contacts with their display names. */
	public static class Contacts extends ContentProvider {
		final List<String> names = new ArrayList<String>();

		@Override public boolean onCreate() { return true; }

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			names.add(values.getAsString(ContactsContract.Contacts.DISPLAY_NAME));
			return Uri.withAppendedPath(uri, Integer.toString(names.size()));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
			for (int i = 0; i < names.size(); i++) c.addRow(new Object[] {i + 1, names.get(i)});
			return c;
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	// --- helpers

	/** The keyboard on the field, after its dictionary has loaded. */
	static TSwipe keyboard(EditText field) {
		TSwipe ime = Host.keyboard(field);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		return ime;
	}

	/** An item added in its Settings editor, scored above the others. */
	static void addScored(Class<? extends android.app.Activity> editor, int textId, String text) {
		Robolectric.buildActivity(editor).setup().get().findViewById(R.id.add_button).performClick();
		EditorsTest.answer(EditorsTest.fill(textId, text, R.id.score_edit, "1000"), AlertDialog.BUTTON_POSITIVE);
	}

	/** What showEmotion and showMathSymbol do once registered: the list on the suggestion bar. */
	static void show(TSwipe ime, List<CharSequence> list, int type) {
		ReflectionHelpers.callInstanceMethod(ime, "showSuggestionsPopup");
		ReflectionHelpers.callInstanceMethod(ime, "setSuggestionsWords", ClassParameter.from(List.class, list),
				ClassParameter.from(boolean.class, false), ClassParameter.from(int.class, type));
	}

	/** A tap on the space key (base code 62). */
	static void space(KeyboardViewEx kv) {
		KeyboardLayout layout = kv.getCurrentLayout();
		for (int i = 0; i < layout.getKeyCount(); i++) {
			KeyboardLayout.SectionKey k = layout.getKey(i);
			if (k.m_nBaseCode == 62) Host.tap(kv, k.m_x + k.m_nWidth / 2, k.m_y + k.m_nHeight / 2);
		}
		ShadowLooper.idleMainLooper();
	}

	/** A finger drawn through the centres of the word's keys, 8 samples 16 ms apart from key to key. */
	static void swipe(KeyboardViewEx kv, String word) {
		long t0 = SystemClock.uptimeMillis(), t = t0;
		KeyboardLayout.SectionKey k = Host.key(kv, word.substring(0, 1));
		int x = k.m_x + k.m_nWidth / 2, y = k.m_y + k.m_nHeight / 2;
		kv.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i < word.length(); i++) {
			k = Host.key(kv, word.substring(i, i + 1));
			int x2 = k.m_x + k.m_nWidth / 2, y2 = k.m_y + k.m_nHeight / 2;
			for (int s = 1; s <= 8; s++) {
				kv.dispatchTouchEvent(MotionEvent.obtain(t0, t += 16, MotionEvent.ACTION_MOVE, x + (x2 - x) * s / 8, y + (y2 - y) * s / 8, 0));
			}
			x = x2;
			y = y2;
		}
		kv.dispatchTouchEvent(MotionEvent.obtain(t0, t + 16, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	static SuggestionsView bar(TSwipe ime) {
		return ReflectionHelpers.getField(ime, "m_SuggestionsBarView");
	}

	/** The words on the suggestion bar, once its delayed update has run. */
	static String words(TSwipe ime) {
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		StringBuilder sb = new StringBuilder();
		for (SuggestionWord w : bar(ime).m_WordList) sb.append(w.word).append(' ');
		return sb.toString();
	}

	/** A finger on the word where the bar drew it, held for ms. */
	static void press(SuggestionsView bar, String word, long ms) {
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
		for (SuggestionWord w : bar.m_WordList) {
			if (!w.word.equals(word)) continue;
			long t = SystemClock.uptimeMillis();
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w.r.centerX(), w.r.centerY(), 0));
			ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, w.r.centerX(), w.r.centerY(), 0));
			ShadowLooper.idleMainLooper();
			return;
		}
		throw new AssertionError(word + " is not on the bar");
	}
}
