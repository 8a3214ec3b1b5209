package com.zenlevex.otp.dao.user;

import android.content.Context;

public class UserDaoFactory {

	/** The database is opened on first use, so field initializers may call this. */
	public static UserDao getDao(Context ctx) {
		return new UserDao(ctx);
	}
}
