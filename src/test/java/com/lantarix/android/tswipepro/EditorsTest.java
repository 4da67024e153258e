/*
 * Robolectric tests for the Settings editors of emoticons, math symbols, fast messages, fast words
 * and the word database. Each test first opens the keyboard, because its service chooses the
 * folder the editors work in. It then drives an editor as a user would: buttons, dialog fields,
 * list clicks, long presses and the menu strip. Finally it checks list rows, word counts, dialog
 * titles, toasts and files. Dialogs are always reached as the latest AlertDialog, and the main
 * looper is idled after each answer so the editor's reload has run before the list is read. List
 * rows are maps from column keys to strings; rows joins the chosen columns, each followed by a
 * space. EditorsKeyboardTest shares these helpers.
 */
package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Settings editors, each on the word database the keyboard's service opened. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
	/**
	 * As if the app's process ended: the native dictionaries and the folder DatabaseManager keeps would outlive the test in
	 * this JVM (and the next keyboard would carry this test's files to the next test's folder as a change of storage).
	 */
	@After
	public void end() {
		newProcess();
	}

	/**
	 * Languages 1 to 6 are released one by one, then the static folder path is emptied, so the
	 * next keyboard chooses its folder afresh.
	 */
	static void newProcess() {
		for (int lang = 1; lang <= 6; lang++) Native.dbRelease(lang);
		ReflectionHelpers.setStaticField(DatabaseManager.class, "m_DatabasePath", "");
	}

	@Test
	public void emotionEditorAddsEditsAndDeletesEmoticons() {
		editScored(EmotionEditor.class, R.id.word_list, R.id.word_edit, "word");
	}

	@Test
	public void mathSymbolEditorAddsEditsAndDeletesSymbols() {
		editScored(MathSymbolEditor.class, R.id.word_list, R.id.word_edit, "word");
	}

	@Test
	public void fastMessageEditorAddsEditsAndDeletesMessages() {
		editScored(FastMessageEditor.class, R.id.message_list, R.id.message_edit, "message");
	}

	/** The three editors of scored items: rows best first; an empty text saves nothing, an empty score is 0. */
	static void editScored(Class<? extends Activity> editor, int listId, int textId, String key) {
		// The keyboard must exist first so the editor opens the database in the folder its service
		// chose.
		keyboard();
		Activity a = Robolectric.buildActivity(editor).setup().get();
		ListView list = (ListView) a.findViewById(listId);
		int n = list.getCount();
		// Each of these editors starts with items in its list, so the new rows can be counted
		// against n.
		assertTrue(n > 0);

		a.findViewById(R.id.add_button).performClick();
		answer(fill(textId, "<one>", R.id.score_edit, "900"), AlertDialog.BUTTON_POSITIVE);
		// The row count goes up by one, and the new item is row 0 because 900 ranks it first.
		assertEquals(n + 1, list.getCount());
		assertEquals("<one>", row(list, 0).get(key));
		assertEquals("900", row(list, 0).get("score"));

		a.findViewById(R.id.add_button).performClick();
		// An empty text is not saved, so the count stays at n + 1.
		answer(fill(textId, "", R.id.score_edit, "5"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(n + 1, list.getCount());

		// A click on a row opens the edit dialog holding that row's values; saving it replaces the
		// row, so the count is unchanged.
		list.performItemClick(null, 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("<one>", text(d, textId));
		assertEquals("900", text(d, R.id.score_edit));
		answer(fill(textId, "<two>", R.id.score_edit, "800"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(n + 1, list.getCount());
		assertEquals("<two>", row(list, 0).get(key));

		longPress(list, 0);
		// The delete question quotes the item's text.
		assertEquals("Delete \"<two>\"?", title());
		answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(n, list.getCount());
		assertFalse("<two>".equals(row(list, 0).get(key)));

		// The add dialog opens empty after an edit.
		a.findViewById(R.id.add_button).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("", text(d, textId) + text(d, R.id.score_edit));
		// An empty score is saved as 0, which rows shows as " <three> 0 " between other rows.
		answer(fill(textId, "<three>", R.id.score_edit, ""), AlertDialog.BUTTON_POSITIVE);
		assertEquals(n + 1, list.getCount());
		assertTrue(rows(list, key, "score").contains(" <three> 0 "));
	}

	@Test
	public void aRepeatedEmoticonIsKeptOnceWhenTheDatabaseOpensAgain() {
		keyboard();
		Activity a = Robolectric.buildActivity(EmotionEditor.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.word_list);
		int n = list.getCount();
		a.findViewById(R.id.add_button).performClick();
		// The emoticon is added with a score of 7, which raises the count to n + 1.
		answer(fill(R.id.word_edit, ":)", R.id.score_edit, "7"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(n + 1, list.getCount());
		// In a second editor the count is n again: the added emoticon repeated one already in the
		// list, and only one copy is kept when the database opens again.
		a = Robolectric.buildActivity(EmotionEditor.class).setup().get();
		assertEquals(n, ((ListView) a.findViewById(R.id.word_list)).getCount());
	}

	@Test
	public void fastWordEditorAddsSearchesEditsAndDeletesFastWords() {
		keyboard();
		FastWordEditor a = Robolectric.buildActivity(FastWordEditor.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.word_list);
		a.findViewById(R.id.add_button).performClick();
		answer(fill(R.id.word_edit, "brb", R.id.next_words_edit, "be;right;back"), AlertDialog.BUTTON_POSITIVE);
		a.findViewById(R.id.add_button).performClick();
		answer(fill(R.id.word_edit, "brt", R.id.next_words_edit, ""), AlertDialog.BUTTON_POSITIVE);
		// Both words are listed, including the one with no next words.
		assertEquals(2, list.getCount());

		search(a, "br");
		// An empty next-words value shows as nothing between two spaces.
		assertEquals("brb be;right;back brt  ", rows(list, "word", "next_words"));

		list.performItemClick(null, 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("be;right;back", text(d, R.id.next_words_edit));
		// The next words are saved in lower case, as the search after it shows.
		answer(fill(R.id.next_words_edit, "Be;Right;Back;Soon"), AlertDialog.BUTTON_POSITIVE);
		// The search button runs the search again with the keyword still in the field.
		a.findViewById(R.id.search_button).performClick();
		assertEquals("brb be;right;back;soon brt  ", rows(list, "word", "next_words"));

		longPress(list, 0);
		assertEquals("Delete \"brb\"?", title());
		answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// After the delete the list loses the row at once, with no new search.
		assertEquals("brt  ", rows(list, "word", "next_words"));
		search(a, "br");
		assertEquals("brt  ", rows(list, "word", "next_words"));

		// An edit that renames the word replaces its row; the add dialog then opens empty.
		list.performItemClick(null, 0, 0);
		// Only the word field is changed; the edit replaces the old row instead of adding a row.
		answer(fill(R.id.word_edit, "bru"), AlertDialog.BUTTON_POSITIVE);
		search(a, "br");
		assertEquals("bru  ", rows(list, "word", "next_words"));
		a.findViewById(R.id.add_button).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("", text(d, R.id.word_edit) + text(d, R.id.next_words_edit));
	}

	@Test
	public void databaseEditorSwitchesLanguageSearchesCountsAddsEditsAndDeletes() {
		keyboard();
		DatabaseEditor a = Robolectric.buildActivity(DatabaseEditor.class).setup().get();
		// Idling lets the editor's posted load finish before the count is read.
		ShadowLooper.idleMainLooper();
		TextView count = (TextView) a.findViewById(R.id.word_count);
		int en = Native.dbGetWordCount(1);
		assertTrue(en > 1000);
		// The count label shows the native word count of language 1.
		assertEquals("Words: " + en, count.getText().toString());
		Spinner lang = (Spinner) a.findViewById(R.id.lang_spin);
		// Selection 1 of the spinner is language 2 here; its count differs from the first
		// language's, which shows that the editor switched.
		lang.setSelection(1);
		// The spinner's selection callback is posted, so the looper must run before the count
		// changes.
		ShadowLooper.idleMainLooper();
		int th = Native.dbGetWordCount(2);
		assertTrue(th > 0 && th != en);
		assertEquals("Words: " + th, count.getText().toString());
		lang.setSelection(0);
		ShadowLooper.idleMainLooper();

		ListView list = (ListView) a.findViewById(R.id.word_list);
		search(a, "hel");
		assertTrue(list.getCount() > 1);
		// The search matches by prefix: every listed word begins with the keyword.
		for (int i = 0; i < list.getCount(); i++) assertTrue(row(list, i).get("word").startsWith("hel"));

		a.findViewById(R.id.add_button).performClick();
		answer(fill(R.id.word_edit, "Zorblat", R.id.freq_edit, "77"), AlertDialog.BUTTON_POSITIVE);
		// Adding a word raises the label's count by one, and the word is stored in lower case.
		assertEquals("Words: " + (en + 1), count.getText().toString());
		search(a, "zorb");
		assertEquals("zorblat 77 ", rows(list, "word", "freq"));

		list.performItemClick(null, 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("77", text(d, R.id.freq_edit));
		answer(fill(R.id.freq_edit, "120"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("zorblat 120 ", rows(list, "word", "freq"));
		search(a, "zorb");
		assertEquals("zorblat 120 ", rows(list, "word", "freq"));

		longPress(list, 0);
		assertEquals("Delete \"zorblat\"?", title());
		answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// The deleted word was the only result, so the list is empty.
		assertEquals(0, list.getCount());
		assertEquals("Words: " + en, count.getText().toString());

		// An empty word is refused by the dictionary; an empty frequency is 0.
		addWord(a, "", "5");
		// The refused word is reported in a toast, and the count stays unchanged.
		assertEquals("Could not add \"\"", ShadowToast.getTextOfLatestToast());
		assertEquals("Words: " + en, count.getText().toString());
		addWord(a, "Quarkle", "");
		// The word keeps its capital, unlike the words added through the dialog above, and its
		// empty frequency is saved as 0.
		assertEquals("Quarkle 0 ", rows(list, "word", "freq"));
	}

	@Test
	public void databaseEditorOnVersion2DictionaryAddsAndDeletesWordsWithSecondForms() throws IOException {
		keyboard();
		// The version-2 file is written after the keyboard opened and before the editor opens, so
		// the editor loads it when spinner entry 2 is selected.
		write(new File(folder(), "tswipe_ja.db"), "#tswipe-db 2\n\u3055\u304f\u3089\t\u685c\t300\n");
		DatabaseEditor a = Robolectric.buildActivity(DatabaseEditor.class).setup().get();
		ShadowLooper.idleMainLooper();
		((Spinner) a.findViewById(R.id.lang_spin)).setSelection(2);
		ShadowLooper.idleMainLooper();
		TextView count = (TextView) a.findViewById(R.id.word_count);
		assertEquals("Words: 1", count.getText().toString());

		a.findViewById(R.id.add_button).performClick();
		answer(fill(R.id.word_edit, "\u306f\u306a", R.id.word_v2_edit, "\u82b1", R.id.freq_edit, "40"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Words: 2", count.getText().toString());
		ListView list = (ListView) a.findViewById(R.id.word_list);
		search(a, "\u306f\u306a");
		// A version-2 row holds word, second form and frequency.
		assertEquals("\u306f\u306a \u82b1 40 ", rows(list, "word", "word_v2", "freq"));
		// The adapter's view shows the second form in its own text view.
		assertEquals("\u82b1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.word_v2)).getText().toString());

		longPress(list, 0);
		// On a version-2 dictionary the delete question joins the word and its second form with a
		// comma.
		assertEquals("Delete \"\u306f\u306a, \u82b1\"?", title());
		answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Words: 1", count.getText().toString());
	}

	@Test
	public void databaseEditorBacksUpRestoresExportsImportsAndCopiesTheOriginal() throws IOException {
		keyboard();
		DatabaseEditor a = Robolectric.buildActivity(DatabaseEditor.class).setup().get();
		ShadowLooper.idleMainLooper();
		MenuView menu = (MenuView) a.findViewById(R.id.tab);
		ListView list = (ListView) a.findViewById(R.id.word_list);

		menuItem(menu, 1);  // Backup
		assertEquals("Dictionary backed up", ShadowToast.getTextOfLatestToast());
		// The backup goes to a backup folder inside the database folder, under the dictionary's
		// own file name.
		assertTrue(new File(folder(), "backup/tswipe_en.db").isFile());
		addWord(a, "zorblat", "77");
		menuItem(menu, 2);  // Restore
		assertEquals("Dictionary restored", ShadowToast.getTextOfLatestToast());
		search(a, "zorblat");
		// The restore removes the word added after the backup.
		assertEquals(0, list.getCount());

		addWord(a, "zorblat", "77");
		menuItem(menu, 3);  // Export: the user words, UTF-16 with its byte order mark
		assertEquals("Words exported", ShadowToast.getTextOfLatestToast());
		assertEquals("\ufeffzorblat\t77\n", new String(Files.readAllBytes(new File(folder(), "tswipe_en_export.txt").toPath()),
				StandardCharsets.UTF_16BE));
		search(a, "zorblat");
		longPress(list, 0);
		// The word is deleted before the import so that only the import can bring it back.
		answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		menuItem(menu, 4);  // Import
		assertEquals("Words imported", ShadowToast.getTextOfLatestToast());
		search(a, "zorblat");
		assertEquals("zorblat 77 ", rows(list, "word", "freq"));

		menuItem(menu, 0);  // Original
		assertEquals("Original dictionary restored", ShadowToast.getTextOfLatestToast());
		search(a, "zorblat");
		// Copying the original back drops the user's words, imported ones included.
		assertEquals(0, list.getCount());
	}

	@Test
	public void importTakesTheLineFormsOfAnExportAndSkipsAFileWithoutItsMark() throws IOException {
		keyboard();
		// An empty version-2 Japanese dictionary, so the count after the import is the number of
		// imported lines.
		write(new File(folder(), "tswipe_ja.db"), "#tswipe-db 2\n");
		Files.write(new File(folder(), "tswipe_ja_export.txt").toPath(),
				"\ufeff\u307f\u305a\t\u6c34\t20\n\u3084\u307e\t30\n\u304b\u308f\n".getBytes(StandardCharsets.UTF_16BE));
		// This file has no byte order mark, so the import skips it and the word is not found in
		// English.
		Files.write(new File(folder(), "tswipe_en_export.txt").toPath(), "zorblat\t77\n".getBytes(StandardCharsets.UTF_16BE));
		DatabaseEditor a = Robolectric.buildActivity(DatabaseEditor.class).setup().get();
		ShadowLooper.idleMainLooper();
		menuItem((MenuView) a.findViewById(R.id.tab), 4);  // Import
		ListView list = (ListView) a.findViewById(R.id.word_list);
		search(a, "zorblat");
		// The import skipped the file without its mark, so the word is absent.
		assertEquals(0, list.getCount());

		((Spinner) a.findViewById(R.id.lang_spin)).setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals("Words: 3", ((TextView) a.findViewById(R.id.word_count)).getText().toString());
		String[] words = {"\u307f\u305a", "\u3084\u307e", "\u304b\u308f"};
		StringBuilder found = new StringBuilder();
		for (String w : words) {
			search(a, w);
			found.append(rows(list, "word", "word_v2", "freq"));
		}
		// word, second form, frequency / word, frequency / word alone (the dictionary's least frequency)
		assertEquals("\u307f\u305a \u6c34 20 \u3084\u307e  30 \u304b\u308f  1 ", found.toString());
	}

	// --- helpers

	/** The keyboard as Android runs it: its service chooses the folder of the word database the editors share. */
	static TSwipe keyboard() {
		// Waits for the dictionary as the keyboard tests do, so the database is ready before any
		// editor opens.
		return EditorsKeyboardTest.keyboard(Host.field());
	}

	/** The folder of the word database (external storage, as the default settings have it). */
	static File folder() {
		// Matches the files the tests write and read, such as backup/tswipe_en.db.
		return new File(Environment.getExternalStorageDirectory(), "lantarix");
	}

	static void search(Activity a, String keyword) {
		((EditText) a.findViewById(R.id.keyword_edit)).setText(keyword);
		a.findViewById(R.id.search_button).performClick();
	}

	static void addWord(Activity a, String word, String freq) {
		a.findViewById(R.id.add_button).performClick();
		answer(fill(R.id.word_edit, word, R.id.freq_edit, freq), AlertDialog.BUTTON_POSITIVE);
	}

	/** A tap on an item of the editor's menu strip where it drew it, and Yes to its question. */
	static void menuItem(MenuView menu, int item) {
		// Drawn first, so the strip is laid out and has a height for the tap.
		Host.draw(menu);
		// Pixels in 10 mm: densityDpi / 25.4 is pixels per mm, truncated to int, then multiplied
		// by 10; e.g. 160 dpi gives 6 * 10 = 60.
		int w = (int) (menu.getResources().getDisplayMetrics().densityDpi / 25.4f) * 10;
		// Taps the middle of the item after a 1 mm margin; with w = 60 and item 2 the tap lands at
		// x = 6 + 120 + 30 = 156, halfway down.
		Host.tap(menu, w / 10 + w * item + w / 2, menu.getHeight() / 2);
		// Each menu item asks first, so the tap is followed by Yes.
		answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
	}

	/** The rows' values under the keys, each followed by a space. */
	static String rows(ListView list, String... keys) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// A row lacking a key adds the text null.
			for (String k : keys) sb.append(row(list, i).get(k)).append(' ');
		}
		return sb.toString();
	}

	static void write(File f, String text) throws IOException {
		// Creates the folder first, as the test may write before any database is opened.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> row(ListView list, int i) {
		return (Map<String, String>) list.getItemAtPosition(i);
	}

	/** The dialog on screen, with its fields filled: id, text, id, text, ... */
	static AlertDialog fill(Object... fields) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The arguments come in pairs of view id and text.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		return d;
	}

	static String text(AlertDialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The title of the dialog on screen. */
	static String title() {
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	static void answer(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Lets the work posted by the button's handler run before the caller checks the list.
		ShadowLooper.idleMainLooper();
	}

	/** A long press on the row (a finger held, then lifted), then the first item (Delete) of the menu it opens. */
	static void longPress(ListView list, int i) {
		// The rows must be laid out before one is found by its place on screen.
		ShadowLooper.idleMainLooper();
		View row = list.getChildAt(i - list.getFirstVisiblePosition());
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding for twice the long-press timeout makes the press count as a long press.
		Host.idle(ViewConfiguration.getLongPressTimeout() * 2);
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		// Item 0 of the menu opened by the long press is Delete, which opens the question answered
		// by the caller.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
	}
}
