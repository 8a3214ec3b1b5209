package com.alnonor.otp.activity.setting;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the time of an HTTP server from the Date header of a GET reply. The server time (ms) is
 * kept with the SystemClock.elapsedRealtime() value taken when the reply arrived.
 */
public class TimeSync {

	private static final int TIMEOUT_MS = 5000;

	private long serverTime;
	private long elapsedTime;

	public TimeSync() {
	}

	/**
	 * GETs serverUrl + path.
	 *
	 * @return true when the reply carried a Date header, false on any failure
	 */
	public boolean sync(String serverUrl, String path) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(serverUrl + path);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.getResponseCode();
			long elapsed = SystemClock.elapsedRealtime();
			long date = connection.getDate();
			if (date <= 0) {
				return false;
			}
			serverTime = date;
			elapsedTime = elapsed;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public long getServerTime() {
		return serverTime;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}
}
