package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lantarix.android.tswipepro.prefs.LanguagesPrefs;
import com.lantarix.android.tswipepro.server.DownloadServer;
import com.lantarix.android.tswipepro.server.OpenWnnProvider;

import java.io.File;
import java.net.BindException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The languages manager opened from the languages settings: a row a language, enabled and ordered there, and the
 * download of a language from the download server's stand-in on this machine, after which the keyboard types it.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {
	DownloadServer server;

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	@Test
	public void languagesAreListedEnabledAndReorderedByDragAndTheKeyboardFollowsTheOrder() throws Exception {
		Host.keyboard(Host.field());
		ListView list = manager();
		assertEquals("English Thai Japanese Spanish Polish Chinese ", names(list));
		View thai = list.getChildAt(1), japanese = list.getChildAt(2);
		assertEquals("Installed", text(thai, R.id.language_installed));
		assertEquals(View.INVISIBLE, thai.findViewById(R.id.language_download).getVisibility());
		assertEquals("", text(japanese, R.id.language_installed));
		assertEquals(View.VISIBLE, japanese.findViewById(R.id.language_download).getVisibility());
		assertFalse(japanese.findViewById(R.id.language_enable).isEnabled());

		thai.findViewById(R.id.language_enable).performClick();
		assertTrue(Host.prefs().getBoolean("th_enable", false));

		// A long press on Thai, then the finger moves up over English and lifts.
		drag(list, 1, 0);
		assertEquals("Thai English Japanese Spanish Polish Chinese ", names(list));
		assertEquals(0, Host.prefs().getInt("th_rank", -1));
		assertEquals(1, Host.prefs().getInt("en_rank", -1));
		assertEquals(5, Host.prefs().getInt("zh_rank", -1));

		KeyboardViewEx kv = Host.keyboardView(Host.keyboard(Host.field()));
		assertEquals(2, kv.getCurrentLayout().getLanguage());

		// Saved ranks that move three languages round are all followed.
		Host.prefs().edit().putInt("zh_rank", 0).putInt("en_rank", 1).putInt("th_rank", 2).putInt("ja_rank", 3)
				.putInt("es_rank", 4).putInt("pl_rank", 5).commit();
		assertEquals("Chinese English Thai Japanese Spanish Polish ", names(manager()));
	}

	@Test
	@Config(qualifiers = "land")
	public void spanishDownloadedFromTheServerIsEnabledThenTypedAndSwipedOnItsLayout() throws Exception {
		startServer();
		Host.keyboard(Host.field());
		ListView list = manager();
		download(list, 3);
		View spanish = list.getChildAt(3);
		assertEquals("Installed", text(spanish, R.id.language_installed));
		assertTrue(new File(folder(), "tswipe_es.db").isFile());
		assertFalse(new File(folder(), "tswipe_fastword_es.csv").exists());
		spanish.findViewById(R.id.language_enable).performClick();
		assertTrue(Host.prefs().getBoolean("es_enable", false));

		EditText field = Host.field();
		TSwipe ime = Host.keyboard(field);
		KeyboardViewEx kv = Host.keyboardView(ime);
		PickersTest.touch(kv, -108, 50);
		assertEquals("es_voice_key_computer_qwerty.xml", kv.getCurrentLayout().getFileName());
		Host.type(kv, "n", "i", "ñ");
		assertTrue(words(ime).contains(" niño niña niños "));
		press(ime, "niño");
		Host.swipe(kv, "mañana", true);
		Host.idle(500);
		assertEquals("Niño mañana", field.getText().toString().trim());
		// The fast words that came with the language follow the word picked.
		Host.type(kv, "h", "o");
		press(ime, "hola");
		assertEquals("Niño mañana hola", field.getText().toString().trim());
		assertEquals("amigo señor mundo ", words(ime));
	}

	@Test
	public void japaneseDownloadedTypesKanaOnItsLayoutsAndTakesCandidatesFromOpenWnn() throws Exception {
		startServer();
		Host.keyboard(Host.field());
		ListView list = manager();
		download(list, 2);
		list.getChildAt(2).findViewById(R.id.language_enable).performClick();
		Host.prefs().edit().putBoolean("openwnn_on", false).commit();

		EditText field = Host.field();
		TSwipe ime = Host.keyboard(field);
		KeyboardViewEx kv = Host.keyboardView(ime);
		PickersTest.touch(kv, -108, 50);
		assertEquals("ja_voice_key_tswipe_l_to_r_hiragana.xml", kv.getCurrentLayout().getFileName());
		// Readings from the dictionary, with their second forms.
		Host.type(kv, "に", "ほ", "ん");
		assertTrue(words(ime).contains(" にほん 日本 "));

		// With OpenWnn on, the candidates come from its provider.
		PickersTest.touch(kv, 62, 50);
		Robolectric.setupContentProvider(OpenWnnProvider.class, "tswipepro.openwnn");
		Host.prefs().edit().putBoolean("openwnn_on", true).commit();
		Host.type(kv, "さ", "く", "ら");
		assertEquals("さくら 桜 佐倉 ", words(ime));

		// Katakana, with a voicing mark typed after its kana.
		PickersTest.touch(kv, 62, 50);
		PickersTest.touch(kv, -107, 50);
		assertEquals("ja_tswipe_l_to_r_katakana.xml", kv.getCurrentLayout().getFileName());
		Host.type(kv, "テ", "レ", "ヒ", "゛");
		assertTrue(field.getText().toString(), field.getText().toString().endsWith("テレビ"));

		// A verb's forms, from its last kana (once the bar has taken the word typed).
		words(ime);
		ime.showTransformWord("のむ");
		assertTrue(words(ime), words(ime).contains(" のみたい "));
		ime.showTransformWord("しぬ");
		assertTrue(words(ime), words(ime).contains(" しにたい "));
	}

	@Test
	public void downloadThatFailsLeavesTheLanguageAsItWas() throws Exception {
		startServer();
		Host.keyboard(Host.field());
		ListView list = manager();
		// The server holds no Polish.
		download(list, 4);
		// With the server stopped (the user leaves the manager and opens it again).
		server.stop();
		server = null;
		list = manager();
		download(list, 3);
		// Each failure is logged (the first, the server's "not found" for the code's URL); its progress dialog closes
		// and the user is told.
		assertEquals(2, ShadowLog.getLogsForTag("TSwipe LanguagesManager").size());
		assertEquals("http://www.downloads.example/download/lang_pl.zip", ShadowLog.getLogsForTag("TSwipe LanguagesManager").get(0).msg);
		Host.until(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return "Installing \"Spanish\" database failed".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		for (int i = 3; i <= 4; i++) {
			assertEquals("", text(list.getChildAt(i), R.id.language_installed));
			assertFalse(list.getChildAt(i).findViewById(R.id.language_enable).isEnabled());
		}
		assertFalse(new File(folder(), "tswipe_es.db").exists());
	}

	/** The download server's stand-in on 127.0.0.1:80, where the hosts file puts www.downloads.example. */
	void startServer() throws Exception {
		for (int i = 0; server == null; i++) {
			try {
				server = new DownloadServer(new File("stubs/com/lantarix/android/tswipepro/server"), 80);
			} catch (BindException e) {
				// Another helper's server may hold the port for a while.
				if (i == 100) throw e;
				Thread.sleep(300);
			}
		}
	}

	/** The dictionary folder (the keyboard keeps its dictionaries on external storage by default). */
	static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "lantarix");
	}

	/** The languages manager, opened from its row on the languages settings screen; its list of rows. */
	static ListView manager() {
		LanguagesPrefs prefs = Robolectric.buildActivity(LanguagesPrefs.class).setup().get();
		PickersTest.click(prefs.getListView(), prefs.getString(R.string.select_languages_title));
		LanguagesManager manager = Robolectric.buildActivity(LanguagesManager.class, shadowOf(prefs).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		return (ListView) manager.findViewById(R.id.language_list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String names(ListView list) {
		ShadowLooper.idleMainLooper();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) sb.append(text(list.getChildAt(i), R.id.language_name)).append(' ');
		return sb.toString();
	}

	/** The row's download button, then the dialog's Download; waits until the download has ended either way. */
	static void download(final ListView list, final int row) throws Exception {
		final int failed = ShadowLog.getLogsForTag("TSwipe LanguagesManager").size();
		list.getChildAt(row).findViewById(R.id.language_download).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download the " + text(list.getChildAt(row), R.id.language_name) + " dictionary?",
				shadowOf(question).getTitle().toString());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return text(list.getChildAt(row), R.id.language_installed).length() > 0
						|| ShadowLog.getLogsForTag("TSwipe LanguagesManager").size() > failed;
			}
		});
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

	/** A tap on the word where the bar drew it, once its delayed update has run. */
	static void press(TSwipe ime, String word) {
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		SuggestionsView bar = bar(ime);
		Host.draw(bar);
		for (SuggestionWord w : bar.m_WordList) {
			if (w.word.equals(word)) {
				Host.tap(bar, w.r.centerX(), w.r.centerY());
				ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
				return;
			}
		}
		throw new AssertionError("no " + word + " on the bar");
	}

	/** A long press on one row; the finger then moves over the other row and lifts there. */
	static void drag(ListView list, int from, int to) {
		// The list is laid out again after a change (a frame), before the finger comes.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		View a = list.getChildAt(from), b = list.getChildAt(to);
		int x = list.getWidth() / 2, y = a.getTop() + a.getHeight() / 2, y2 = b.getTop() + b.getHeight() / 2;
		long t0 = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2, TimeUnit.MILLISECONDS);
		long t = SystemClock.uptimeMillis();
		for (int s = 1; s <= 8; s++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t0, t += 16, MotionEvent.ACTION_MOVE, x, y + (y2 - y) * s / 8, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t0, t + 16, MotionEvent.ACTION_UP, x, y2, 0));
		ShadowLooper.idleMainLooper();
	}
}
