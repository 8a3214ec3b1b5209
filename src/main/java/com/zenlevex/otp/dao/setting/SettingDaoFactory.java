/*
 * Gives a new SettingDao on each call; nothing is cached.
 */
package com.zenlevex.otp.dao.setting;

import android.content.Context;

public class SettingDaoFactory {

	public static SettingDao getDao(Context ctx) {
		return new SettingDao(ctx);
	}
}
