/*
 * STAND-IN of the payment back end, not the back end itself: it lets the
 * library's code run here. A GET answers 200; a POST answers 200 with
 * "0;OK;" followed by each posted field as "name=value;", in the order it was
 * posted, values decoded. Nothing is checked, stored or looked up.
 * Start: java stubs/BackEndStub.java PORT (listens on 127.0.0.1)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class BackEndStub {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", BackEndStub::handle);
		server.start();
		System.out.println("BackEndStub listening on http://localhost:" + args[0] + "/");
	}

	// ECHO THE POSTED FORM
	private static void handle(HttpExchange exchange) throws IOException {
		String reply = "";
		if ("POST".equals(exchange.getRequestMethod())) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			StringBuilder echo = new StringBuilder("0;OK;");
			for (String field : body.split("&")) {
				if (field.isEmpty())
					continue;
				int eq = field.indexOf('=');
				String name = eq < 0 ? field : field.substring(0, eq);
				String value = eq < 0 ? "" : field.substring(eq + 1);
				echo.append(URLDecoder.decode(name, StandardCharsets.UTF_8)).append('=')
						.append(URLDecoder.decode(value, StandardCharsets.UTF_8)).append(';');
			}
			reply = echo.toString();
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
