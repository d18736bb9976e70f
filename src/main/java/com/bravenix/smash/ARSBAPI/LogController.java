/*
 * Sends signed form-encoded POST requests that store, query or cancel a log record for a POS
 * transaction, and returns the server's reply text or an error string. logSTORE, logSTATUS and
 * logCANCEL each build a name/value list and pass it to processRequest. processRequest checks that
 * the endpoint is reachable, appends the store, POS/cashier, timestamp and MD5 signature fields,
 * and posts the body. processReply then reads the answer. The primary and backup endpoints are
 * mutable: a failed reachability check swaps them, so the next call tries the other one.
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
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

public class LogController {

	public static final String			ACTION_STORE				= "STORE",
										ACTION_STATUS				= "STATUS",
										ACTION_CANCEL				= "CANCEL";

	// STANDARD PARAMETERS
	public static final String			PARAM_ACTION				= "action",
										PARAM_VALUE					= "value",
										PARAM_STOREID				= "storeID",
										PARAM_POSID					= "POSID",
										PARAM_POSTXN				= "POSTXN",
										PARAM_DATETIME				= "dateTime",
										PARAM_SIGNATURE				= "signature";
	/**
	 * Returned on every failure path here: unreachable endpoint, bad URL, write error, non-200
	 * status or unreadable reply. Callers cannot tell these cases apart from the string alone.
	 */
	public static final String			ERROR_INTERNAL				= "1001;ARS_BAPI_NETWORK_ERROR;";

	// INTERNAL
	private static final Logger			LOG							= Logger
			.getLogger(LogController.class.getName());

	// VARIABLES
	private MessageDigest				md5;
	/**
	 * The secret is never posted itself; it only feeds the signature hash.
	 */
	private final String				secret, storeID;
	/**
	 * POSID and cashierID stay "NA" until setCashierID is called, so the first requests send
	 * "NA|NA".
	 */
	private String						endpoint, backup, POSID = "NA",
			cashierID = "NA";
	private final SimpleDateFormat		utc;

	// CONSTRUCTOR
	public LogController(String endpoint, String backup, String storeID,
			String postSecret) {
		// The pattern yields a 14-digit stamp. No time zone is set, so the JVM default zone is
		// used.
		utc = new SimpleDateFormat("yyyyMMddHHmmss");
		this.endpoint = endpoint;
		this.secret = postSecret;
		this.storeID = storeID;
		// A null or empty backup falls back to the primary endpoint, so the swap in processRequest
		// then exchanges the endpoint with itself.
		if (null == backup || backup.equals("")) {
			this.backup = endpoint;
		} else
			this.backup = backup;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
	}

	// FUNCTIONS

	public String logCANCEL(String posTXN) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_CANCEL));
		params.add(new NameValuePair(PARAM_POSTXN, posTXN));

		// Only posTXN seeds the signature, so STATUS and CANCEL for the same transaction hash the
		// same text apart from the timestamp.
		return processRequest(params, posTXN);

	}

	public String logSTATUS(String posTXN) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_STATUS));
		params.add(new NameValuePair(PARAM_POSTXN, posTXN));

		return processRequest(params, posTXN);

	}

	public String logSTORE(String posTXN, String data) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_STORE));
		params.add(new NameValuePair(PARAM_POSTXN, posTXN));
		// A null data value is posted as an empty value rather than omitted.
		params.add(new NameValuePair(PARAM_VALUE, data));

		return processRequest(params, posTXN);
	}

	/**
	 * These values are read by every later processRequest call; no lock guards them.
	 */
	public void setCashierID(String POSID, String cashierID) {
		this.POSID = POSID;
		this.cashierID = cashierID;
	}

	// BASIC DATA APPENDER
	private String appendData(String key, String value) {
		// Every pair starts with "&", so the body begins "&action=...". For example, ("POSTXN",
		// null) gives "&POSTXN=".
		return "&" + key + "=" + (value == null ? "" : encode(value));
	}

	/**
	 * Synchronized because the single MessageDigest instance is shared by all calls on this
	 * object.
	 */
	private synchronized String digest(String data) {

		byte[] b = null;
		try {
			b = md5.digest(data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
		}

		String hex = "";

		int msb, lsb;
		for (int i = 0; i < b.length; i++) {
			// Splitting each byte into two nibbles keeps leading zeros: 0x0A gives msb 0 and lsb
			// 10, i.e. "0a". The 16 MD5 bytes therefore always give 32 hex characters.
			msb = (b[i] & 0xFF) / 16;
			lsb = (b[i] & 0xFF) % 16;
			hex += Integer.toHexString(msb) + Integer.toHexString(lsb);
		}

		return hex;
	}

	private String encode(String source) {
		if (source.equals(""))
			return "";
		// For example, "a b*~" becomes "a+b*%7E" from URLEncoder and then "a%20b%2A~".
		try {
			// Normalize URLEncoder output to RFC 3986 style percent-encoding.
			return URLEncoder.encode(source, "utf-8")
					.replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private String processReply(HttpURLConnection con) {

		boolean success = false;
		// A non-null error stream means the server sent an error body; success then stays false,
		// whatever is read.
		InputStream inputStream = con.getErrorStream(); // IN CASE
																// HTTP_ERROR

		// EXTRACTOR
		StringBuilder reply = new StringBuilder(256);

		int charRead;

		try {

			if (inputStream == null) {
				inputStream = con.getInputStream();
				success = true;
			}

			// Any status other than 200 fails, even when a normal input stream was obtained.
			if (HttpURLConnection.HTTP_OK != con.getResponseCode())
				success = false;

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream, "utf-8"), 1024);

			char[] inputBuffer = new char[256];

			// Reads in 256-character chunks until end of stream, so replies of any length are
			// collected.
			while ((charRead = reader.read(inputBuffer)) != -1)
				reply.append(inputBuffer, 0, charRead);

			reader.close();

		} catch (UnsupportedEncodingException e) {
			success = false;
		} catch (IOException e) {
			con.disconnect();
			success = false;
		}

		// On failure, any body already read is discarded and ERROR_INTERNAL is returned instead.
		if (!success) {
			return ERROR_INTERNAL;
		}
		return reply.toString();
	}

	private String processRequest(List<NameValuePair> parameters,
			String signature) {

		// A separate GET probes the endpoint before each post. On failure the endpoints swap for
		// the next call, but this call returns ERROR_INTERNAL without retrying.
		if (!Utility.isReachable_HTTP_GET(endpoint)) {
			LOG.severe("PHILO:: cannot access endpoint" + endpoint);
			String tmp = endpoint;
			endpoint = backup;
			backup = tmp;
			return ERROR_INTERNAL;
		}

		URL url = null;

		try {
			// A malformed URL leaves url null; this is only checked after the body has been built.
			url = new URL(endpoint);
		} catch (MalformedURLException e) {

		}

		String postData = "";
		for (NameValuePair a : parameters) {
			postData += appendData(a.getName(), a.getValue());
		}

		String dt;
		// SimpleDateFormat keeps mutable state, so formatting is serialized on the formatter
		// itself.
		synchronized (utc) {
			dt = utc.format(new Date());
		}
		// The same dt is signed and posted as dateTime, so the two values always match.
		String sig = digest(signature + dt + secret);

		postData += appendData(PARAM_STOREID, storeID);
		postData += appendData(PARAM_POSID, POSID + "|" + cashierID);
		postData += appendData(PARAM_DATETIME, dt);
		postData += appendData(PARAM_SIGNATURE, sig);

		if (null == url) {
			return ERROR_INTERNAL;
		}

		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// Only the connect time is limited, to 15 seconds; reading the reply has no timeout
			// set here.
			con.setConnectTimeout(15000);
			OutputStreamWriter printStream = new OutputStreamWriter(
					new BufferedOutputStream(con.getOutputStream(), 1024));
			printStream.write(postData);
			// Closing the writer flushes the buffered body to the connection.
			printStream.close();
		} catch (IOException e) {
			LOG.severe("PHILO:: IOException " + e);
			// Nulling the connection routes a write failure to the error return below.
			con = null;
		}

		if (null == con) {
			return ERROR_INTERNAL;
		}

		return processReply(con);
	}
}
