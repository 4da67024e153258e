/*
 * Robolectric tests that check the keyboard and the Settings editors through each other: a change
 * made in an editor must show up in what the keyboard offers, and the keyboard's add and delete
 * word actions must reach the Database editor. Each test opens the keyboard on a field, waits for
 * its dictionary, then types or presses on the suggestion bar. It reads the bar's words as one
 * string, each word followed by a space. Private members of the service are reached by reflection.
 * The after-hook resets the process-wide database state so the next test opens its own files.
 */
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
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What the editors change reaches the keyboard; the keyboard's add and delete word go through the Database editor. */
@RunWith(RobolectricTestRunner.class)
public class EditorsKeyboardTest {
	/**
	 * Releases the native dictionaries and clears the static database folder through the shared
	 * reset, so no test sees another test's words.
	 */
	@After
	public void end() {
		EditorsTest.newProcess();
	}

	@Test
	public void keyboardAddsAndDeletesWordsOfVersion2DictionaryInDatabaseEditor() throws IOException {
		// Written before the keyboard opens; each line holds word, second form and frequency
		// separated by tabs, and both words here have an empty second form.
		EditorsTest.write(new File(EditorsTest.folder(), "tswipe_en.db"), "#tswipe-db 2\nhello\t\t500\nhelp\t\t400\n");
		EditText field = Host.field();
		TSwipe ime = keyboard(field);
		KeyboardViewEx kv = Host.keyboardView(ime);
		Host.type(kv, "h", "e", "l");
		// The bar begins with the typed text as the keyboard capitalised it, then the dictionary's
		// two matches.
		assertEquals("Hel help hello ", words(ime));

		// A long press on the typed word adds it; on a version-2 dictionary that is the editor's job.
		Host.press(bar(ime), "Hel", 1100);
		// The long press does not add the word itself: it starts the Database editor with an
		// intent whose extras carry the action, language number 1 and the word.
		Intent add = Shadows.shadowOf(ime).getNextStartedActivity();
		assertEquals("add_word 1 Hel", add.getStringExtra("action") + " " + add.getIntExtra("lang", 0) + " " + add.getStringExtra("word"));
		// Built from that intent, the editor opens its add dialog already holding the word; the
		// test adds a second form and a frequency and confirms.
		DatabaseEditor editor = Robolectric.buildActivity(DatabaseEditor.class, add).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hel", EditorsTest.text(d, R.id.word_edit));
		EditorsTest.answer(EditorsTest.fill(R.id.word_v2_edit, "H2", R.id.freq_edit, "450"), AlertDialog.BUTTON_POSITIVE);
		ListView list = (ListView) editor.findViewById(R.id.word_list);
		EditorsTest.search(editor, "hel");
		// The word is listed in lower case; the empty second forms show as nothing between two
		// spaces.
		assertEquals("hel H2 450 hello  500 help  400 ", EditorsTest.rows(list, "word", "word_v2", "freq"));

		// The keyboard, shown again, offers the new word and its second form; a long press on another word deletes it.
		ime.showWindow(true);
		Host.type(kv, "h", "e", "l");
		assertEquals("hel hel H2 help hello ", words(ime));
		Host.press(bar(ime), "help", 1100);
		// A long press on a word that is already in the dictionary starts the editor with the
		// delete action instead.
		Intent delete = Shadows.shadowOf(ime).getNextStartedActivity();
		assertEquals("delete_word 1 help", delete.getStringExtra("action") + " " + delete.getIntExtra("lang", 0) + " " + delete.getStringExtra("word"));
		editor = Robolectric.buildActivity(DatabaseEditor.class, delete).setup().get();
		list = (ListView) editor.findViewById(R.id.word_list);
		// Opened with the delete intent, the editor lists only that word, so row 0 is the one the
		// long press removes.
		assertEquals("help  400 ", EditorsTest.rows(list, "word", "word_v2", "freq"));
		EditorsTest.longPress(list, 0);
		EditorsTest.answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		EditorsTest.search(editor, "hel");
		assertEquals("hel hello ", EditorsTest.rows(list, "word"));
	}

