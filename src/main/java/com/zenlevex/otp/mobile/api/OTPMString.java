package com.zenlevex.otp.mobile.api;

/**
 * Holder for a String result of {@link OTPMobileAPI#genTOTP}.
 */
public class OTPMString {
	public String value;
}
