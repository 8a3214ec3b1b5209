/*
 * Mutable holder for the user row; TestSupport.storeUser fills userName and userId and hands it to
 * the user DAO with id unset.
 */
package com.zenlevex.otp.model;

/**
 * The logged-in user.
 */
public class UserInfo {

	private int id;
	private String userName;
	private String userId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
