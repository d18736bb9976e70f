/*
 * The handler thread and the test thread share the status, reply and record fields. Tests set
 * getStatus, postStatus and reply before a call, then read form, body and posts after it. They
 * build expected signatures with signature, which uses the last posted dateTime.
 */
package com.bravenix.smash;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Test helper: an HTTP server on 127.0.0.1 that answers GET with getStatus,
 * records the last posted form and answers POST with postStatus and reply
 */
public class TestBackEnd {

	public final String url;
	/**
	 * Volatile because the server's handler thread reads and writes these fields while the test
	 * thread sets and checks them.
	 */
	public volatile int getStatus = 200, postStatus = 200, posts = 0;
	public volatile String reply = "0;OK;", body;
	/**
	 * Cleared on each POST, so it holds only the last post's fields, in the order they were
	 * posted.
	 */
	public final Map<String, String> form = new LinkedHashMap<String, String>();
	private final HttpServer server;

	public TestBackEnd() throws IOException {
		// Port 0 lets the system pick a free port; the real port is read back to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			int status = getStatus;
			byte[] out = new byte[0];
			if ("POST".equals(exchange.getRequestMethod())) {
				body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				form.clear();
				// The body's first character is skipped. Each field is split at its first = only,
				// and values are URL-decoded, so both + and %20 become a space.
				for (String field : body.substring(1).split("&")) {
					String[] nv = field.split("=", 2);
					form.put(nv[0], URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
				}
				posts++;
				status = postStatus;
				out = reply.getBytes(StandardCharsets.UTF_8);
			}
			// A length of -1 sends no body, which is what every GET answer gets.
			exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	// THE SIGNATURE A CALL WITH THIS BASE MUST CARRY
	public String signature(String base, String secret) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest(
				(base + form.get("dateTime") + secret).getBytes(StandardCharsets.UTF_8));
		return HexFormat.of().formatHex(md5);
	}
}
