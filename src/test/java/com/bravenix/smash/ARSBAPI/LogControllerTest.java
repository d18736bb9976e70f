/*
 * Checks the three log calls against a local test back end. logSTORE must post the STORE action
 * with the transaction, the value, the pipe-joined POS and cashier IDs and an MD5 signature over
 * the transaction ID. logSTATUS and logCANCEL must post STATUS and CANCEL for the same
 * transaction.
 */
package com.bravenix.smash.ARSBAPI;

import static org.junit.Assert.assertEquals;

import com.bravenix.smash.TestBackEnd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LogControllerTest {

	private TestBackEnd backEnd;

	@Before
	public void setUp() throws Exception {
		backEnd = new TestBackEnd();
	}

	@After
	public void tearDown() {
		backEnd.stop();
	}

	@Test
	public void entryIsStoredQueriedAndCancelled() throws Exception {
		LogController log = new LogController(backEnd.url, null, "S1", "secret");
		log.setCashierID("POS1", "CASH1");
		backEnd.reply = "0;OK;STORED;";
		assertEquals("0;OK;STORED;", log.logSTORE("TXN1", "2 x voucher"));
		assertEquals("STORE", backEnd.form.get("action"));
		assertEquals("TXN1", backEnd.form.get("POSTXN"));
		assertEquals("2 x voucher", backEnd.form.get("value"));
		assertEquals("POS1|CASH1", backEnd.form.get("POSID"));
		// signature must be called after the post, because it reads that post's dateTime field.
		assertEquals(backEnd.signature("TXN1", "secret"), backEnd.form.get("signature"));
		log.logSTATUS("TXN1");
		assertEquals("STATUS", backEnd.form.get("action"));
		log.logCANCEL("TXN1");
		assertEquals("CANCEL", backEnd.form.get("action"));
		assertEquals("TXN1", backEnd.form.get("POSTXN"));
	}
}