	@Test
	public void fastMessageFromEditorShowsInFastMessagePopup() {
		TSwipe ime = keyboard(Host.field());
		// A score of 1000 puts the new message ahead of the editor's other messages, so it is item
		// 0 of the popup.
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
		// The lists are filled straight from the service's database manager, the same object the
		// editors wrote to.
		DatabaseManager db = ReflectionHelpers.getField(ime, "m_DatabaseManager");
		// Behind the licence checks of showEmotion and showMathSymbol:
		List<CharSequence> list = new ArrayList<CharSequence>();
		db.getEmotion(list);
		show(ime, list, SuggestionsView.TYPE_EMOTION);
		assertTrue(bar(ime).isEmotion());
		// The added emoticon comes first because of its score of 1000; the symbol below is checked
		// in the same way.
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
		// The next words are entered separated by semicolons.
		EditorsTest.answer(EditorsTest.fill(R.id.word_edit, "hello", R.id.next_words_edit, "World;There"), AlertDialog.BUTTON_POSITIVE);

		KeyboardViewEx kv = Host.keyboardView(ime);
		Host.type(kv, "h", "e", "l");
		// Called only for its wait, so the bar holds the suggestions before one of them is
		// pressed.
		words(ime);
		// A 50 ms press is a tap, not the long press that starts the editor.
		Host.press(bar(ime), "hello", 50);
		assertEquals("Hello", field.getText().toString().trim());
		// After the chosen word the bar offers its fast words, in the order they were entered and
		// in lower case.
		assertEquals("world there ", words(ime));
	}

	@Test
	public void databaseWordFromEditorIsSwipedAndSuggested() {
		EditText field = Host.field();
		TSwipe ime = keyboard(field);
		DatabaseEditor editor = Robolectric.buildActivity(DatabaseEditor.class).setup().get();
		// The word is stored in lower case, as the bar then shows it.
		EditorsTest.addWord(editor, "Quokkas", "900");

		KeyboardViewEx kv = Host.keyboardView(ime);
		Host.type(kv, "q", "u", "o");
		assertTrue(words(ime).contains(" quokkas "));
		Host.tap(kv, Host.key(kv, 62));
		// The swipe is recognised after a delay, hence the wait before the field is read.
		Host.swipe(kv, "quokkas", true);
		Host.idle(500);
		assertEquals("Quo quokkas", field.getText().toString());
	}

	@Test
	public void contactNamesAreLearnedAsWordsWhenTheSettingIsOn() {
		// Registers the Contacts class below under the contacts authority, so the keyboard's
		// queries reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ContentValues zara = new ContentValues();
		zara.put(ContactsContract.Contacts.DISPLAY_NAME, "Zara  Quillbert");
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, zara);
		EditText field = Host.field();
		TSwipe ime = keyboard(field);
		KeyboardViewEx kv = Host.keyboardView(ime);
		Host.type(kv, "z", "a", "r");
		// With the setting off, the contact's name is not offered.
		assertFalse(words(ime).contains("zara"));

		// The setting is changed while the keyboard stays open; by the next word the name has been
		// learned.
		Host.prefs().edit().putBoolean("swipe_load_contacts", true).commit();
		Host.tap(kv, Host.key(kv, 62));
		Host.type(kv, "q", "u", "i", "l", "l");
		// The second part of the name, split at the double space, is offered as a word.
		assertEquals("quill quillbert ", words(ime));
	}

	/** Android's contacts provider, as the host fills it: contacts with their display names. */
	public static class Contacts extends ContentProvider {
		final List<String> names = new ArrayList<String>();

		@Override public boolean onCreate() { return true; }

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only the display name is kept; the returned URI ends with the new row's number,
			// counted from 1.
			names.add(values.getAsString(ContactsContract.Contacts.DISPLAY_NAME));
			return Uri.withAppendedPath(uri, Integer.toString(names.size()));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
			// Every name is returned whatever the selection or sort, with ids 1, 2, ... in
			// insertion order.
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
		// Gives the dictionary time to load before the test types.
		Host.idle(500);
		return ime;
	}

	/** An item added in its Settings editor, scored above the others. */
	static void addScored(Class<? extends android.app.Activity> editor, int textId, String text) {
		Robolectric.buildActivity(editor).setup().get().findViewById(R.id.add_button).performClick();
		// The score of 1000 ranks the item above the editor's other items.
		EditorsTest.answer(EditorsTest.fill(textId, text, R.id.score_edit, "1000"), AlertDialog.BUTTON_POSITIVE);
	}

	/** What showEmotion and showMathSymbol do once registered: the list on the suggestion bar. */
	static void show(TSwipe ime, List<CharSequence> list, int type) {
		// The popup is shown first so that the bar it holds is on screen when the words are set.
		ReflectionHelpers.callInstanceMethod(ime, "showSuggestionsPopup");
		ReflectionHelpers.callInstanceMethod(ime, "setSuggestionsWords", ClassParameter.from(List.class, list),
				ClassParameter.from(boolean.class, false), ClassParameter.from(int.class, type));
	}

	static SuggestionsView bar(TSwipe ime) {
		return ReflectionHelpers.getField(ime, "m_SuggestionsBarView");
	}

	/** The words on the suggestion bar, once its delayed update has run. */
	static String words(TSwipe ime) {
		// Lets the bar's delayed update run before its words are read.
		Host.idle(300);
		StringBuilder sb = new StringBuilder();
		for (String w : Host.words(bar(ime))) sb.append(w).append(' ');
		return sb.toString();
	}
}
