package com.zenlevex.otp.common;

public class Constants {

	/** Server error code for success. */
	public static final int ERR_SUCCESS = 0;

	/**
	 * Token attribute indices: the fields of an access code are
	 * serial|udid|seedhex|hashMode|modeParam|digits|interval|validateMode|type.
	 */
	public static final int ATTR_SERIAL = 0;
	public static final int ATTR_UDID = 1;
	public static final int ATTR_SEED = 2;
	public static final int ATTR_HASH_MODE = 3;
	public static final int ATTR_MODE_PARAM = 4;
	public static final int ATTR_OTP_LENGTH = 5;
	public static final int ATTR_OTP_INTERVAL = 6;
	public static final int ATTR_VALIDATE_MODE = 7;
	public static final int TOKEN_TYPE_ATTR = 8;

	/** Time servers, asked in this order; the path is what TimeSync requests on them. */
	public static final String TIME_SERVER_URL = "http://token.otp-service.example:58006";
	public static final String TIME_SERVER_URL_2 = "http://token.bindserver.example:58006";
	public static final String TIME_PATH = "/time";
}
