/*
 * Checks the prepay controller's requests against a local test back end: the catalogue calls and
 * their caching, the limit query, and the begin, process and cancel steps of product sales and
 * direct top-ups. It also checks that a product of the wrong kind for the overload used is refused
 * without posting.
 */
package com.bravenix.smash.ARSBAPI;

import static org.junit.Assert.assertEquals;

import com.bravenix.smash.TestBackEnd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PrepayXLControllerTest {

	/**
	 * Returned without any network call when the overload does not match the product's kind.
	 */
	private static final String WRONG_KIND = "99;ERROR_PRODUCT_FUNCTION;";
	private TestBackEnd backEnd;
	private PrepayXLController prepay;

	@Before
	public void setUp() throws Exception {
		backEnd = new TestBackEnd();
		prepay = new PrepayXLController(backEnd.url, null, "S1", "secret");
		// Because setCashierID empties those caches, calling it here stops catalogue answers
		// cached by an earlier test from being replayed.
		prepay.setCashierID("POS1", "CASH1"); // THE CACHES ARE STATIC
	}

	@After
	public void tearDown() {
		backEnd.stop();
	}

	@Test
	public void catalogueIsCachedUntilSetCashierID() throws Exception {
		backEnd.reply = "0;OK;C1;C2;";
		assertEquals("0;OK;C1;C2;", prepay.getCompanies());
		assertEquals("COMPANIES", backEnd.form.get("action"));
		assertEquals(backEnd.signature("COMPANIES", "secret"), backEnd.form.get("signature"));
		backEnd.reply = "0;OK;P1;";
		assertEquals("0;OK;P1;", prepay.getProducts("C1"));
		assertEquals("C1", backEnd.form.get("company"));
		backEnd.reply = "0;OK;10;20;";
		assertEquals("0;OK;10;20;", prepay.getValue("P1"));
		assertEquals("VALUE", backEnd.form.get("action"));
		assertEquals("P1", backEnd.form.get("product"));
		assertEquals(backEnd.signature("VALUE", "secret"), backEnd.form.get("signature"));
		backEnd.reply = "0;OK;123456;";
		assertEquals("0;OK;123456;", prepay.getBarcode("P1"));
		assertEquals("BARCODE", backEnd.form.get("action"));
		// Four catalogue calls make four posts; the repeated calls below must be served from the
		// cache even though the reply has changed.
		assertEquals(4, backEnd.posts);

		backEnd.reply = "0;OK;NEW;";
		assertEquals("0;OK;C1;C2;", prepay.getCompanies());
		assertEquals("0;OK;P1;", prepay.getProducts("C1"));
		assertEquals("0;OK;10;20;", prepay.getValue("P1"));
		assertEquals("0;OK;123456;", prepay.getBarcode("P1"));
		assertEquals(4, backEnd.posts);

		// Changing the cashier drops every cached answer, so all four calls post again and get the
		// new reply, eight posts in all.
		prepay.setCashierID("POS1", "CASH2");
		assertEquals("0;OK;NEW;", prepay.getCompanies());
		assertEquals("POS1|CASH2", backEnd.form.get("POSID"));
		assertEquals("0;OK;NEW;", prepay.getProducts("C1"));
		assertEquals("0;OK;NEW;", prepay.getValue("P1"));
		assertEquals("0;OK;NEW;", prepay.getBarcode("P1"));
		assertEquals(8, backEnd.posts);
	}

	@Test
	public void failedCatalogueReplyIsNotCached() {
		// Replies whose code is not 0 must not be cached: four failing posts plus four fresh ones
		// after the reply turns to 0;OK; make eight.
		backEnd.reply = "1;DENIED;";
		prepay.getCompanies();
		prepay.getProducts("C1");
		backEnd.reply = "2;BUSY;";
		prepay.getValue("P1");
		prepay.getBarcode("P1");
		backEnd.reply = "0;OK;";
		assertEquals("0;OK;", prepay.getCompanies());
		assertEquals("0;OK;", prepay.getProducts("C1"));
		assertEquals("0;OK;", prepay.getValue("P1"));
		assertEquals("0;OK;", prepay.getBarcode("P1"));
		assertEquals(8, backEnd.posts);
	}

	@Test
	public void availableLimit() {
		backEnd.reply = "0;OK;500.00;";
		assertEquals("0;OK;500.00;", prepay.getAvailableLimit());
		assertEquals("LIMIT", backEnd.form.get("action"));
	}

	@Test
	public void productSaleBeginsProcessesAndCancels() {
		prepay.beginTransaction("P1", "TXN1");
		assertEquals("BEGIN", backEnd.form.get("action"));
		// In a product sale the product travels as payload on BEGIN, but on PROCESS and CANCEL the
		// payload is the token passed in, and PROCESS sends the product in its own field.
		assertEquals("P1", backEnd.form.get("payload"));
		assertEquals("TXN1", backEnd.form.get("POSTXN"));
		prepay.processTransaction("P1", "TOK1");
		assertEquals("PROCESS", backEnd.form.get("action"));
		assertEquals("TOK1", backEnd.form.get("payload"));
		assertEquals("P1", backEnd.form.get("product"));
		prepay.cancelTransaction("TOK1");
		assertEquals("CANCEL", backEnd.form.get("action"));
		assertEquals("TOK1", backEnd.form.get("payload"));
	}

	@Test
	public void directTopUpBeginsAndProcesses() {
		// The four-argument overloads carry the value and the account; DIR.MOB is accepted here
		// but refused by the two-argument overloads in the test below.
		prepay.beginTransaction("DIR.MOB", "10.00", "0871234567", "TXN2");
		assertEquals("BEGIN", backEnd.form.get("action"));
		assertEquals("0871234567", backEnd.form.get("acc"));
		assertEquals("10.00", backEnd.form.get("value"));
		prepay.processTransaction("DIR.MOB", "10.00", "0871234567", "TOK2");
		assertEquals("PROCESS", backEnd.form.get("action"));
		assertEquals("TOK2", backEnd.form.get("payload"));
		assertEquals("DIR.MOB", backEnd.form.get("product"));
		assertEquals(2, backEnd.posts);
	}

	@Test
	public void wrongKindOfProductPostsNothing() {
		// Each mismatch returns WRONG_KIND, and zero posts show that the check happens before any
		// network call.
		assertEquals(WRONG_KIND, prepay.beginTransaction("DIR.MOB", "TXN1"));
		assertEquals(WRONG_KIND, prepay.processTransaction("DIR.MOB", "TOK1"));
		assertEquals(WRONG_KIND, prepay.beginTransaction("P1", "10.00", "0871234567", "TXN2"));
		assertEquals(WRONG_KIND, prepay.processTransaction("P1", "10.00", "0871234567", "TOK2"));
		assertEquals(0, backEnd.posts);
	}
}
