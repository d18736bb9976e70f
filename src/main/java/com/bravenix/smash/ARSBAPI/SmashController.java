/*
 * Builds signed form-encoded POST requests for account activation, transaction, balance and
 * validation actions, sends them to a configured HTTP endpoint, and returns the server's reply
 * text or ERROR_INTERNAL. Each public action method fills an ordered list of name/value pairs and
 * a signature seed of action + accType + accNo, then hands both to processRequest. processRequest
 * probes the endpoint with Utility.isReachable_HTTP_GET, appends storeID, POSID|cashierID, a
 * timestamp and a hex MD5 signature, posts the body, and lets processReply read the answer. The
 * POSID and cashierID stored by setCashierID are instance state that goes into every later
 * request.
 */
package com.bravenix.smash.ARSBAPI;

import com.bravenix.smash.models.NameValuePair;
import com.bravenix.smash.utilities.Utility;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

public class SmashController {

	public static final String ACTION_BEGINACT = "BEGINACT";
	public static final String ACTION_CANCELACT = "CANCELACT";
	public static final String ACTION_PROCESSACT = "PROCESSACT";
	public static final String ACTION_GETBALANCE = "GETBALANCE";
	public static final String ACTION_VALIDATE = "VALIDATE";
	public static final String ACTION_BEGINTRAN = "BEGINTRAN";
	public static final String ACTION_CANCELTRAN = "CANCELTRAN";
	public static final String ACTION_PROCESSTRAN = "PROCESSTRAN";
	public static final String PARAM_TID = "tid";
	public static final String PARAM_ACCNO = "accNo";
	public static final String PARAM_VALUE = "value";
	public static final String PARAM_EXTRA = "extra";
	public static final String PARAM_ACCPIN = "accPIN";
	public static final String PARAM_ACTION = "action";
	public static final String PARAM_ACCTYPE = "accType";
	public static final String PARAM_TRANTYPE = "tranType";
	public static final String PARAM_STOREID = "storeID";
	public static final String PARAM_POSID = "POSID";
	public static final String PARAM_POSTXN = "POSTXN";
	public static final String PARAM_ITEMS_IN_BASKET = "itemsInBasket";
	public static final String PARAM_DATETIME = "dateTime";
	public static final String PARAM_SIGNATURE = "signature";
	/**
	 * Returned in place of a server reply for every local or HTTP failure, so callers compare the
	 * result against this string instead of catching exceptions.
	 */
	public final static String ERROR_INTERNAL = "1001;ARS_BAPI_NETWORK_ERROR;";
	private static final Logger LOG = Logger.getLogger(SmashController.class
			.getName());
	/**
	 * One MessageDigest instance keeps internal state between calls, which is why digest() is
	 * synchronized.
	 */
	private MessageDigest md5;
	private final String secret, storeID;
	/**
	 * processRequest exchanges these two when the probe fails; they hold the same URL when no
	 * secondary was given.
	 */
	private String endpoint, backup; // URLs we are trying to connect to
	/**
	 * Defaults mean a controller that never had setCashierID called sends "NA|NA".
	 */
	private String POSID = "NA", cashierID = "NA"; // POS and cashier id
	/**
	 * Produces a 14-digit year-to-seconds stamp in the JVM default time zone, since no zone is set
	 * on the formatter.
	 */
	private final SimpleDateFormat utc = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	/**
	 * The secret is never sent as a parameter; it only enters the signature hash in
	 * processRequest.
	 */
	public SmashController(String primary,String secondary,String storeID, String secret) {
		this.endpoint = primary;
		this.secret = secret;
		this.storeID = storeID;
		
		//If no backup URL then initialize it to same as primary
		if (null == secondary || secondary.equals("")) {
			this.backup = primary;
		} else {
			this.backup = secondary;
		}
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {

		}
	}

