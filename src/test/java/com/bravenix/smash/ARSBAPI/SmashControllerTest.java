/*
 * Checks the controller's form fields against a local test back end for account validation,
 * balance with PIN, and the begin, process and cancel steps of both activations and transactions.
 * setUp fixes store S1, the secret and the cashier, so POSID reads POS1|CASH1.
 */
package com.bravenix.smash.ARSBAPI;

import static org.junit.Assert.assertEquals;

import com.bravenix.smash.TestBackEnd;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SmashControllerTest {

	private TestBackEnd backEnd;
	private SmashController smash;

	@Before
	public void setUp() throws Exception {
		backEnd = new TestBackEnd();
		smash = new SmashController(backEnd.url, null, "S1", "secret");
		smash.setCashierID("POS1", "CASH1");
	}

	@After
	public void tearDown() {
		backEnd.stop();
	}

	@Test
	public void validateSendsAccountStoreCashierAndSignature() throws Exception {
		backEnd.reply = "0;OK;VALID;";
		assertEquals("0;OK;VALID;", smash.validate("GIFT", "600123"));
		assertEquals("VALIDATE", backEnd.form.get("action"));
		assertEquals("GIFT", backEnd.form.get("accType"));
		assertEquals("600123", backEnd.form.get("accNo"));
		assertEquals("S1", backEnd.form.get("storeID"));
		assertEquals("POS1|CASH1", backEnd.form.get("POSID"));
		// The signature base joins the action, account type and account number, here VALIDATE +
		// GIFT + 600123, before dateTime and the secret are appended.
		assertEquals(backEnd.signature("VALIDATEGIFT600123", "secret"), backEnd.form.get("signature"));
	}

	@Test
	public void getAccountBalanceSendsPIN() {
		backEnd.reply = "0;OK;12.50;";
		assertEquals("0;OK;12.50;", smash.getAccountBalance("GIFT", "600123", "9999"));
		assertEquals("GETBALANCE", backEnd.form.get("action"));
		assertEquals("9999", backEnd.form.get("accPIN"));
	}

	@Test
	public void activationBeginsProcessesAndCancels() {
		smash.beginActivation("GIFT", "600123", "20.00", "TXN1");
		assertEquals("BEGINACT", backEnd.form.get("action"));
		assertEquals("20.00", backEnd.form.get("value"));
		assertEquals("TXN1", backEnd.form.get("POSTXN"));
		smash.processActivation("GIFT", "600123", "20.00", "T9");
		assertEquals("PROCESSACT", backEnd.form.get("action"));
		// Process and cancel identify the activation by tid rather than POSTXN; with no extra
		// argument, processActivation still sends an empty extra field.
		assertEquals("T9", backEnd.form.get("tid"));
		assertEquals("", backEnd.form.get("extra"));
		smash.cancelActivation("GIFT", "600123", "20.00", "T9");
		assertEquals("CANCELACT", backEnd.form.get("action"));
		assertEquals("T9", backEnd.form.get("tid"));
	}

	@Test
	public void transactionBeginsWithBasketProcessesAndCancels() {
		smash.beginTransaction("SALE", "GIFT", "600123", "5.00", "TXN2", Arrays.asList("milk", "bread"));
		assertEquals("BEGINTRAN", backEnd.form.get("action"));
		assertEquals("SALE", backEnd.form.get("tranType"));
		// Each basket item is followed by a newline, the last one included, so two items give
		// milk\nbread\n.
		assertEquals("milk\nbread\n", backEnd.form.get("itemsInBasket"));
		smash.processTransaction("SALE", "GIFT", "600123", "5.00", "T8", "note");
		assertEquals("PROCESSTRAN", backEnd.form.get("action"));
		assertEquals("note", backEnd.form.get("extra"));
		smash.cancelTransaction("SALE", "GIFT", "600123", "5.00", "T8");
		assertEquals("CANCELTRAN", backEnd.form.get("action"));
		assertEquals("T8", backEnd.form.get("tid"));
		// Three calls make three posts, so none of them is answered locally.
		assertEquals(3, backEnd.posts);
	}
}
