/*
 * Mutable holder for the device row that DeviceInfoDaoImpl inserts and queries; the accessors
 * store and return fields without checks.
 */
package com.zenlevex.otp.model;

/**
 * This device: tokenSn is its device id.
 */
public class DeviceInfo {

	private int id;
	/**
	 * Expected to be 32 characters long after the first run.
	 */
	private String tokenSn;
	private String mac;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTokenSn() {
		return tokenSn;
	}

	public void setTokenSn(String tokenSn) {
		this.tokenSn = tokenSn;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
}
