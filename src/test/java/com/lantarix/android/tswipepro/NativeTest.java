/*
 * Drives the native tswipe library through DatabaseManager, TSwipe and the static Native calls.
 * Dictionaries are checked against the asset parts they are installed from; words are added,
 * scored and deleted across a release and reload; swipes type words; licence keys are refused; and
 * the case, direction, script and word-break helpers are checked on several scripts.
 */
package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The native library tswipe, through the classes that call it as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {
	/**
	 * SAWATDI is 6 chars and KHRAP 4, the lengths the Thai word break below returns for them.
	 */
	static final String SAWATDI = "\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35", KHRAP = "\u0e04\u0e23\u0e31\u0e1a";

	@Test
	public void dictionariesInstalledOnFirstStartThenAWordIsAddedFoundAndDeleted() throws IOException {
		File en = new File(folder(), "tswipe_en.db"), th = new File(folder(), "tswipe_th.db");
		// The English dictionary file is absent until the keyboard's first start installs it.
		assertFalse(en.exists());
		TSwipe ime = Host.keyboard(Host.field());
		// Each installed file is byte for byte its asset parts .0 and .1 joined in order.
		assertArrayEquals(assets(ime, "tswipe_en"), Files.readAllBytes(en.toPath()));
		assertArrayEquals(assets(ime, "tswipe_th"), Files.readAllBytes(th.toPath()));

		DatabaseManager dm = ime.getDatabaseManager();
		// Language 1 is English and 2 Thai; each word found comes back with its stored frequency.
		assertEquals("[hello 10000]", words(dm, 1, "hello"));
		assertEquals("[aardvark 5000]", words(dm, 1, "aardvark"));  // from the second part, tswipe_en.1
		assertEquals("[" + SAWATDI + " 2000]", words(dm, 2, SAWATDI));
		assertTrue(dm.countWords(1) > 5000);

		// 'Blorft' comes back lowercased at 700; setWordFreq with true adds 1000 to it, so the
		// reload reads 700 + 1000 = 1700.
		assertTrue(dm.addUserWord(1, "Blorft", "", 700));
		assertTrue(dm.setWordFreq(1, "blorft", 1000, true));  // a picked word gains frequency
		dm.releaseDB(1);                                       // read back from the file written
		assertEquals("[blorft 1700]", words(dm, 1, "blorft"));
		// Delete works once and then returns false; the word stays absent after another release,
		// so the deletion reached the file.
		assertTrue(dm.deleteWord(1, "blorft", ""));
		assertEquals("[]", words(dm, 1, "blorft"));
		assertFalse(dm.deleteWord(1, "blorft", ""));
		dm.releaseDB(1);
		assertEquals("[]", words(dm, 1, "blorft"));
		assertEquals("[hello 10000]", words(dm, 1, "hello"));
	}

	@Test
	public void damagedDictionaryIsInstalledAgainFromTheAssets() throws IOException {
		TSwipe ime = Host.keyboard(Host.field());
		DatabaseManager dm = ime.getDatabaseManager();
		// After releaseDB the count reads 0 until initDB runs again.
		assertTrue(dm.initDB(1));
		dm.releaseDB(1);
		assertEquals(0, dm.countWords(1));
		File en = new File(folder(), "tswipe_en.db");
		try (FileOutputStream out = new FileOutputStream(en)) {
			out.write("hello\t10\n".getBytes());  // no header line: not a dictionary
		}
		// initDB refuses the headerless file and rewrites it from the assets, so the second initDB
		// succeeds.
		assertFalse(dm.initDB(1));
		assertArrayEquals(assets(ime, "tswipe_en"), Files.readAllBytes(en.toPath()));
		assertTrue(dm.initDB(1));
		assertEquals("[hello 10000]", words(dm, 1, "hello"));
	}

	@Test
	public void swipesOverHelloThenWorldTypeThoseWords() {
		EditText field = Host.field();
		TSwipe ime = Host.keyboard(field);
		KeyboardViewEx kv = Host.keyboardView(ime);
		Host.swipe(kv, "hello", true);
		// The first word is capitalized at the start of the field; the next follows after a space.
		assertEquals("Hello", field.getText().toString());
		Host.swipe(kv, "world", true);
		assertEquals("Hello world", field.getText().toString());
		assertTrue(ime.isEnableSwipe());  // the licence action after each match turned nothing off
	}

	@Test
	public void typedWordSuggestsItselfFirstThenLongerWordsAndNeighbourKeyTypos() {
		DatabaseManager dm = Host.keyboard(Host.field()).getDatabaseManager();
		List<CharSequence> list = new ArrayList<CharSequence>();
		// The lowercased input comes first even when typed with a capital; only the first two
		// candidates are checked.
		dm.getCandidate(1, list, "Hell", null);
		assertEquals("[hell, hello]", list.subList(0, 2).toString());
		list.clear();
		dm.getCandidate(1, list, "hwllo", null);  // w lies next to e
		assertEquals("[hello]", list.toString());
		list.clear();
		dm.getCandidate(1, list, "h", null);       // one letter is not looked up
		assertEquals("[]", list.toString());
	}

	@Test
	public void licenceRefusesAndTheKeyboardStaysUnregistered() {
		TSwipe ime = Host.keyboard(Host.field());
		Context c = ime.getApplicationContext();
		// Three keys of different shapes, the empty one included: each is refused, leaves action 0
		// and gives null from enBase64Decode.
		for (String key : new String[] {"", "0123-4567-89AB-CDEF", "aGVsbG8="}) {
			assertFalse(Native.regVerifyKey(c, Build.VERSION.SDK_INT, Build.MODEL, key));
			assertEquals(0, Native.regGetAction());
			assertNull(Native.enBase64Decode(key));
		}
		// A key kept in the preferences is refused too; after the main looper runs, the keyboard
		// is still unregistered.
		Host.prefs().edit().putString("key", "0123-4567-89AB-CDEF").commit();
		assertFalse(ime.getLicense().verifyKey());
		ShadowLooper.idleMainLooper();
		assertFalse(ime.isRegistered());
	}

	@Test
	public void thaiMarksCaseAndBaseCharacters() {
		// A following vowel, above/below vowel or tone mark cannot start a word; a leading vowel cannot end one.
		for (char c : "\u0e30\u0e31\u0e32\u0e34\u0e38\u0e47\u0e48\u0e4c\u0e46".toCharArray()) {
			assertFalse(c + " starts", Native.isFirstChar(c));
			assertTrue(c + " ends", Native.isLastChar(c));
		}
		for (char c : "\u0e40\u0e41\u0e42\u0e43\u0e44".toCharArray()) {
			assertTrue(c + " starts", Native.isFirstChar(c));
			assertFalse(c + " ends", Native.isLastChar(c));
		}
		// A Thai consonant may both start and end a word; a space cannot start one and a full stop
		// cannot end one.
		assertTrue(Native.isFirstChar('\u0e01') && Native.isLastChar('\u0e01') && Native.isFirstChar('a'));
		assertFalse(Native.isFirstChar(' ') || Native.isLastChar('.'));

		// ß has no single upper-case letter and stays ß.
		assertEquals("ÀÉÎ ΣΩ ПРИВЕТ STRAßE ŸŁ", Native.ucToUpperCaseWord("àéî σω привет straße ÿł"));
		assertEquals("àéî σω привет ÿł", Native.ucToLowerCaseWord("ÀÉÎ ΣΩ ПРИВЕТ ŸŁ"));
		assertEquals("hELLO wORLD", Native.ucToInvertCaseWord("Hello World"));
		// Only the first letter is raised; the rest stays as typed, so mcDonald gives McDonald.
		assertEquals("ÉCole McDonald", Native.ucToCapitalizeWord("éCole") + " " + Native.ucToCapitalizeWord("mcDonald"));
		assertEquals('Ñ', Native.ucToUpperCase('ñ'));
		assertEquals('ж', Native.ucToLowerCase('Ж'));
		assertTrue(Native.ucIsLowerCaseWord("école") && Native.ucIsUpperCaseWord("ÉCOLE") && Native.ucIsCapitalizeWord("École"));
		assertFalse(Native.ucIsCapitalizeWord("ÉcOle") || Native.ucIsLowerCaseWord("123") || Native.ucIsUpperCaseWord("École"));

		// Diacritics are dropped letter by letter, Ł becoming L; punctuation and spaces pass
		// through.
		assertEquals("Creme Brulee, Lodz, Sao Paulo, Zurich", Native.ucToBaseWord("Crème Brûlée, Łódź, São Paulo, Zürich"));
		assertEquals("Æß" + SAWATDI, Native.ucToBaseWord("Æß" + SAWATDI));  // no base letter: kept
	}

	@Test
	public void directionsScriptsAndWordBreaks() {
		DatabaseManager dm = Host.keyboard(Host.field()).getDatabaseManager();
		// Directions 1..8 clockwise from north, between the keys the English layout added.
		String[][] moves = {{"b", "y"}, {"h", "u"}, {"h", "j"}, {"h", "n"}, {"h", "b"}, {"h", "v"}, {"h", "g"}, {"h", "y"}};
		// moves[d - 1] goes from its first key to its second; b to y, straight up, is direction 1.
		for (int d = 1; d <= 8; d++) {
			assertEquals(moves[d - 1][0] + moves[d - 1][1], d,
					Native.osGetDirection(Native.osGetCharIndex(moves[d - 1][0].charAt(0)), Native.osGetCharIndex(moves[d - 1][1].charAt(0))));
		}
		assertEquals(0, Native.osGetDirection(Native.osGetCharIndex('h'), Native.osGetCharIndex('h')));
		assertEquals(-1, Native.osGetCharIndex('\u0e01'));  // no Thai key on the English layout
		// lineDegree measures clockwise from up, with y growing downwards: (0,0) to (0,-9) is 0,
		// to (9,0) 90; (5,5) to (0,10), down-left, is 225; a zero-length line gives -1.
		assertEquals("0 90 180 270 225 -1", Math.round(Native.lineDegree(0, 0, 0, -9)) + " " + Math.round(Native.lineDegree(0, 0, 9, 0))
				+ " " + Math.round(Native.lineDegree(0, 0, 0, 9)) + " " + Math.round(Native.lineDegree(0, 0, -9, 0))
				+ " " + Math.round(Native.lineDegree(5, 5, 0, 10)) + " " + Math.round(Native.lineDegree(3, 3, 3, 3)));

		// An apostrophe still makes an English word but an accented letter only a Latin one; the
		// empty string is no English word.
		assertTrue(Native.dbIsENWord("don't") && Native.dbIsLatinWord("café") && Native.dbIsTHWord(SAWATDI));
		assertFalse(Native.dbIsENWord("café") || Native.dbIsLatinWord(SAWATDI) || Native.dbIsTHWord("thai") || Native.dbIsENWord(""));
		assertTrue(Native.dbIsAsianWord("日本語") && Native.dbIsAsianWord(KHRAP) && Native.dbIsJA('か') && Native.dbIsZH('中'));
		assertFalse(Native.dbIsAsianWord("abc") || Native.dbIsJA('中') || Native.dbIsTH('a'));

		// Word break: runs of letters, spaces and marks; Thai text split by the Thai dictionary.
		assertEquals("[5, 1, 1, 5]", Arrays.toString(Native.dbWordBreak("hello, world", 0)));
		// 'hello, world' broke into word, comma, space, word: 5, 1, 1, 5. With the Thai dictionary
		// loaded, the Thai run splits into its two words, 6 and 4.
		assertTrue(dm.initDB(2));
		assertEquals("[6, 4, 1, 2]", Arrays.toString(Native.dbWordBreak(SAWATDI + KHRAP + " ok", 0)));
		// An empty string gives null, not an empty array.
		assertNull(Native.dbWordBreak("", 0));
	}

	/** The words found by their keys, each with its frequency, as the word editor lists them. */
	static String words(DatabaseManager dm, int lang, String keyword) {
		// Joins the parallel lists words and freqs as '[word freq, word freq]'; none found gives
		// '[]'.
		List<String> words = new ArrayList<String>(), v2 = new ArrayList<String>(), freqs = new ArrayList<String>();
		dm.listWords(lang, words, v2, freqs, keyword, true);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < words.size(); i++) s.append(i > 0 ? ", " : "").append(words.get(i)).append(' ').append(freqs.get(i));
		return "[" + s + "]";
	}

	static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "lantarix");
	}

	/** The parts base.0 and base.1 of the assets, one after the other. */
	static byte[] assets(Context c, String base) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < 2; i++) out.write(c.getAssets().open(base + "." + i).readAllBytes());
		return out.toByteArray();
	}
}
