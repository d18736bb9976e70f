package com.bravenix.smash.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravenix.smash.TestBackEnd;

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
		assertFalse(Utility.isReachable_HTTP_GET(backEnd.url));
		assertFalse(Utility.isReachable_HTTP_GET("not a url"));
	}

	@Test
	public void pingOfLocalhost() {
		assertTrue(Utility.ping("localhost"));
		assertFalse(Utility.ping(""));
	}
}
