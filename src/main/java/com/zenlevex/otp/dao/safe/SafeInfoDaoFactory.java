package com.zenlevex.otp.dao.safe;

import android.content.Context;

public class SafeInfoDaoFactory {

	/**
	 * The context is only kept: the database is opened on first use, so an activity may ask for
	 * its DAO in a field initializer.
	 */
	public static SafeInfoDao getDao(Context ctx) {
		return new SafeInfoDao(ctx);
	}
}
