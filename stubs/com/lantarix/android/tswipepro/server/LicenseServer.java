package com.lantarix.android.tswipepro.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Stand-in for the licence server that License posts to (http://www.vendor-site.example/activate.php and
 * purchase.php), which can't be had: a small HTTP server on this machine (the tests' hosts file points
 * www.vendor-site.example at 127.0.0.1). It ALWAYS REFUSES and never hands out a key: activate.php answers
 * <register><status>failure</status></register> (the format RegisterXml parses), purchase.php answers
 * <purchase><product_id>the reported product</product_id><status>failure</status></purchase> (PurchaseXml's).
 * Each request is written to its data file, the ledger of what it was sent, one line "page form".
 * Started and stopped by the tests.
 */
public class LicenseServer implements HttpHandler {
	private final File m_Ledger;
	private final HttpServer m_Server;

	public LicenseServer(File ledger, int port) throws IOException {
		m_Ledger = ledger;
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_Server.createContext("/activate.php", this);
		m_Server.createContext("/purchase.php", this);
		m_Server.start();
	}

	public void stop() {
		m_Server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String page = exchange.getHttpContext().getPath();
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Files.writeString(m_Ledger.toPath(), page + " " + URLDecoder.decode(form, "UTF-8") + "\n",
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		String reply = "<register><status>failure</status></register>";
		if (page.equals("/purchase.php")) {
			String product = "";
			for (String param : form.split("&")) {
				if (param.startsWith("product_id=")) product = URLDecoder.decode(param.substring(11), "UTF-8");
			}
			reply = "<purchase><product_id>" + product + "</product_id><status>failure</status></purchase>";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
