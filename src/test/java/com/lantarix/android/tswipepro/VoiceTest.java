/*
 * Robolectric tests of the keyboard's voice input, from the voice key to the text it puts in the
 * field. Each test first calls recognizer() so the package manager resolves a recognizer app, then
 * builds a keyboard on a fresh field and taps the voice key. Results reach the keyboard through
 * ShadowSpeechRecognizer or, with internal voice input off, through the PendingIntent carried by
 * the recognize-speech activity intent that started() finds. The tests share the application's
 * package manager, its preferences and ShadowSpeechRecognizer's latest recognizer.
 */
package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	/**
	 * The one intent both registers the recognizer activity in recognizer() and removes it again
	 * in voiceShowsInTheInputMethodPanelOnlyWithARecognizer, so both calls match the same action.
	 */
	static final Intent RECOGNIZE = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

	@Test
	public void voiceKeyListensTypesTheTextAndListensAgain() {
		recognizer();
		EditText field = Host.field();
		TSwipe ime = keyboard(field);
		KeyboardViewEx kv = Host.keyboardView(ime);
		// The key with code -127 is the voice key these tests tap; tapping it creates a
		// SpeechRecognizer and starts it listening.
		Host.tap(kv, Host.key(kv, -127));
		SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		Intent listen = shadowOf(sr).getLastRecognizerIntent();
		assertEquals("en", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertTrue(kv.isVoiceInputEnabled());

		// Host.idle(100) lets the keyboard's posted work run before the field is read; the first
		// word comes out capitalised, "hello world" becoming "Hello world".
		shadowOf(sr).triggerOnResults(results("hello world"));
		Host.idle(100);
		assertEquals("Hello world", field.getText().toString());
		// Continuous voice input: the recognizer listens again.
		assertNotSame(listen, shadowOf(sr).getLastRecognizerIntent());
	}

	@Test
	public void noMatchListensAgainOtherErrorsShowAndStop() {
		recognizer();
		TSwipe ime = keyboard(Host.field());
		KeyboardViewEx kv = Host.keyboardView(ime);
		Host.tap(kv, Host.key(kv, -127));
		SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		Intent listen = shadowOf(sr).getLastRecognizerIntent();
		// assertNotSame checks identity, so it holds only if listening again sends a new intent;
		// idle(500) gives the delayed restart time to run.
		shadowOf(sr).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		Host.idle(500);
		assertNotSame(listen, shadowOf(sr).getLastRecognizerIntent());
		assertTrue(kv.isVoiceInputEnabled());

		// The toast and the switch-off are checked with no idle, so they happen within the error
		// callback.
		shadowOf(sr).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
		assertEquals("Network error.", ShadowToast.getTextOfLatestToast());
		assertFalse(kv.isVoiceInputEnabled());
	}

	@Test
	public void recognizerActivityResultsShowAsAlternativesAndOneIsPicked() {
		recognizer();
		// With use_internal_voice_input off, the voice key starts the recognizer activity instead
		// of the SpeechRecognizer service, so the listen intent is taken from the started
		// activities.
		Host.prefs().edit()
				.putBoolean("use_internal_voice_input", false).putBoolean("voice_intelligent_on", false).commit();
		EditText field = Host.field();
		TSwipe ime = keyboard(field);
		KeyboardViewEx kv = Host.keyboardView(ime);
		Host.tap(kv, Host.key(kv, -127));
		Intent listen = started(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		// The recognizer answers through the PendingIntent it was given.
		sendResults(listen, "hello there", "hollow there");
		Host.idle(200);
		// The popup holds one message per result, two here, and each message gets its rect r only
		// once the popup is drawn.
		FastMessagesView popup = ReflectionHelpers.getField(ime, "m_FastMessagesView");
		assertEquals(2, popup.mMessages.size());
		Host.draw(popup);
		android.graphics.Rect r = popup.mMessages.get(1).r;
		// Tapping the centre of message 1 picks the second result, so the field gets "Hollow
		// there".
		Host.tap(popup, r.centerX(), r.centerY());
		ShadowLooper.idleMainLooper();
		assertEquals("Hollow there", field.getText().toString());
		// Continuous voice input: the recognizer is asked again.
		assertNotNull(started(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
	}

	@Test
	public void commandsActOnlyBehindTheLicenceCheck() {
		recognizer();
		EditText field = Host.field();
		// A one-element array lets the lambda record the editor action, since a captured local
		// must be effectively final.
		final int[] action = {0};
		field.setOnEditorActionListener((v, id, e) -> { action[0] = id; return true; });
		TSwipe ime = keyboard(field);
		KeyboardViewEx kv = Host.keyboardView(ime);
		Host.tap(kv, Host.key(kv, -127));
		SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// Unregistered, a command word is plain text.
		shadowOf(sr).triggerOnResults(results("dot"));
		Host.idle(100);
		assertEquals("Dot", field.getText().toString());

		// Registered, msgVoiceHandle passes text-and-command mode (state 0): the test begins there.
		VoiceIntelligent vi = ReflectionHelpers.getField(ime, "m_VoiceIntelligent");
		// Each process call adds to the field: "Dot", then "." and "-", giving "Dot.-".
		vi.process("dot", 1, VoiceIntelligent.MODE_VOICE_TEXT_AND_COMMAND, 0);
		vi.process("hyphen", 1, VoiceIntelligent.MODE_VOICE_TEXT_AND_COMMAND, 0);
		assertEquals("Dot.-", field.getText().toString());
		// "talk again" takes back what the last words added (the hyphen).
		vi.process("talk again", 1, VoiceIntelligent.MODE_VOICE_TEXT_AND_COMMAND, 0);
		// After "talk again" drops the hyphen, "good day" follows the period with a space and a
		// capital: "Dot. Good day".
		vi.process("good day", 1, VoiceIntelligent.MODE_VOICE_TEXT_AND_COMMAND, 0);
		assertEquals("Dot. Good day", field.getText().toString());
		Host.selection(ime, field);
		// "delete" takes off the last word and keeps the space before it: "Dot. Good day" becomes
		// "Dot. Good ".
		vi.process("delete", 1, VoiceIntelligent.MODE_VOICE_TEXT_AND_COMMAND, 0);
		assertEquals("Dot. Good ", field.getText().toString());
		vi.process("delete all", 1, VoiceIntelligent.MODE_VOICE_TEXT_AND_COMMAND, 0);
		assertEquals("", field.getText().toString());
		// "send" reaches the field as the editor action IME_ACTION_SEND, which the listener stores
		// in action[0].
		vi.process("send", 1, VoiceIntelligent.MODE_VOICE_TEXT_AND_COMMAND, 0);
		assertEquals(EditorInfo.IME_ACTION_SEND, action[0]);
		// Command-only mode types nothing it does not know.
		vi.process("hello", 1, VoiceIntelligent.MODE_VOICE_COMMAND, 0);
		assertEquals("", field.getText().toString());
		assertEquals("Invalid command: hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void voiceShowsInTheInputMethodPanelOnlyWithARecognizer() {
		recognizer();
		TSwipe ime = keyboard(Host.field());
		KeyboardViewEx kv = Host.keyboardView(ime);
		// With a recognizer present, the panel's first cell starts voice input and so creates a
		// SpeechRecognizer.
		tapFirstPanelCell(kv);
		assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

		// After reset, a null latest recognizer shows that the second tap created none.
		ShadowSpeechRecognizer.reset();
		// Only the activity's resolve info is removed and the service's stays, yet that alone is
		// enough to hide voice from the panel.
		shadowOf(app().getPackageManager()).removeResolveInfosForIntent(RECOGNIZE, "com.example.voice");
		// Any change of settings reloads them, and with them the check for a recognizer.
		Host.prefs().edit().putBoolean("continuous_voice_input", false).commit();
		tapFirstPanelCell(kv);
		assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The keyboard on the field, once its start-up work (the dictionary's loading) has run. */
	static TSwipe keyboard(EditText field) {
		TSwipe ime = Host.keyboard(field);
		// idle(100) lets the dictionary finish loading before the test types or speaks.
		Host.idle(100);
		return ime;
	}

	/** The next activity started with that action, passing over others (the first-run wizard). */
	static Intent started(String action) {
		// Each intent read here is taken off the queue, including the ones passed over, so a later
		// call sees only activities started afterwards. It returns null once the queue is empty.
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
			if (action.equals(i.getAction())) return i;
		}
		return null;
	}

	/** A recognizer app: its activity (RecognizerIntent) and its service (SpeechRecognizer). */
	static void recognizer() {
		ResolveInfo activity = new ResolveInfo();
		activity.activityInfo = new ActivityInfo();
		activity.activityInfo.packageName = "com.example.voice";
		activity.activityInfo.name = "com.example.voice.Recognize";
		// The activity resolves ACTION_RECOGNIZE_SPEECH for the recognizer-activity path.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(RECOGNIZE, activity);
		ResolveInfo service = new ResolveInfo();
		service.serviceInfo = new ServiceInfo();
		service.serviceInfo.packageName = "com.example.voice";
		service.serviceInfo.name = "com.example.voice.Service";
		// The service resolves RecognitionService.SERVICE_INTERFACE, which SpeechRecognizer looks
		// up.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
	}

	static Bundle results(String... texts) {
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
		return b;
	}

	static void sendResults(Intent listen, String... texts) {
		// The fill intent's EXTRA_RESULTS is merged into the PendingIntent when it is sent, as a
		// recognizer activity returns its results. A cancelled PendingIntent becomes an
		// AssertionError, so the test fails.
		PendingIntent pi = listen.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
		Intent fill = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(texts)));
		try {
			pi.send(app(), Activity.RESULT_OK, fill);
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
	}

	/** Holds the language key to open the input-method panel, then taps its first cell. */
	static void tapFirstPanelCell(KeyboardViewEx kv) {
		KeyboardLayout l = kv.getCurrentLayout();
		KeyboardLayout.SectionKey k = null;
		for (int i = 0; i < l.getKeyCount() && k == null; i++) {
			// The loop stops at the first key whose alternate code is -110, the language key.
			if (l.getKey(i).m_nAltCode == -110) k = l.getKey(i);
		}
		int x = k.m_x + k.m_nWidth / 2, y = k.m_y + k.m_nHeight / 2;
		long t = SystemClock.uptimeMillis();
		// The DOWN at t and the UP at t + 400, with 400 ms idled between them, make a long press,
		// which opens the panel.
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Host.idle(400);
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y, 0));
		Host.draw(kv);
		android.graphics.RectF panel = ReflectionHelpers.getField(kv, "m_ShortcutsRect");
		int w = ReflectionHelpers.getField(kv, "m_nShortcutWidth");
		// Cells are squares of side w, so the first cell's centre is w/2 in from the panel's
		// corner; with left 10 and w 80, x is 50.
		Host.tap(kv, (int) panel.left + w / 2, (int) panel.top + w / 2);
		// The looper runs the work the tap posted before the caller checks for a recognizer.
		ShadowLooper.idleMainLooper();
	}
}
