/*
 * Mutable holder for one token row, passed to and from the token DAO; the accessors only store and
 * return fields. A token built with just its serial set, as the start test does, leaves the
 * numeric fields at 0 and the access strings null.
 */
package com.zenlevex.otp.model;

/**
 * A bound token: tokenNum is its serial (column token).
 */
public class TokenInfo {

	private int tokenId;
	private String tokenNum;
	private String accessCode;
	private String accessPassword;
	private int status;
	private int modeParam;
	/**
	 * A long, so values beyond the int range fit.
	 */
	private long counter;

	public int getTokenId() {
		return tokenId;
	}

	public void setTokenId(int tokenId) {
		this.tokenId = tokenId;
	}

	public String getTokenNum() {
		return tokenNum;
	}

	public void setTokenNum(String tokenNum) {
		this.tokenNum = tokenNum;
	}

	public String getAccessCode() {
		return accessCode;
	}

	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}

	public String getAccessPassword() {
		return accessPassword;
	}

	public void setAccessPassword(String accessPassword) {
		this.accessPassword = accessPassword;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getModeParam() {
		return modeParam;
	}

	public void setModeParam(int modeParam) {
		this.modeParam = modeParam;
	}

	public long getCounter() {
		return counter;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}
}
