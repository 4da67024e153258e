package com.lantarix.android.tswipepro;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import android.app.Activity;
import android.compat.Compatibility;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

	/** A text field on the screen, with focus. */
	public static EditText field() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		EditText field = new EditText(a);
		a.setContentView(field);
		field.requestFocus();
		return field;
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

	/** A finger taps each key in turn, as a person types; the keyboard's delayed work then runs. */
	public static void type(KeyboardViewEx kv, String... bases) {
		for (String base : bases) {
			KeyboardLayout.SectionKey k = key(kv, base);
			tap(kv, k.m_x + k.m_nWidth / 2, k.m_y + k.m_nHeight / 2);
			ShadowLooper.idleMainLooper();
		}
	}
}
