package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebKeyTest {
	HttpServer server;

	@After
	public void stop() {
		if (server != null) server.stopListening();
	}

	/**
	 * The keyboard on the field, its web key started as toggleWebKey starts it for a registered user (the test
	 * begins behind that check).
	 */
	TSwipe webKey(EditText field) {
		TSwipe ime = Host.keyboard(field);
		server = (HttpServer) ReflectionHelpers.getField(ime, "m_HttpServer");
		server.startListening(9000);
		assertTrue(ime.isEnableWebKey());
		return ime;
	}

	/**
	 * A browser's request to the web key, sent from another thread while the keyboard's main thread runs;
	 * returns the whole reply, headers and body.
	 */
	static String http(final String request) throws Exception {
		FutureTask<String> reply = new FutureTask<String>(() -> {
			try (Socket s = new Socket("127.0.0.1", 9000)) {
				s.getOutputStream().write(request.getBytes("UTF-8"));
				InputStream in = s.getInputStream();
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0;) all.write(b, 0, n);
				return all.toString("UTF-8");
			}
		});
		new Thread(reply).start();
		while (!reply.isDone()) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(2);
		}
		return reply.get();
	}

	/** The page's form as it posts it; returns the reply's body. The keyboard's delayed work has not run yet. */
	static String send(String form) throws Exception {
		String reply = http("POST / HTTP/1.1\r\nHost: 127.0.0.1:9000\r\nContent-Type: application/x-www-form-urlencoded\r\n"
				+ "Content-Length: " + form.length() + "\r\n\r\n" + form);
		return reply.substring(reply.indexOf("\r\n\r\n") + 4);
	}

	/** send, then the keyboard's delayed work runs (it waits 100 ms to fold repeated requests into one). */
	static String post(String form) throws Exception {
		String body = send(form);
		Host.idle(100);
		return body;
	}

	@Test
	public void webKeyIsForRegisteredUsersOnly() {
		TSwipe ime = Host.keyboard(Host.field());
		assertFalse(ime.toggleWebKey());
		assertEquals("Registered version only!", ShadowToast.getTextOfLatestToast());
		assertFalse(ime.isEnableWebKey());
	}

	@Test
	public void browserGetsThePageAndSetsReadsAppendsClearsTheFieldAndSendsEnter() throws Exception {
		EditText field = Host.field();
		TSwipe ime = webKey(field);
		// On WiFi, the page posts to the phone's WiFi address (WifiInfo holds it in network byte order).
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		((ShadowWifiInfo) Shadow.extract(wifi)).setInetAddress(InetAddress.getByName("127.0.0.1"));
		((ShadowWifiManager) Shadow.extract(ime.getBaseContext().getSystemService(Context.WIFI_SERVICE))).setConnectionInfo(wifi);
		assertEquals("http://127.0.0.1:9000", ime.getNetwork().getURL(9000));

		String page = http("GET / HTTP/1.1\r\nHost: 127.0.0.1:9000\r\n\r\n");
		assertTrue(page, page.contains("<form method=\"post\" action=\"http://127.0.0.1:9000\">"));
		assertTrue(page.contains("var sync = true;"));
		assertTrue(page.contains("<input type=\"hidden\" name=\"enter_for_newline\" value=\"true\">"));

		assertEquals("hi", post("action=Set&enter_for_newline=true&text=hi"));
		assertEquals("hi", field.getText().toString());
		assertEquals("%u0068%u0069", post("action=Get&enter_for_newline=true&text="));
		String received = post("action=Receive&enter_for_newline=true&text=");
		assertTrue(received.contains(">hi</textarea>"));
		assertTrue(received.contains("var sync = false;"));

		post("action=Send&enter_for_newline=true&text=+there");
		assertEquals("hi there", field.getText().toString());
		post("action=Enter&enter_for_newline=true&text=");
		ShadowLooper.idleMainLooper();
		assertEquals("hi there\n", field.getText().toString());
		post("action=Clear&enter_for_newline=true&text=");
		assertEquals("", field.getText().toString());
		// Fields left out of the form count as empty: without an action the page comes back, and a Set needs no
		// enter_for_newline.
		assertTrue(post("text=hi").contains("<form method=\"post\""));
		post("action=Set&text=hi");
		assertEquals("hi", field.getText().toString());
	}

	@Test
	public void textWithNewlinesIsSetThenSubmittedOnceWhenEnterIsNotForNewline() throws Exception {
		final EditText field = Host.field();
		field.setSingleLine();
		field.setImeOptions(EditorInfo.IME_ACTION_GO);
		final ArrayList<String> submitted = new ArrayList<String>();
		field.setOnEditorActionListener((v, action, event) -> submitted.add(field.getText().toString()));
		webKey(field);

		assertEquals("", send("action=Set&enter_for_newline=false&text=ok%0D%0Ago"));
		assertEquals("", send("action=Set&enter_for_newline=false&text=ok%0D%0Ago"));
		Host.idle(100);
		assertEquals("[ok\ngo]", submitted.toString());
	}

	@Test
	public void onlyTheServersOwnPageMayReadAcrossOriginsAndOtherMethodsAreRefused() throws Exception {
		String own = "Access-Control-Allow-Origin: " + webKey(Host.field()).getNetwork().getURL(9000) + "\r\n";
		String preflight = http("OPTIONS / HTTP/1.1\r\nHost: 127.0.0.1:9000\r\nOrigin: null\r\n"
				+ "Access-Control-Request-Headers: content-type\r\n\r\n");
		assertEquals("200", preflight.split(" ")[1]);
		assertTrue(preflight.contains(own));
		assertTrue(preflight.contains("Access-Control-Allow-Methods: POST, GET, OPTIONS\r\n"));
		assertTrue(preflight.contains("Access-Control-Allow-Headers: content-type\r\n"));

		String reply = http("POST / HTTP/1.1\r\nHost: 127.0.0.1:9000\r\nOrigin: http://pc.example\r\nContent-Length: 10\r\n\r\naction=Get");
		assertTrue(reply.contains(own));

		assertEquals("501", http("DELETE / HTTP/1.1\r\nHost: 127.0.0.1:9000\r\n\r\n").split(" ")[1]);
	}
}
