/*
 * Robolectric tests drive the launcher activity Main through its tab pages (Step 1, Step 2,
 * Wizard, Buy license) and check what each button starts, what the wizard saves and how the
 * keyboard behaves afterwards. All but one test build Main after Host.prepare; shared state lives
 * in Host.prefs and in the shadow application's queue of started intents. The helpers set up the
 * system side: enableKeyboard fills the shadow input method manager's enabled list,
 * imeServiceCalls records calls to the input method service, and started takes the next queued
 * intent.
 */
package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.IInputMethodManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void step1OpensInputMethodSettingsAndMovesOnOnceTheKeyboardIsEnabled() {
		Host.prepare();
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		Main main = c.get();
		Host.page(main).findViewById(R.id.main_step1_enable).performClick();
		assertEquals(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS, started().getAction());
		// Back from the system's settings with the keyboard still off: a hint, and Step 1 stays.
		c.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals("Please check the box to the right of \"TSwipe-Pro\".", ShadowToast.getTextOfLatestToast());
		assertEquals("Step 1", main.getLocalActivityManager().getCurrentId());

		Host.page(main).findViewById(R.id.main_step1_enable).performClick();
		// Only now is the keyboard in the enabled list, so the same focus round trip moves Main on
		// to Step 2.
		enableKeyboard();
		c.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals("Step 2", main.getLocalActivityManager().getCurrentId());
	}

	@Test
	public void step2OpensThePickerAndItsWizardButtonTheWizardTab() {
		Host.prepare();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Index 1 selects the Step 2 page, whose buttons are then clicked through Host.page.
		main.setTab(1);
		// The recorder is installed just before the click, and the assertion expects exactly one
		// call, so any other service call Main made after this point would fail the test.
		List<String> calls = imeServiceCalls();
		Host.page(main).findViewById(R.id.main_step2_select_input_method).performClick();
		assertEquals(Arrays.asList("showInputMethodPickerFromClient"), calls);
		Host.page(main).findViewById(R.id.main_step2_wizard).performClick();
		assertEquals("Wizard", main.getLocalActivityManager().getCurrentId());
	}

	@Test
	public void keyboardOpensTheWizardWhenItShowsUntilTheWizardIsApplied() {
		// With no Host.prepare and no wizard applied, the keyboard starts the wizard itself; the
		// 200 ms idle lets that delayed start run.
		Host.keyboard(Host.field());
		Host.idle(200);
		Intent wizard = started();
		assertEquals(MainWizard.class.getName(), wizard.getComponent().getClassName());
		// The wizard is started from the input method service rather than from an activity, and
		// Android requires FLAG_ACTIVITY_NEW_TASK for that.
		assertTrue((wizard.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Outside Main's tabs, "Buy license" opens the launcher (which shows that page once the keyboard is enabled).
		Robolectric.buildActivity(MainWizard.class, wizard).setup().get().findViewById(R.id.main_wizard_license).performClick();
		assertEquals(Main.class.getName(), started().getComponent().getClassName());
		assertEquals(1, Host.prefs().getInt("versionCode", 0));
	}

	@Test
	public void wizardApplyChangesWhatTheKeyboardDoes() {
		Activity wizard = wizard();
		// Window mode is for registered copies only: hidden here.
		assertEquals(View.GONE, wizard.findViewById(R.id.main_wizard_portrait_window).getVisibility());
		((CheckBox) wizard.findViewById(R.id.main_wizard_en_only)).setChecked(true);
		((CheckBox) wizard.findViewById(R.id.main_wizard_vibrate_on_key_press)).setChecked(true);
		// Apply stores the checked options in preferences and confirms with the toast.
		wizard.findViewById(R.id.main_wizard_apply).performClick();
		assertEquals("Configuration has been saved.", ShadowToast.getTextOfLatestToast());

		// The default screen is under 3.9": the small layout, English only (no language key).
		TSwipe ime = Host.keyboard(Host.field());
		KeyboardViewEx kv = Host.keyboardView(ime);
		assertEquals("en_voice_no_lang_standard1_qwerty.xml", kv.getCurrentLayout().getFileName());
		Host.type(kv, "a");
		// The shadow vibrator keeps the duration of the last vibration; 20 ms comes from the key
		// press, since vibration on key press was checked.
		assertEquals(20, shadowOf((Vibrator) ime.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// Applied once: the keyboard no longer opens the wizard.
		Host.idle(200);
		// Null means no wizard intent was queued after the key press, because the wizard has been
		// applied.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Opened again, the wizard shows what was applied (the two-hands layout is for larger screens); with Chinese
		// on, the keyboard is not English only.
		wizard = wizard();
		assertTrue(((CheckBox) wizard.findViewById(R.id.main_wizard_en_only)).isChecked());
		((Spinner) wizard.findViewById(R.id.main_wizard_device_type)).setSelection(1);
		((CheckBox) wizard.findViewById(R.id.main_wizard_landscape_two_hands_layout)).setChecked(true);
		wizard.findViewById(R.id.main_wizard_apply).performClick();
		// A freshly built wizard reads the saved preferences back, which shows that Apply
		// persisted the option.
		assertTrue(((CheckBox) wizard().findViewById(R.id.main_wizard_landscape_two_hands_layout)).isChecked());
		Host.prefs().edit().putBoolean("zh_enable", true).commit();
		// en_only is not read back on its own: with another language enabled in preferences, the
		// box comes up unchecked.
		assertFalse(((CheckBox) wizard().findViewById(R.id.main_wizard_en_only)).isChecked());
	}

	@Test
	public void wizardOpensSettingsAndTheBuyLicenseTab() {
		Activity wizard = wizard();
		wizard.findViewById(R.id.main_wizard_settings).performClick();
		assertEquals(Settings.class.getName(), started().getComponent().getClassName());
		wizard.findViewById(R.id.main_wizard_license).performClick();
		// The Wizard page runs inside Main's LocalActivityManager, so its parent is the Main that
		// switches tabs.
		Main main = (Main) wizard.getParent();
		assertEquals("Buy license", main.getLocalActivityManager().getCurrentId());
		assertEquals(1, Host.prefs().getInt("versionCode", 0));
	}

	@Test
	public void launcherOfAnEnabledKeyboardOpensOnBuyLicenseWithTheDeviceAndItsProducts() {
		Application app = RuntimeEnvironment.getApplication();
		enableKeyboard();
		// The account added here is what the page shows on its email line.
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		Host.prepare();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("Buy license", main.getLocalActivityManager().getCurrentId());
		Activity page = Host.page(main);
		assertEquals("Unregistered", text(page, R.id.main_license_status));
		assertTrue(text(page, R.id.main_license_version).startsWith("Version: 1.0 (release 1)\nModel: "));
		assertEquals("Email: user@example.com", text(page, R.id.main_license_email));
		assertEquals("Device ID: Not found", text(page, R.id.main_license_device_id));

		// Google Play, a separator, Thai bank or Paypal
		ViewGroup list = (ViewGroup) page.findViewById(R.id.licenseList);
		// Three children: the store row at 0, a separator at 1 and the alternative payment row at
		// 2.
		assertEquals(3, list.getChildCount());
		assertEquals("Buy full version via Google Play Buy Now", text(list.getChildAt(0), R.id.license_name) + " " + text(list.getChildAt(0), R.id.license_amount));
		list.getChildAt(2).performClick();
		assertEquals("http://www.app-vendor.example/index.php?menu=how_to_buy", started().getDataString());

		page.findViewById(R.id.main_license_close).performClick();
		// Close finishes the page activity; the assertion checks only that page.
		assertTrue(page.isFinishing());
	}

	/** Main open on its Wizard tab; the Wizard page. */
	static Activity wizard() {
		Host.prepare();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Index 2 selects the Wizard tab.
		main.setTab(2);
		return Host.page(main);
	}

	/** The keyboard is among the enabled input methods (the system's list, the host's part). */
	static void enableKeyboard() {
		InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The info carries the package, the service class and the label shown in the system's
		// list; there is no settings activity, hence null.
		shadowOf(imm).setEnabledInputMethodInfoList(Arrays.asList(
				new InputMethodInfo("com.lantarix.android.tswipepro", TSwipe.class.getName(), "TSwipe-Pro", null)));
	}

	/** The calls the app makes from now on to the system's input method service (the host's part). */
	static List<String> imeServiceCalls() {
		// The invoker is loaded by name through reflection, and the current service is fetched
		// first so that the proxy can forward to it.
		Class<?> invoker = ReflectionHelpers.loadClass(LauncherTest.class.getClassLoader(), "android.view.inputmethod.IInputMethodManagerGlobalInvoker");
		Object service = ReflectionHelpers.callStaticMethod(invoker, "getService");
		List<String> calls = new ArrayList<String>();
		// Replacing the cached service sends later lookups to the proxy, which records each method
		// name and then forwards the call, so the app keeps working; the returned list fills as
		// calls arrive.
		ReflectionHelpers.setStaticField(invoker, "sServiceCache", Proxy.newProxyInstance(LauncherTest.class.getClassLoader(),
				new Class<?>[] { IInputMethodManager.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					return method.invoke(service, args);
				}));
		return calls;
	}

	static Intent started() {
		// Each call removes the intent it returns from the shadow's queue, so successive calls
		// give successive starts, and null once none are left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(Activity a, int id) {
		// The Activity overload searches the whole decor view, which is how the pages returned by
		// Host.page are read.
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
