/*
 * Client for a prepaid product service. Each public method builds an action-specific name/value
 * list and passes it, together with a signature seed, to processRequest. processRequest posts a
 * signed form body to the current endpoint and returns the reply text or an error string. Replies
 * are semicolon-separated with a leading status code, where "0;" marks success. Company, product,
 * value and barcode lookups are kept in static caches shared by all instances, and setCashierID
 * clears them. IDs starting with "DIR." work only with the four-argument begin and process
 * overloads, and other IDs only with the two-argument ones.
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class PrepayXLController {

	// DELIMETER
	public static final String			DLL_DELIMITER				= ";";

	public static final String			PARAM_ID					= "id", // TRANSACTION
																		// ID
			PARAM_TO 					= "acc", 					// TOPUP TO 		<--- TOPUP FUNCTIONS ONLY
			PARAM_DATE 					= "date", 					// TRANSACTION DATE
			PARAM_APIKEY				= "apiKey",

			// REQUEST

			PARAM_PAYLOAD 				= "payload",				// PRODUCT ID/ TOKEN ID
			PARAM_ACTION 				= "action",
			PARAM_COMPANY 				= "company",
			PARAM_PROVIDER				= "provider",
			PARAM_PRODUCT 				= "product",
			PARAM_LOCATION 				= "location", 				// LOCATION
			PARAM_MESSAGE 				= "message",
			PARAM_STAFF 				= "staff", 					// STAFF ID
			PARAM_LAST 					= "last",
			PARAM_VALUE 				= "value", // VALUE (LOG)
			PARAM_STOREID 				= "storeID",
			PARAM_POSID 				= "POSID",
			PARAM_POSTXN 				= "POSTXN",
			PARAM_DATETIME 				= "dateTime",
			PARAM_SIGNATURE 			= "signature",

			// ACTION
			ACTION_STATUS 				= "STATUS",

			// REQUEST
			ACTION_PRODUCTS 			= "PRODUCTS",
			ACTION_COMPANIES 			= "COMPANIES",
			ACTION_PROVIDERS 			= "PROVIDERS",
			ACTION_RECEIPT 				= "RECEIPT",
			ACTION_VALUE 				= "VALUE", 					// REQUEST PRODUCT TOPUP VALUES
			ACTION_BARCODE 				= "BARCODE", 				// REQUEST PRODUCT BARCODE

			// COMMAND
			ACTION_BEGIN 				= "BEGIN", 					// PRESALE PRODUCT ID/ TOKEN ID
			ACTION_CLOSE 				= "CLOSE",
			ACTION_LIMIT 				= "LIMIT", 					// PREPAY ACCOUNT BALANCE
			ACTION_CANCEL 				= "CANCEL", 				// CANCEL (PRESALE) PRODUCT ID/ TOKEN ID
			ACTION_VERIFY 				= "VERIFY",
			ACTION_CONFIRM 				= "CONFIRM",
			ACTION_PROCESS 				= "PROCESS", 				// PROCESS PAYMENT (PRODUCT ID/ TOKEN ID)
			ACTION_ACTIVATE 			= "ACTIVATE",
			ACTION_GENLOCATION 			= "GENLOCATION",

			// REPORT
			ACTION_SUMREPORT 			= "SUMREPORT",
			ACTION_LASTREPORT 			= "LASTREPORT",
			ACTION_ZREPORT 				= "ZREPORT",
			ACTION_ANALYTICALREPORT 	= "ANALYTICALREPORT";

	// REPLY
	public static final String			REPLY_OK 					= "0;OK;",
			ERROR_INTERNAL 				= "1001;ARS_BAPI_NETWORK_ERROR;";

	// CACHE
	private static final Logger			LOG 						= Logger.getLogger(PrepayXLController.class.getName());
	/**
	 * Static, so every instance shares it regardless of its own endpoint or storeID.
	 */
	private static String				companyCache 				= null;
	/**
	 * Keyed by company ID; the value and barcode caches below are keyed by product ID.
	 */
	private static final Map<String, String>	productCache 				= new ConcurrentHashMap<String, String>();
	private static final Map<String, String>	valueCache 				= new ConcurrentHashMap<String, String>();
	private static final Map<String, String>	barcodeCache 				= new ConcurrentHashMap<String, String>();

	// VARIABLES
	private MessageDigest				md5;
	private final String				secret, storeID;
	private String						endpoint, backup, POSID = "NA",
			cashierID = "NA";
	private final SimpleDateFormat		utc;

	// CONSTRUCTOR
	public PrepayXLController(String endpoint, String backup, String storeID,
			String postSecret) {

		// No time zone is set, so stamps use the JVM default zone.
		utc = new SimpleDateFormat("yyyyMMddHHmmss");
		this.endpoint = endpoint;
		this.secret = postSecret;
		this.storeID = storeID;

		// An empty or null backup makes both endpoints the same, so a failed reachability check
		// keeps targeting one URL.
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

	public String beginTransaction(String productID, String POSTXN) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_BEGIN));
		params.add(new NameValuePair(PARAM_PAYLOAD, productID));
		params.add(new NameValuePair(PARAM_POSTXN, POSTXN));

		// Only non-DIR products are sent here, and the seed is "BEGIN" plus productID, e.g.
		// "BEGINP1". A DIR. product gets the local 99 reply with no network call.
		if (!productID.startsWith("DIR.")) {
			return processRequest(params, ACTION_BEGIN + productID);
		}

		return "99" + DLL_DELIMITER + "ERROR_PRODUCT_FUNCTION" + DLL_DELIMITER;

	}

	/**
	 * Overload for DIR. products that also posts the target account and value. Non-DIR IDs get the
	 * local 99 reply.
	 */
	public String beginTransaction(String productID, String value, String accNo, String POSTXN) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_BEGIN));
		params.add(new NameValuePair(PARAM_PAYLOAD, productID));
		params.add(new NameValuePair(PARAM_TO, accNo));
		params.add(new NameValuePair(PARAM_VALUE, value));
		params.add(new NameValuePair(PARAM_POSTXN, POSTXN));

		if (productID.startsWith("DIR.")) {
			return processRequest(params, ACTION_BEGIN + productID);
		}

		return "99" + DLL_DELIMITER + "ERROR_PRODUCT_FUNCTION" + DLL_DELIMITER;
	}

	public String cancelTransaction(String tokenID) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_CANCEL));
		params.add(new NameValuePair(PARAM_PAYLOAD, tokenID));

		// The seed is "CANCEL" plus the token ID.
		return processRequest(params, ACTION_CANCEL + tokenID);

	}

	public String getAvailableLimit() {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_LIMIT));

		// With no payload, the seed is just "LIMIT", so successive signatures differ only by
		// timestamp.
		return processRequest(params, ACTION_LIMIT);
	}

	public String getBarcode(String productID) {
		// The check and put are separate steps, so concurrent misses can each fetch; the later put
		// replaces the earlier one.
		if (!barcodeCache.containsKey(productID)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair(PARAM_ACTION,ACTION_BARCODE));
			params.add(new NameValuePair(PARAM_PRODUCT,productID));
			// The seed is the bare action name; productID is posted but not signed.
			String tmp = processRequest(params, ACTION_BARCODE);
			// REJECT FAILED ATTEMPT
			if (tmp == null || !tmp.startsWith("0;"))
				return tmp;
			// Only replies starting with "0;" are stored. A reply such as
			// "1001;ARS_BAPI_NETWORK_ERROR;" is returned but not cached, so the next call retries.
			barcodeCache.put(productID, tmp);
		}
		return barcodeCache.get(productID);
	}

	public String getCompanies() {
		// This test differs from the value and barcode lookups: only replies starting with "1" are
		// rejected, so a "99;..." reply would be cached.
		if (companyCache == null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair(PARAM_ACTION, ACTION_COMPANIES));
			String tmp = processRequest(params, ACTION_COMPANIES);
			// REJECT FAILED ATTEMPT
			if (tmp == null || tmp.startsWith("1"))
				return tmp;
			companyCache = tmp;
		}
		return companyCache;
	}

	public String getProducts(String companyID) {
		if (!productCache.containsKey(companyID)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair(PARAM_ACTION, ACTION_PRODUCTS));
			params.add(new NameValuePair(PARAM_COMPANY, companyID));
			// Like getCompanies, this rejects only replies beginning with "1". The seed omits
			// companyID.
			String tmp = processRequest(params, ACTION_PRODUCTS);
			// REJECT FAILED ATTEMPT
			if (tmp == null || tmp.startsWith("1"))
				return tmp;
			productCache.put(companyID, tmp);
		}
		return productCache.get(companyID);

	}

	public String getValue(String productID) {

		// Cached only on a "0;" reply, the same rule as getBarcode.
		if (!valueCache.containsKey(productID)) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair(PARAM_ACTION,ACTION_VALUE));
			params.add(new NameValuePair(PARAM_PRODUCT,productID));
			String tmp = processRequest(params, ACTION_VALUE);
			// REJECT FAILED ATTEMPT
			if (tmp == null || !tmp.startsWith("0;"))
				return tmp;
			valueCache.put(productID, tmp);
		}

		return valueCache.get(productID);

	}

	public String processTransaction(String productID, String tokenID) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_PROCESS));
		// tokenID goes in payload and also in the seed ("PROCESS" plus tokenID); productID only
		// selects the overload and is posted.
		params.add(new NameValuePair(PARAM_PAYLOAD, tokenID));
		params.add(new NameValuePair(PARAM_PRODUCT, productID));

		if (!productID.startsWith("DIR.")) {
			return processRequest(params, ACTION_PROCESS + tokenID);
		}

		return "99" + DLL_DELIMITER + "ERROR_PRODUCT_FUNCTION" + DLL_DELIMITER;
	}

	/**
	 * DIR. counterpart to the two-argument overload, adding the account and value fields.
	 */
	public String processTransaction(String productID, String value, String accNo, String tokenID) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair(PARAM_ACTION, ACTION_PROCESS));
		params.add(new NameValuePair(PARAM_TO, accNo));
		params.add(new NameValuePair(PARAM_VALUE, value));
		params.add(new NameValuePair(PARAM_PAYLOAD, tokenID));
		params.add(new NameValuePair(PARAM_PRODUCT, productID));

		if (productID.startsWith("DIR.")) {
			return processRequest(params, ACTION_PROCESS + tokenID);
		}

		return "99" + DLL_DELIMITER + "ERROR_PRODUCT_FUNCTION" + DLL_DELIMITER;
	}

	public void setCashierID(String POSID, String cashierID) {
		this.POSID = POSID;
		this.cashierID = cashierID;
		// CACHE CRITICAL
		companyCache = null;
		// The caches are static, so a cashier change on any instance empties them for all, and
		// later lookups refetch under the new POS identity.
		productCache.clear();
		valueCache.clear();
		barcodeCache.clear();
	}

	// BASIC DATA APPENDER
	private String appendData(String key, String value) {
		// A null value is sent as "key=" with nothing after it; empty values skip encoding.
		return "&" + key + "=" + (value == null ? "" : encode(value));
	}

	/**
	 * Synchronized so calls on this object do not share the MessageDigest at the same time.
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
			// Dividing and taking the remainder by 16 gives one hex digit per nibble: byte 0xF3
			// gives 15 and 3, i.e. "f3".
			msb = (b[i] & 0xFF) / 16;
			lsb = (b[i] & 0xFF) % 16;
			hex += Integer.toHexString(msb) + Integer.toHexString(lsb);
		}

		return hex;
	}

	private String encode(String source) {
		if (source.equals(""))
			return "";
		try {
			// Normalize URLEncoder output to RFC 3986 style percent-encoding.
			return URLEncoder.encode(source, "utf-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private String processReply(HttpURLConnection con) {

		boolean success = false;
		// A non-null error stream leaves success false, so the error body is read and then
		// discarded.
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

			// Checked after the stream is opened, so a non-200 status still fails even with a
			// readable body.
			if (HttpURLConnection.HTTP_OK != con.getResponseCode())
				success = false;

			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 1024);

			char[] inputBuffer = new char[256];

			while ((charRead = reader.read(inputBuffer)) != -1)
				reply.append(inputBuffer, 0, charRead);

			reader.close();

		} catch (UnsupportedEncodingException e) {
			success = false;
		} catch (IOException e) {
			con.disconnect();
			success = false;
		}

		// Every failure case yields the same ERROR_INTERNAL string.
		if (!success) {
			return ERROR_INTERNAL;
		}
		return reply.toString();
	}

	private String processRequest(List<NameValuePair> parameters,String signature) {

		// On an unreachable endpoint, the primary and backup swap for the next call; this call
		// fails without trying the backup.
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
		} catch (MalformedURLException e) {
			// The message is printed and url stays null, which the null check after body building
			// turns into ERROR_INTERNAL.
			System.out.println(e.getMessage());
		}

		String postData = "";
		for (NameValuePair a : parameters) {
			postData += appendData(a.getName(), a.getValue());
		}

		String dt;
		synchronized (utc) {
			dt = utc.format(new Date());
		}
		// The signed text is seed + dt + secret, for example "LIMIT" followed by the 14-digit
		// stamp and the secret, and dt is posted unchanged as dateTime.
		String sig = digest(signature + dt + secret);

		postData += appendData(PARAM_STOREID, storeID);
		// Joined with "|", e.g. "NA|NA" before setCashierID is called.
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
			con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			// Only connecting is limited to 15 seconds; reading the reply has no timeout set here.
			con.setConnectTimeout(15000);
			OutputStreamWriter printStream = new OutputStreamWriter(new BufferedOutputStream(con.getOutputStream(), 1024));
			printStream.write(postData);
			// Closing flushes the 1024-byte buffer; the reply is read afterwards in processReply.
			printStream.close();
		} catch (IOException e) {
			LOG.severe("PHILO:: IOException " + e);
			con = null;
		}

		if (null == con) {
			return ERROR_INTERNAL;
		}

		return processReply(con);
	}

}
