package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantarix.android.tswipepro.iab.IabHelper;
import com.lantarix.android.tswipepro.iab.Purchase;
import com.lantarix.android.tswipepro.server.LicenseServer;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LicenseServer server;
	private File ledger;

	@Before
	public void background() {
		// The app's AsyncTasks (its talks with the licence server) run at once, so each test sees where they end.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	@Test
	public void activationAgainstTheLicenceServerEndsUnregistered() throws Exception {
		startServer();
		MainLicense page = Robolectric.buildActivity(MainLicense.class).setup().get();
		page.findViewById(R.id.main_license_activate).performClick();
		ShadowLooper.idleMainLooper();
		List<String> sent = ledger();
		assertTrue(sent.get(sent.size() - 1).startsWith("/activate.php version_code=1&device_id=&model="));
		// A refusal ("failure") is the code's quiet end: no key, no dialog, still unregistered.
		assertFalse(page.getLicense().isRegistered());
		assertEquals("Unregistered", ((TextView) page.findViewById(R.id.main_license_status)).getText().toString());
		assertFalse(Host.prefs().contains("key"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void activationWithNoAnswerFromTheServerShowsActivationFailed() {
		MainLicense page = Robolectric.buildActivity(MainLicense.class).setup().get();
		page.findViewById(R.id.main_license_activate).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Could not communicate with license server.", ShadowToast.getTextOfLatestToast());
		assertEquals("Activation failed.", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
		assertFalse(page.getLicense().isRegistered());
	}

	@Test
	public void purchaseThroughTheStoreEndsUnpaid() throws Exception {
		addAccount("user@example.com");
		startServer();
		MainLicense page = Robolectric.buildActivity(MainLicense.class).setup().get();
		// The row "Buy full version via Google Play"
		((ViewGroup) page.findViewById(R.id.licenseList)).getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		// Only the report the page makes when the store holds no purchase; nothing paid, nothing reported.
		List<String> sent = ledger();
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).endsWith("&product_tid=transaction.init"));
		assertFalse(page.getLicense().isRegistered());
	}

	@Test
	public void purchaseRecordedInTheStoreIsReportedAndTheServerRefuses() throws Exception {
		// Another account than the unpaid test's: the store's record lasts as long as the test JVM.
		addAccount("buyer@example.com");
		IabHelper.recordPurchase(new Purchase(License.SKU_LICENSE_EMAIL, "GPA.1234-5678", 1370000000000L, 0,
				Digest.md5("buyer@example.com")));
		startServer();
		MainLicense page = Robolectric.buildActivity(MainLicense.class).setup().get();
		ShadowLooper.idleMainLooper();
		List<String> sent = ledger();
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).startsWith("/purchase.php purchase_type=google_play&model="));
		assertTrue(sent.get(0).contains("&email=buyer@example.com&product_id=license.email&"));
		assertTrue(sent.get(0).endsWith("&product_tid=GPA.1234-5678"));
		// Refused: no activation follows, still unregistered.
		assertFalse(page.getLicense().isRegistered());
	}

	@Test
	public void trialEndShowsLicenseExpiredWhoseHowToBuyOpensItsPage() {
		TSwipe ime = Host.keyboard(Host.field());
		// Behind the check: what the keyboard does when the native check says the trial is over (action 4).
		ime.TurnOffProMode();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The trial period has expired.", dialogText(d));
		shadowOf(d).getView().findViewById(R.id.how_to_buy).performClick();
		assertFalse(d.isShowing());
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.vendor-site.example/index.php?menu=how_to_buy", web.getDataString());
	}

	@Test
	public void registeredKeyboardChecksAgainOnlyAfterThreeDays() {
		TSwipe ime = Host.keyboard(Host.field());
		SharedPreferences sp = Host.prefs();
		long now = System.currentTimeMillis();
		// Behind the check: License's call when the copy is registered already. In the keyboard's first hour: nothing.
		sp.edit().putLong("time", 0).commit();
		ime.onAlreadyRegistered();
		assertFalse(sp.contains("key"));
		// An hour on (the keyboard's timer wound back), last checked just under three days ago: nothing yet.
		ReflectionHelpers.setField(ReflectionHelpers.getField(ime, "m_VerifyTimeout"), "m_nTime", now - 3600001L);
		sp.edit().putLong("time", now - 259200000L + 60000L).commit();
		ime.onAlreadyRegistered();
		assertFalse(sp.contains("key"));
		// Just over three days, and no key kept: it is reset and the keyboard gives way to another input method.
		sp.edit().putLong("time", now - 259200000L - 60000L).commit();
		ime.onAlreadyRegistered();
		assertEquals("", sp.getString("key", null));
	}

	/** The licence server's stand-in on 127.0.0.1:80, where the hosts file puts www.vendor-site.example. */
	void startServer() throws Exception {
		ledger = tmp.newFile();
		for (int i = 0; server == null; i++) {
			try {
				server = new LicenseServer(ledger, 80);
			} catch (BindException e) {
				// Another helper's server may hold the port for a while.
				if (i == 100) throw e;
				Thread.sleep(300);
			}
		}
	}

	List<String> ledger() throws Exception {
		return Files.readAllLines(ledger.toPath());
	}

	static void addAccount(String name) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
	}

	static String dialogText(AlertDialog d) {
		android.view.View v = shadowOf(d).getView();
		TextView t = v instanceof TextView ? (TextView) v : Host.find(v, TextView.class);
		return t.getText().toString();
	}
}
