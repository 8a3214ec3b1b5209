package com.zenlevex.otp.dao.token;

import android.content.Context;

public class TokenDaoFactory {

	/** The database is opened on first use, so field initializers may call this. */
	public static TokenDao getDao(Context ctx) {
		return new TokenDao(ctx);
	}
}
