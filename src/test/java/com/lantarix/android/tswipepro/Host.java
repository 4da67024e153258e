package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertTrue;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part that Robolectric leaves out: when LocalActivityManager (the tab activities' host) starts a
 * child activity, Android 15 asks the system context whether it is an SDK sandbox activity. Robolectric has no
 * system context for that, so the SDK sandbox activity feature is turned off.
 */
public class Host {
	static final long DISALLOW_INPUT_METHOD_INTERFACE_OVERRIDE = 148086656L;

	public static void prepare() {
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(
				(FeatureFlags) ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS"));
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/** A finger's tap on the view at (x, y), in the view's coordinates. */
	public static void tap(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * A text field on the screen, with focus. Its window has the window focus, as the app in front has (Robolectric
	 * gives it none): the key events the keyboard sends reach the field.
	 */
	public static EditText field() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		EditText field = new EditText(a);
		a.setContentView(field);
		field.requestFocus();
		field.getViewRootImpl().windowFocusChanged(true);
		return field;
	}

	/** The app's settings (its default shared preferences). */
	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * The set-up wizard applied (MainWizard stores the app's version code); until then the keyboard opens the wizard
	 * 100 ms after it shows.
	 */
	public static void wizardApplied() {
		prefs().edit().putInt("versionCode", 1).commit();
	}

	/** Time passes: the main looper runs the work due within ms. */
	public static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * What Android tells the input method after an edit: the field's selection and composing region (the old
	 * selection, which neither TSwipe nor InputMethodService reads, as -1).
	 */
	public static void selection(TSwipe ime, EditText field) {
		ime.onUpdateSelection(-1, -1, field.getSelectionStart(), field.getSelectionEnd(),
				BaseInputConnection.getComposingSpanStart(field.getText()), BaseInputConnection.getComposingSpanEnd(field.getText()));
	}

	/**
	 * The open tab's page. Robolectric's ShadowActivity answers getParent() from a field of its own, not with the
	 * parent Android attached the page to (the host's part): it is given that one.
	 */
	public static Activity page(TabActivityEx tabs) {
		Activity a = tabs.getLocalActivityManager().getCurrentActivity();
		Shadows.shadowOf(a).setParent((Activity) ReflectionHelpers.getField(a, "mParent"));
		return a;
	}

	/** The view drawn as the screen draws it (views place what they show as they draw); the canvas keeps what was drawn. */
	public static Canvas draw(View v) {
		Canvas c = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
		v.draw(c);
		return c;
	}

	/**
	 * The keyboard as Android runs it: the service created, started on the field with the field's own
	 * InputConnection, and its window shown (which creates its input view).
	 */
	public static TSwipe keyboard(EditText field) {
		// Android keeps the input method API that the app's target SDK (10) knows: overriding
		// onCreateInputMethodSessionInterface is refused only from Android 12 (S) on. Robolectric enables it always.
		Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
			@Override
			public boolean isChangeEnabled(long changeId) {
				return changeId != DISALLOW_INPUT_METHOD_INTERFACE_OVERRIDE
						|| RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S;
			}
		});
		TSwipe ime = Robolectric.buildService(TSwipe.class).create().get();
		// The system's window token for the keyboard's window (InputMethod.attachToken less its display area).
		Binder token = new Binder();
		ReflectionHelpers.setField(ime, "mToken", token);
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ime, "mWindow"), "setToken",
				ClassParameter.from(IBinder.class, token));
		EditorInfo info = new EditorInfo();
		InputConnection ic = field.onCreateInputConnection(info);
		ReflectionHelpers.callInstanceMethod(android.inputmethodservice.InputMethodService.class, ime, "doStartInput",
				ClassParameter.from(InputConnection.class, ic), ClassParameter.from(EditorInfo.class, info),
				ClassParameter.from(boolean.class, false));
		ime.showWindow(true);
		ShadowLooper.idleMainLooper();
		return ime;
	}

	/** The keyboard's view (layout input), found in the keyboard's window. */
	public static KeyboardViewEx keyboardView(TSwipe ime) {
		return find(ime.getWindow().getWindow().getDecorView(), KeyboardViewEx.class);
	}

	/** The first view of that class in the tree. */
	public static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	/** The key whose base label is the given text, on the layout the view shows. */
	public static KeyboardLayout.SectionKey key(KeyboardViewEx kv, String base) {
		KeyboardLayout layout = kv.getCurrentLayout();
		for (int i = 0; i < layout.getKeyCount(); i++) {
			if (layout.getKey(i).getBase().equals(base)) return layout.getKey(i);
		}
		throw new AssertionError("no key " + base);
	}

	/** The first key whose base is the command with this code (space 62, delete 67, shift -111...), on the layout shown. */
	public static KeyboardLayout.SectionKey key(KeyboardViewEx kv, int code) {
		KeyboardLayout layout = kv.getCurrentLayout();
		for (int i = 0; i < layout.getKeyCount(); i++) {
			if (layout.getKey(i).m_nBaseCode == code) return layout.getKey(i);
		}
		throw new AssertionError("no key " + code);
	}

	/** A finger taps the key; the keyboard's delayed work then runs. */
	public static void tap(KeyboardViewEx kv, KeyboardLayout.SectionKey k) {
		tap(kv, k.m_x + k.m_nWidth / 2, k.m_y + k.m_nHeight / 2);
		ShadowLooper.idleMainLooper();
	}

	/** A finger taps each key in turn, as a person types; the keyboard's delayed work then runs. */
	public static void type(KeyboardViewEx kv, String... bases) {
		for (String base : bases) tap(kv, key(kv, base));
	}

	/**
	 * A finger drawn through the centres of the word's keys, sampled every 16 ms, 8 samples from key to key;
	 * lifted at the end if lift (the keyboard's delayed work then runs).
	 */
	public static void swipe(KeyboardViewEx kv, String word, boolean lift) {
		long t0 = SystemClock.uptimeMillis(), t = t0;
		KeyboardLayout.SectionKey k = key(kv, word.substring(0, 1));
		int x = k.m_x + k.m_nWidth / 2, y = k.m_y + k.m_nHeight / 2;
		kv.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i < word.length(); i++) {
			k = key(kv, word.substring(i, i + 1));
			int x2 = k.m_x + k.m_nWidth / 2, y2 = k.m_y + k.m_nHeight / 2;
			for (int s = 1; s <= 8; s++) {
				t += 16;
				kv.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_MOVE, x + (x2 - x) * s / 8, y + (y2 - y) * s / 8, 0));
			}
			x = x2;
			y = y2;
		}
		if (lift) {
			kv.dispatchTouchEvent(MotionEvent.obtain(t0, t + 16, MotionEvent.ACTION_UP, x, y, 0));
			ShadowLooper.idleMainLooper();
		}
	}

	/** The words on a suggestion bar, in order. */
	public static List<String> words(SuggestionsView bar) {
		List<String> words = new ArrayList<String>();
		for (SuggestionWord w : bar.m_WordList) words.add(w.word);
		return words;
	}

	/** A finger on the bar's word, where the bar drew it, held for ms; the keyboard's delayed work then runs. */
	public static void press(SuggestionsView bar, String word, long ms) {
		draw(bar);
		for (SuggestionWord w : bar.m_WordList) {
			if (!w.word.equals(word)) continue;
			long t = SystemClock.uptimeMillis();
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w.r.centerX(), w.r.centerY(), 0));
			idle(ms);
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, w.r.centerX(), w.r.centerY(), 0));
			ShadowLooper.idleMainLooper();
			return;
		}
		throw new AssertionError(word + " not on the bar " + words(bar));
	}

	/** Waits (up to 10 s) for the work of other threads, running what they post to the main thread. */
	public static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}
}
