package com.zenlevex.otp.model;

/**
 * A row of table safe: safeType 1 is the PIN, 2 the gesture; safeValue is the digest.
 */
public class SafeInfo {

	private int id;
	private int safeType;
	private String safeValue;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSafeType() {
		return safeType;
	}

	public void setSafeType(int safeType) {
		this.safeType = safeType;
	}

	public String getSafeValue() {
		return safeValue;
	}

	public void setSafeValue(String safeValue) {
		this.safeValue = safeValue;
	}
}
