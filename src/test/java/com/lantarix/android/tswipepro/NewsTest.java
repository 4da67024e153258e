package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;

import com.lantarix.android.tswipepro.server.NotificationServer;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	NotificationServer server;
	// The keyboard's background tasks run when the test says so.
	PausedExecutorService background = new PausedExecutorService();

	@Before
	public void start() throws Exception {
		server = new NotificationServer(new File("stubs/com/lantarix/android/tswipepro/server/notifications.xml"), 80);
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	/** The titles of the news the keyboard has stored. */
	static String stored(TSwipe ime) {
		ArrayList<NotificationClient.NotificationMessage> list = new ArrayList<NotificationClient.NotificationMessage>();
		((DatabaseManager) ReflectionHelpers.getField(ime, "m_DatabaseManager")).listNotification(list);
		String titles = "";
		for (NotificationClient.NotificationMessage m : list) titles += m.getTitle() + ";";
		return titles;
	}

	/**
	 * The keyboard's window is shown again, the given minutes after the keyboard last asked for news (the app reads
	 * the JVM's own clock, which Robolectric does not move), and its background work runs.
	 */
	void showAgain(TSwipe ime, int minutesAfter) {
		ReflectionHelpers.setField(ime, "m_nNotificationTime", System.currentTimeMillis() - minutesAfter * 60000L);
		ime.hideWindow();
		ime.showWindow(true);
		background.runAll();
	}

	@Test
	public void keyboardStoresTheNewsFromTheServerAndShowsTheirCount() {
		TSwipe ime = Host.keyboard(Host.field());
		background.runAll();
		// The server's news for every model; the one for another model is not among them.
		assertEquals("Web Key;Thai dictionary;", stored(ime));
		assertEquals(2, ime.getNotificationNewMessageCount());

		ShadowLooper.idleMainLooper();
		KeyboardViewEx kv = Host.keyboardView(ime);
		ShadowLegacyCanvas drawn = Shadow.extract(Host.draw(kv));
		assertEquals(0xFFFABE0A, drawn.getDrawnPathPaint(drawn.getPathPaintHistoryCount() - 1).getColor());
		assertEquals("2", drawn.getDrawnTextEvent(drawn.getTextHistoryCount() - 1).text);
	}

	@Test
	public void newsAreAskedForAtMostOnceAnHourAndAFailedRequestKeepsTheStoredNews() {
		TSwipe ime = Host.keyboard(Host.field());
		background.runAll();
		((DatabaseManager) ReflectionHelpers.getField(ime, "m_DatabaseManager")).clearNotification();

		showAgain(ime, 59);
		assertEquals("", stored(ime));

		showAgain(ime, 61);
		assertEquals("Web Key;Thai dictionary;", stored(ime));

		server.stop();
		server = null;
		showAgain(ime, 61);
		assertEquals("Web Key;Thai dictionary;", stored(ime));
		assertEquals(2, ime.getNotificationNewMessageCount());
	}
}
