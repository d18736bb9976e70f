/*
 * Checks the network helpers: getRawIP's extraction of the host, and ping of localhost. It checks
 * that isReachable_HTTP_GET is true on a 200 answer and false on 404, on a stopped server or on a
 * malformed URL. It also checks that isReachable_HTTP_GET returns promptly and does not keep its
 * connection open.
 */
package com.bravenix.smash.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravenix.smash.TestBackEnd;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class UtilityTest {

	@Test
	public void getRawIPGivesTheHostOrNull() {
		assertEquals("localhost", Utility.getRawIP("http://localhost:8080/api"));
		assertNull(Utility.getRawIP(""));
		assertNull(Utility.getRawIP("not a url"));
	}

	@Test
	public void isReachableWantsA200() throws Exception {
		TestBackEnd backEnd = new TestBackEnd();
		assertTrue(Utility.isReachable_HTTP_GET(backEnd.url));
		backEnd.getStatus = 404;
		assertFalse(Utility.isReachable_HTTP_GET(backEnd.url));
		backEnd.stop();
		// After stop the port refuses connections, which must give false rather than an exception.
		assertFalse(Utility.isReachable_HTTP_GET(backEnd.url));
		assertFalse(Utility.isReachable_HTTP_GET("not a url"));
	}

	@Test(timeout = 30000)
	public void isReachableNeitherHangsNorHoldsTheConnection() throws Exception {
		// With backlog 1 and no accept, the system queues the connection but no reply ever comes,
		// so the check must give up within the 30-second test timeout.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// CONNECTS, NEVER ANSWERS
			assertFalse(Utility.isReachable_HTTP_GET("http://127.0.0.1:" + silent.getLocalPort() + "/"));
		}
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			FutureTask<byte[]> served = new FutureTask<byte[]>(() -> {
				try (Socket socket = server.accept()) {
					// If the client keeps the socket open, the read below times out after 3 s;
					// served.get() then throws and the test fails.
					socket.setSoTimeout(3000);
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nOK"
							.getBytes(StandardCharsets.US_ASCII));
					return socket.getInputStream().readAllBytes(); // ENDS ONLY WHEN THE CLIENT CLOSES
				}
			});
			new Thread(served).start();
			assertTrue(Utility.isReachable_HTTP_GET("http://127.0.0.1:" + server.getLocalPort() + "/"));
			// Waits until the server side sees the client close, which shows the check releases
			// its connection.
			served.get();
		}
	}

	@Test
	public void pingOfLocalhost() {
		assertTrue(Utility.ping("localhost"));
		assertFalse(Utility.ping(""));
	}
}
