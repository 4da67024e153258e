package com.lantarix.android.tswipepro.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the download server that LanguagesManager fetches languages from
 * (http://www.downloads.example/download/lang_<code>.zip), which can't be had: a small HTTP server on this machine (the
 * tests' hosts file points www.downloads.example at 127.0.0.1). Its data are the folders lang_<code>/ beside this class,
 * one a language it holds (the dictionary tswipe_<code>.db and the fast words tswipe_fastword_<code>.csv). A GET of
 * /download/lang_<code>.zip answers that folder's files zipped, as stored entries whose sizes stand in their headers
 * (LanguagesManager unpacks an entry by its size); a language it does not hold gets 404. Started and stopped by the tests.
 */
public class DownloadServer implements HttpHandler {
	private final File m_Data;
	private final HttpServer m_Server;

	public DownloadServer(File data, int port) throws IOException {
		m_Data = data;
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_Server.createContext("/download/", this);
		m_Server.start();
	}

	public void stop() {
		m_Server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String name = new File(exchange.getRequestURI().getPath()).getName();
		File[] files = null;
		if (name.matches("lang_[a-z]+\\.zip")) files = new File(m_Data, name.substring(0, name.length() - 4)).listFiles();
		if (files == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Arrays.sort(files);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		for (File f : files) {
			byte[] data = Files.readAllBytes(f.toPath());
			CRC32 crc = new CRC32();
			crc.update(data);
			ZipEntry e = new ZipEntry(f.getName());
			e.setMethod(ZipEntry.STORED);
			e.setSize(data.length);
			e.setCrc(crc.getValue());
			out.putNextEntry(e);
			out.write(data);
			out.closeEntry();
		}
		out.close();
		byte[] body = zip.toByteArray();
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
