package com.zenlevex.otp.mobile.api;

/**
 * Holder for an int result of {@link OTPMobileAPI#getTokenAttr}.
 */
public class OTPMInt {
	public int value;
}