	/**
	 * Only action, accType and accNo are in the signature seed, so value and posTXN are sent but
	 * not covered by the hash.
	 */
	public String beginActivation(String accType, String accNo, String value, String posTXN) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_BEGINACT));
		params.add(new NameValuePair(PARAM_ACCTYPE, accType));
		params.add(new NameValuePair(PARAM_ACCNO, accNo));
		params.add(new NameValuePair(PARAM_VALUE, value));
		params.add(new NameValuePair(PARAM_POSTXN, posTXN));
		return processRequest(params, ACTION_BEGINACT + accType + accNo);
	}

	public String beginTransaction(String transactionType, String accType,
			String accNo, String value, String posTXN) {
		// A null basket turns into an empty itemsInBasket parameter, which is still sent.
		return beginTransaction(transactionType, accType, accNo, value, posTXN, null);
	}

	public String beginTransaction(String transactionType, String accType,
			String accNo, String value, String posTXN, List<String> itemsInBasketList) {
		// Each item is followed by a newline, e.g. ["A","B"] gives "A\nB\n"; a null or empty list
		// leaves "".
		String itemsInBasket = "";
		if (null != itemsInBasketList && !itemsInBasketList.isEmpty()) {
			for (String itemInBasket : itemsInBasketList) {
				itemsInBasket = itemsInBasket + itemInBasket + "\n";
			}
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_BEGINTRAN));
		params.add(new NameValuePair(PARAM_TRANTYPE, transactionType));
		params.add(new NameValuePair(PARAM_ACCTYPE, accType));
		params.add(new NameValuePair(PARAM_ACCNO, accNo));
		params.add(new NameValuePair(PARAM_VALUE, value));
		params.add(new NameValuePair(PARAM_POSTXN, posTXN));
		params.add(new NameValuePair(PARAM_ITEMS_IN_BASKET, itemsInBasket));
		return processRequest(params, ACTION_BEGINTRAN + accType + accNo);
	}

	public String cancelActivation(String accType, String accNo, String value,
			String transactionID) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_CANCELACT));
		params.add(new NameValuePair(PARAM_ACCTYPE, accType));
		params.add(new NameValuePair(PARAM_ACCNO, accNo));
		params.add(new NameValuePair(PARAM_VALUE, value));
		// Cancelling names the earlier operation by its transaction id, not by posTXN.
		params.add(new NameValuePair(PARAM_TID, transactionID));
		return processRequest(params, ACTION_CANCELACT + accType + accNo);
	}

	public String cancelTransaction(String transactionType, String accType,
			String accNo, String value, String transactionID) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_CANCELTRAN));
		params.add(new NameValuePair(PARAM_TRANTYPE, transactionType));
		params.add(new NameValuePair(PARAM_ACCTYPE, accType));
		params.add(new NameValuePair(PARAM_ACCNO, accNo));
		params.add(new NameValuePair(PARAM_VALUE, value));
		params.add(new NameValuePair(PARAM_TID, transactionID));
		return processRequest(params, ACTION_CANCELTRAN + accType + accNo);
	}

	public String getAccountBalance(String accType, String accNo, String accPIN) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_GETBALANCE));
		params.add(new NameValuePair(PARAM_ACCTYPE, accType));
		params.add(new NameValuePair(PARAM_ACCNO, accNo));
		// The PIN travels in the body but is not part of the signature seed.
		params.add(new NameValuePair(PARAM_ACCPIN, accPIN));
		return processRequest(params, ACTION_GETBALANCE + accType + accNo);
	}

	public String processActivation(String accType, String accNo, String value,
			String transactionID) {
		// An empty extra is still sent, as "&extra=".
		return processActivation(accType, accNo, value, transactionID, "");
	}

	public String processActivation(String accType, String accNo, String value,
			String transactionID, String extra) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_PROCESSACT));
		params.add(new NameValuePair(PARAM_ACCTYPE, accType));
		params.add(new NameValuePair(PARAM_ACCNO, accNo));
		params.add(new NameValuePair(PARAM_VALUE, value));
		params.add(new NameValuePair(PARAM_TID, transactionID));
		params.add(new NameValuePair(PARAM_EXTRA, extra));
		return processRequest(params, ACTION_PROCESSACT + accType + accNo);
	}

	public String processTransaction(String transactionType, String accType,
			String accNo, String value, String transactionID) {
		return processTransaction(transactionType, accType, accNo, value,
				transactionID, "");
	}

	public String processTransaction(String transactionType, String accType,
			String accNo, String value, String transactionID, String extra) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_PROCESSTRAN));
		params.add(new NameValuePair(PARAM_TRANTYPE, transactionType));
		params.add(new NameValuePair(PARAM_ACCTYPE, accType));
		params.add(new NameValuePair(PARAM_ACCNO, accNo));
		params.add(new NameValuePair(PARAM_VALUE, value));
		params.add(new NameValuePair(PARAM_TID, transactionID));
		params.add(new NameValuePair(PARAM_EXTRA, extra));
		return processRequest(params, ACTION_PROCESSTRAN + accType + accNo);
	}

	/*
	 * Sent together as "POSID|cashierID" in the POSID parameter
	 */
	public void setCashierID(String POSID, String cashierID) {
		this.POSID = POSID;
		this.cashierID = cashierID;
	}

	public String validate(String accType, String accNo) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_VALIDATE));
		params.add(new NameValuePair(PARAM_ACCTYPE, accType));
		params.add(new NameValuePair(PARAM_ACCNO, accNo));
		return processRequest(params, ACTION_VALIDATE + accType + accNo);
	}

	/**
	 * Every pair starts with "&", so the finished body begins with one, e.g.
	 * "&action=VALIDATE&accType=..."; a null value gives "name=" with nothing after it.
	 */
	private String appendData(String name, String value) {
		return "&" + name + "="
				+ ((value == null) ? "" : encode(value));
	}

	private synchronized String digest(String data) {
		byte[] digested = null;
		try {
			digested = md5.digest(data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		// Converts the digested data to a hexidecimal value
		String rtn = "";
		int msb, lsb = 0;
		// Each byte is masked to 0..255 and split into high and low nibble, so leading zeros are
		// kept: 0x0A gives msb 0, lsb 10, "0a"; -1 gives 255, msb 15, lsb 15, "ff". An MD5 result
		// always becomes 32 lowercase hex characters.
		for (int i = 0; i < digested.length; ++i) {
			msb = (digested[i] & 0x000000FF) / 16;
			lsb = (digested[i] & 0x000000FF) % 16;
			rtn = rtn + Integer.toHexString(msb) + Integer.toHexString(lsb);
		}
		return rtn;
	}

	private String encode(String value) {
		if (value.equals(""))
			return "";
		try {
			// URLEncoder does form encoding; the replacements turn its output into
			// percent-encoding, e.g. "a b*~" goes "a+b*%7E" then "a%20b%2A~". A literal "+" in the
			// input is already "%2B", so replacing "+" only touches encoded spaces.
			return URLEncoder.encode(value, "utf-8").replace("+", "%20")
					.replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException usee) {
			throw new RuntimeException(usee);
		}
	}

	private String processReply(HttpURLConnection con) {
		boolean success = false;
		InputStream in;
		in = con.getErrorStream();
		StringBuilder reply = new StringBuilder(256);
		try {
			if (in == null) {
				success = true;
				in = con.getInputStream();
			}
			// Any status other than exactly 200, such as 201 or 204, also ends in ERROR_INTERNAL
			// even though the body is still read.
			if (HttpURLConnection.HTTP_OK != con.getResponseCode()) {
				success = false;
			}
			// The reply is decoded as UTF-8 whatever the response's Content-Type says.
			BufferedReader read = new BufferedReader(new InputStreamReader(in,
					"utf-8"), 1024);
			char[] c = new char[256];
			int l = 0;
			// Reads 256-character chunks until end of stream.
			while ((l = read.read(c)) != -1) {
				reply.append(c, 0, l);
			}
			read.close();
		} catch (IOException ioe) {
			LOG.severe("PHILO:: processReply-IOException " + ioe + "\n"
					+ Arrays.toString(ioe.getStackTrace()));
			con.disconnect();
			success = false;
		}
		if (!success) {
			return ERROR_INTERNAL;
		} else {
			return reply.toString();
		}
	}

	/*
	 * On an unreachable endpoint, swaps endpoint and backup for the next call
	 */
	private String processRequest(List<NameValuePair> params, String signature) {
		// This call fails without trying the backup; the next call tries the other URL first, and
		// with identical URLs the exchange changes nothing.
		if (!Utility.isReachable_HTTP_GET(endpoint)) {
			LOG.severe("PHILO:: cannot access endpoint" + endpoint);
			String tmp = endpoint;
			endpoint = backup;
			backup = tmp;
			return ERROR_INTERNAL;
		}
		URL url = null;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException mue) {
			LOG.severe("PHILO:: MalformedURLException " + mue);
		}
		String postBody = "";
		// The body follows the list order set by the caller; the signature does not depend on that
		// order.
		for (NameValuePair param : params) {
			postBody = postBody
					+ appendData(param.getName(), param.getValue());
		}
		
		//Fill in default params needed by all transcodes
		String dt;
		// SimpleDateFormat is not thread-safe, so concurrent requests share it only under this
		// lock.
		synchronized (utc) {
			dt = utc.format(new Date());
		}
		// For validate with accType "X" and accNo "1" this hashes "VALIDATEX1" + the 14-digit
		// stamp + secret; the same dt is sent as dateTime, so both come from one clock reading.
		String sig = digest(signature+dt+secret);		
		postBody = postBody + appendData(SmashController.PARAM_STOREID, storeID);
		// The joined value is encoded like any other, so the "|" goes out as %7C.
		postBody = postBody + appendData(SmashController.PARAM_POSID, POSID+ "|" + cashierID);
		postBody = postBody + appendData(SmashController.PARAM_DATETIME,dt);
		postBody = postBody + appendData(SmashController.PARAM_SIGNATURE, sig);
		
		LOG.severe("PHILO:: posting to::" + url);
		// A malformed endpoint leaves url null and ends here, after the body was already built.
		if (null == url) {
			LOG.severe("PHILO:: url is null");
			return ERROR_INTERNAL;
		}
		HttpURLConnection con = null;
		try { // Establish connection
			con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			// Only a connect timeout is set; reading the reply uses the connection's default read
			// timeout.
			con.setConnectTimeout(15000);
			OutputStreamWriter wr = new OutputStreamWriter(
					new BufferedOutputStream(con.getOutputStream(), 1024));
			wr.write(postBody);
			// Closing the writer flushes the buffered body before processReply asks for the
			// response.
			wr.close();
		} catch (IOException ioe) {
			LOG.severe("PHILO:: IOException " + ioe);
			con = null;
		}
		if (null == con) {
			LOG.severe("PHILO:: connection is null");
			return ERROR_INTERNAL;
		} else //Process reply
			return processReply(con);
	}
}
