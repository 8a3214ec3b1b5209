package com.zenlevex.otp.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the local time zone.
	 */
	public static String formatTime(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}
}
