/*
 * Checks behaviour shared by the three controllers by running one call of each against local test
 * back ends: how form values are percent-encoded, how calls fail over to the backup URL, and how
 * failed reachability checks and non-200 POST answers become one error reply.
 */
package com.bravenix.smash.ARSBAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravenix.smash.TestBackEnd;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * The rules that every controller's requests rest on, checked on each controller
 */
public class ControllerRulesTest {

	/**
	 * The reply every failing call in these tests must return.
	 */
	private static final String ERROR = "1001;ARS_BAPI_NETWORK_ERROR;";
	private TestBackEnd primary, backup;

	@Before
	public void setUp() throws Exception {
		primary = new TestBackEnd();
		backup = new TestBackEnd();
	}

	@After
	public void tearDown() {
		primary.stop();
		backup.stop();
	}

	// ONE CALL OF EACH CONTROLLER
	private List<Supplier<String>> calls(String backupURL, String value) {
		SmashController smash = new SmashController(primary.url, backupURL, "S1", "secret");
		PrepayXLController prepay = new PrepayXLController(primary.url, backupURL, "S1", "secret");
		LogController log = new LogController(primary.url, backupURL, "S1", "secret");
		// Each controller is created once per test, so its second call in a loop pass sees the
		// endpoint chosen by its first call.
		return Arrays.asList(() -> smash.validate("GIFT", value),
				() -> prepay.cancelTransaction(value), () -> log.logSTATUS(value));
	}

	@Test
	public void valuesAreEncodedRFC3986Style() {
		// A space must become %20 rather than +, * must become %2A and ~ must stay as it is; the
		// trailing & shows that another field follows the value.
		for (Supplier<String> call : calls(null, "a b*c~d")) {
			// Reset before each call, so a call that posts nothing cannot match a body left by an
			// earlier call.
			primary.body = null;
			call.get();
			assertTrue(primary.body, primary.body.contains("=a%20b%2Ac~d&"));
		}
	}

	@Test
	public void unreachableEndpointFailsThenNextCallGoesToBackup() {
		primary.getStatus = 503;
		int n = 0;
		// Only the GET check fails, so each first call returns ERROR without posting anywhere;
		// each second call posts to the backup, which adds one backup post per controller, and the
		// primary gets no posts at all.
		for (Supplier<String> call : calls(backup.url, "X")) {
			assertEquals(ERROR, call.get());
			assertEquals(n, backup.posts);
			assertEquals("0;OK;", call.get());
			assertEquals(++n, backup.posts);
		}
		assertEquals(0, primary.posts);
	}

	@Test
	public void withoutBackupTheEndpointStays() {
		// With an empty backup URL, the failed call leaves the controller on the primary, which
		// then serves its retry: one post per controller, three in all.
		for (Supplier<String> call : calls("", "X")) {
			primary.getStatus = 503;
			assertEquals(ERROR, call.get());
			primary.getStatus = 200;
			assertEquals("0;OK;", call.get());
		}
		assertEquals(3, primary.posts);
	}

	@Test
	public void non200AnswerIsANetworkError() {
		// The GET check still passes, so the POST is made; its 500 status turns the good-looking
		// reply into ERROR.
		primary.postStatus = 500;
		primary.reply = "0;OK;";
		for (Supplier<String> call : calls(null, "X"))
			assertEquals(ERROR, call.get());
		assertEquals(3, primary.posts);
	}
}
