/*
 * Static helpers for network reachability: taking the host out of a URL, probing a URL with a
 * short-timeout HTTP GET, and testing an address with InetAddress.isReachable. SmashController
 * calls isReachable_HTTP_GET before each POST.
 */
package com.bravenix.smash.utilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

public class Utility {
	private final static Logger LOG = Logger.getLogger(Utility.class
			.getName());
	
	/**
	 * Shared by connect, read and ping timeouts.
	 */
	private final static int PING_TIMEOUT = 5000; //in milliseconds
	
	/*
	 * Return the host part of a URL
	 */
	public static String getRawIP (String urlString) {
	    if (null == urlString || urlString.isEmpty()) {
	    	return null;
    	}
		try {
			return new URL(urlString).getHost();
		} catch (MalformedURLException e) {
		    return null;
		}
	}
	
	/*
	 * Return true if we could reach this URL via HTTP GET Calls
	 */
	public static boolean isReachable_HTTP_GET(String urlString) {
		if (null == urlString || urlString.isEmpty()) {
	    	return false;
    	}
	    URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException mue) {
		    LOG.severe("PHILO:: MalformedURLException " + mue);
		}
		if (null == url) {
	        LOG.severe("PHILO:: null url");
	        return false;
	    }
		HttpURLConnection con = null;
		try { // Establish connection
			con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("GET");
			con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			con.setConnectTimeout(PING_TIMEOUT);
			con.setReadTimeout(PING_TIMEOUT);
		} catch (IOException ioe) {
			LOG.severe("PHILO::" + ioe);
			con = null;
		}
		if (null == con) {
			LOG.severe("PHILO:: null con");
			return false;
		}
		//Check response
		try {			
			// The response body is never read; only the status code decides.
			if (HttpURLConnection.HTTP_OK != con.getResponseCode()) {
				return false;
			}
		} catch (IOException ioe) {
			LOG.severe("PHILO:: IOException " + ioe);
			return false;
		} finally {
			// Runs on every path once the connection exists, including both early returns above.
			con.disconnect();
		}				
		return true;
	}
	
	/*
	 * Return status of a ping
	 */
	public static boolean ping(String ipAddress) {
		if (null == ipAddress || ipAddress.isEmpty()) {
	    	return false;
    	}
		boolean alive = false;
		try {
			// getByName also resolves host names; an unknown host throws UnknownHostException, an
			// IOException, so it lands in the catch and false is returned.
			alive = InetAddress.getByName(ipAddress).isReachable(PING_TIMEOUT);
		} catch (IOException ioex) {
			System.err.println("Failed to reach IP - " + ipAddress);
		}
		return alive;
	}
}
