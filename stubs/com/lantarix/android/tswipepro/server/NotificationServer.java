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

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the news server that NotificationClient posts to (http://notify.example/notification.php),
 * which can't be had: a small HTTP server on this machine (the tests' hosts file points notify.example at
 * 127.0.0.1). For a POST of the form field "model" it reads its data file (notifications.xml beside this
 * class), keeps the Notification entries without a model attribute or with that model, and answers with
 * them in the Notifications XML that NotificationClient parses. Started and stopped by the tests.
 */
public class NotificationServer implements HttpHandler {
	private final File m_Data;
	private final HttpServer m_Server;

	public NotificationServer(File data, int port) throws IOException {
		m_Data = data;
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_Server.createContext("/notification.php", this);
		m_Server.start();
	}

	public void stop() {
		m_Server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String model = "";
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String param : body.split("&")) {
			if (param.startsWith("model=")) model = URLDecoder.decode(param.substring(6), "UTF-8");
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(m_Data);
			NodeList list = doc.getElementsByTagName("Notification");
			for (int i = list.getLength() - 1; i >= 0; i--) {
				Element notification = (Element) list.item(i);
				String only = notification.getAttribute("model");
				if (only.length() > 0 && !only.equals(model)) notification.getParentNode().removeChild(notification);
				else notification.removeAttribute("model");
			}
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			out.close();
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		}
	}
}
