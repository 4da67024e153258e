/*
 * Tests the barcode-scan activity and the keyboard's screen-off handling under Robolectric.
 * scanner() registers a fake scanner activity with the shadow package manager so the scan intent
 * resolves. Each scan test then builds ScanBarcode the way the keyboard launches it, replays the
 * scanner's answer through the shadow, and checks the text field. Tests that skip scanner() get no
 * scanner at all. Host and VoiceTest supply the field, the keyboard and the application.
 */
package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {
	@Test
	public void scannedBarcodeIsAppendedToTheField() {
		scanner();
		EditText field = Host.field();
		field.setText("Code: ");
		// The cursor sits after the six characters of "Code: ", so the scanned digits are expected
		// at the end of the text.
		field.setSelection(6);
		VoiceTest.keyboard(field);
		// The [BARCODE] key passes License.verifyKey only when registered: the test begins behind it.
		ScanBarcode scan = startScanBarcode();
		// ScanBarcode must have forwarded the scan to the registered scanner with
		// startActivityForResult; a plain start would leave this null.
		ShadowActivity.IntentForResult asked = shadowOf(scan).getNextStartedActivityForResult();
		assertEquals(ScanBarcode.ACTION_SCAN_BARCODE, asked.intent.getAction());
		assertEquals("com.blazeinno.android.cheez/.Scan", asked.intent.getComponent().flattenToShortString());

		// Feeding RESULT_OK with the code in SCAN_RESULT back through the shadow plays the
		// scanner's answer.
		shadowOf(scan).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putExtra(ScanBarcode.SCAN_RESULT, "4006381333931"));
		Host.idle(100);
		assertEquals("Code: 4006381333931", field.getText().toString());
		assertTrue(scan.isFinishing());
	}

	@Test
	public void unregisteredTheBarcodeKeyRefuses() {
		scanner();
		TSwipe ime = VoiceTest.keyboard(Host.field());
		// The barcode key code goes straight to the input method without a touch; while
		// unregistered it must not start ScanBarcode.
		ime.onSoftwareKey(-133);
		// Every activity started so far is drained from the queue, and none may target
		// ScanBarcode, while the keyboard stays shown.
		for (Intent i; (i = shadowOf(VoiceTest.app()).getNextStartedActivity()) != null; ) {
			assertFalse(i.toString(), ScanBarcode.class.getName().equals(i.getComponent().getClassName()));
		}
		assertTrue(ime.isInputViewShown());
	}

	@Test
	public void noScannerOrACancelledScanAddsNothing() {
		// scanner() has not run yet, so the scan intent resolves to nothing: ScanBarcode asks for
		// no result and finishes at once.
		ScanBarcode scan = startScanBarcode();
		assertNull(shadowOf(scan).getNextStartedActivityForResult());
		assertTrue(scan.isFinishing());

		scanner();
		EditText field = Host.field();
		VoiceTest.keyboard(field);
		scan = startScanBarcode();
		ShadowActivity.IntentForResult asked = shadowOf(scan).getNextStartedActivityForResult();
		// A cancelled scan comes back with no data Intent; the field must stay empty and the
		// activity must still finish.
		shadowOf(scan).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		Host.idle(100);
		assertEquals("", field.getText().toString());
		assertTrue(scan.isFinishing());
	}

	@Test
	public void screenOffReleasesTheDictionariesOfLanguagesNotInUse() {
		VoiceTest.keyboard(Host.field());
		// Bringing the keyboard up loads dictionary 1; its count is kept to prove that screen-off
		// leaves it loaded.
		int en = Native.dbGetWordCount(1);
		assertTrue(en > 0);
		// A Japanese dictionary left loaded, though Japanese is not among the keyboard's languages.
		Native.dbInit(3);
		Native.dbAddUserWord(3, "konnichiwa", "", 1);
		assertEquals(1, Native.dbGetWordCount(3));

		// The broadcast is delivered on the main looper, so the looper is idled before checking
		// that dictionary 3 was emptied and dictionary 1 kept.
		VoiceTest.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		assertEquals(0, Native.dbGetWordCount(3));
		assertEquals(en, Native.dbGetWordCount(1));
		// Screen on loads nothing back.
		VoiceTest.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertEquals(0, Native.dbGetWordCount(3));
	}

	/** The scanner app, answering the scan intent as ScanBarcode asks it. */
	static void scanner() {
		// Action, default category and package are set to match the intent ScanBarcode resolves,
		// so the registered answer is found for it.
		Intent scan = new Intent(ScanBarcode.ACTION_SCAN_BARCODE).addCategory(Intent.CATEGORY_DEFAULT)
				.setPackage("com.blazeinno.android.cheez");
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.blazeinno.android.cheez";
		ri.activityInfo.name = "com.blazeinno.android.cheez.Scan";
		shadowOf(VoiceTest.app().getPackageManager()).addResolveInfoForIntent(scan, ri);
	}

	/** ScanBarcode started as TSwipe starts it for the [BARCODE] key. */
	static ScanBarcode startScanBarcode() {
		// NEW_TASK matches a start from the input method's service context, which has no activity
		// task to join.
		Intent intent = new Intent().setClass(VoiceTest.app(), ScanBarcode.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return Robolectric.buildActivity(ScanBarcode.class, intent).setup().get();
	}
}
