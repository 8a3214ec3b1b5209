package com.zenlevex.otp.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;

/**
 * The app's switches, kept in the "otpsetting" SharedPreferences.
 */
public class SettingManager {

	private static SettingManager instance;

	private final Context context;
	private final SharedPreferences prefs;

	private SettingManager(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("otpsetting", Context.MODE_PRIVATE);
	}

	/**
	 * One instance per application object.
	 */
	public static synchronized SettingManager getInstance(Context ctx) {
		Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		if (instance == null || instance.context != app) {
			instance = new SettingManager(app);
		}
		return instance;
	}

	public boolean isLockPending() {
		return prefs.getBoolean("lockPending", false);
	}

	public void setLockPending(boolean pending) {
		prefs.edit().putBoolean("lockPending", pending).commit();
	}

	/**
	 * With no security password stored there is nothing to unlock with.
	 */
	public boolean isLockExempt() {
		return SafeInfoDaoFactory.getDao(context).queryList("1=1").isEmpty();
	}

	/** 1 when the root warning's box was ticked, so the warning is skipped. */
	public int getSecurityMode() {
		return prefs.getInt("securityMode", 0);
	}

	public void setSecurityMode(int mode) {
		prefs.edit().putInt("securityMode", mode).commit();
	}

	public boolean isNetSyncEnabled() {
		return prefs.getBoolean("netSync", true);
	}

	public boolean isWifiSyncEnabled() {
		return prefs.getBoolean("wifiSync", false);
	}

	public boolean isPinLoginEnabled() {
		return prefs.getBoolean("pinLogin", false);
	}

	public void setPinLoginEnabled(boolean enabled) {
		prefs.edit().putBoolean("pinLogin", enabled).commit();
	}

	/** PIN and gesture login are exclusive, so gesture login is the PIN switch turned off. */
	public boolean isGestureEnabled() {
		return !isPinLoginEnabled();
	}

	public void setGestureEnabled(boolean enabled) {
		setPinLoginEnabled(!enabled);
	}
}
