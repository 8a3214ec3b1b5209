/*
 * Background thread that fetches the current time from a time server and stores its difference
 * from the device clock, in whole seconds, as the time offset in the settings row.
 */
package com.alnonor.otp.activity.main;

import android.os.SystemClock;

import com.zenlevex.otp.dao.setting.SettingDao;
import com.zenlevex.otp.dao.setting.SettingDaoFactory;
import com.zenlevex.otp.common.Constants;
import com.zenlevex.otp.entity.Setting;
import com.zenlevex.otp.util.CheckUtil;
import com.alnonor.otp.activity.setting.TimeSync;

class MainTimeSyncThread extends Thread {

	final MainActivity mainActivity;

	MainTimeSyncThread(MainActivity activity) {
		mainActivity = activity;
	}

	public void run() {
		boolean isSyncTime = false;
		long zeroTime = 0;
		TimeSync timeSync = new TimeSync();
		SettingDao helper = SettingDaoFactory.getDao(mainActivity.getApplicationContext());
		// Tries the first time server, then the second. If both fail, the stored offset is
		// left unchanged.
		if (timeSync.sync(Constants.TIME_SERVER_URL, Constants.TIME_PATH)) {
			isSyncTime = true;
			// Moves the server time forward by elapsedRealtime minus getElapsedTime; e.g. a server
			// time of 1000000 ms, getElapsedTime 5000 and elapsedRealtime 7000 give 1002000.
			zeroTime = timeSync.getServerTime() + SystemClock.elapsedRealtime()
					- timeSync.getElapsedTime();
		} else if (timeSync.sync(Constants.TIME_SERVER_URL_2,
				Constants.TIME_PATH)) {
			isSyncTime = true;
			zeroTime = timeSync.getServerTime() + SystemClock.elapsedRealtime()
					- timeSync.getElapsedTime();
		}

		if (isSyncTime) {
			
			// A positive offset means the device clock is behind the server; e.g. 1002000 against
			// a device time of 999000 gives 3.0.
			double timeOffset = (zeroTime - System.currentTimeMillis()) / 1000d;

			// Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
			long offset = Math.round(timeOffset);
			// 计算出的时间差是秒数
			Setting setting = helper
					.query("1=1");
			// Updates the existing settings row if the query finds one; otherwise it inserts a new
			// row that holds only the offset.
			if (CheckUtil.isNotEmpty(setting)) {
				setting.setTimeOffset(offset);
				helper.update(setting);
			} else {
				Setting newSetting = new Setting();
				newSetting.setTimeOffset(offset);
				helper.insert(newSetting);
			}
		}
	}
}
