package com.zenlevex.otp.util;

public class TokenFormatter {

	/**
	 * Names a token's validate mode: 0 "OTP", 1 "Challenge-response", anything else "Unknown",
	 * followed by " (mode)" when withNumber is set.
	 */
	public static String formatValidateMode(int mode, boolean withNumber) {
		String name;
		if (mode == 0) {
			name = "OTP";
		} else if (mode == 1) {
			name = "Challenge-response";
		} else {
			name = "Unknown";
		}
		return withNumber ? name + " (" + mode + ")" : name;
	}
}
