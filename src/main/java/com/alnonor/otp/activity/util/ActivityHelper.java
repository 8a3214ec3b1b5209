package com.alnonor.otp.activity.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.zenlevex.otp.dao.device.DeviceInfoDaoImpl;
import com.zenlevex.otp.dao.setting.SettingDao;
import com.zenlevex.otp.dao.setting.SettingDaoFactory;
import com.zenlevex.otp.dao.token.TokenDaoFactory;
import com.zenlevex.otp.entity.Setting;
import com.zenlevex.otp.mobile.api.OTPMString;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.model.DeviceInfo;
import com.zenlevex.otp.model.TokenInfo;
import com.alnonor.otp.activity.R;

import org.apache.commons.codec.binary.Hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * What the screens share: the device id, password digests, the lock record and the codes of the
 * bound token.
 */
public class ActivityHelper {

	/** Length of a lock, in seconds. */
	private static final int LOCK_SECONDS = 300;

	/**
	 * Lowercase hex SHA-256 of s followed by the device id. PIN and gesture rows store it.
	 */
	public static String digestPassword(String s, Context ctx) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest((s + getDeviceId(ctx)).getBytes(StandardCharsets.UTF_8));
			return Hex.encodeHexString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Quits the calling worker thread's looper once a short toast shown from it has had its time
	 * on screen, so the thread's Looper.loop() returns and the thread ends.
	 */
	public static void quitLooperLater() {
		final Looper looper = Looper.myLooper();
		new Handler(looper).postDelayed(new Runnable() {
			@Override
			public void run() {
				looper.quitSafely();
			}
		}, 3500);
	}

	/**
	 * The device id written by MainActivity on first run, or "" before that.
	 */
	public static String getDeviceId(Context ctx) {
		DeviceInfo info = DeviceInfoDaoImpl.getInstance(ctx).query("1=1");
		return info == null || info.getTokenSn() == null ? "" : info.getTokenSn();
	}

	/** A new random device id: 16 random bytes in hex. */
	public static String createTokenSn() {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		return Hex.encodeHexString(bytes);
	}

	public static String getMacAddress(Context ctx) {
		try {
			WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The serials of the bound tokens.
	 */
	public static List<String> getTokenList(Context ctx) {
		List<String> serials = new ArrayList<String>();
		for (TokenInfo token : TokenDaoFactory.getDao(ctx).queryList("1=1")) {
			serials.add(token.getTokenNum());
		}
		return serials;
	}

	/** The stored clock offset in seconds, 0 when none is stored. */
	public static long getTimeOffset(Context ctx) {
		Setting setting = SettingDaoFactory.getDao(ctx).query("1=1");
		return setting == null ? 0 : setting.getTimeOffset();
	}

	/**
	 * The token's code for now plus the stored clock offset, or null when it cannot be made.
	 */
	public static String generateOtp(Context ctx, TokenInfo token) {
		OTPMString otp = new OTPMString();
		long now = System.currentTimeMillis() / 1000 + getTimeOffset(ctx);
		int ret = OTPMobileAPI.genTOTP(token.getAccessCode(), token.getAccessPassword(), (int) now, otp);
		return ret == 0 ? otp.value : null;
	}

	/**
	 * The lock record shared by PIN and gesture, created with full tries. A lock whose time is
	 * over is cleared first.
	 */
	public static Setting getLockSetting(Context ctx) {
		SettingDao dao = SettingDaoFactory.getDao(ctx);
		Setting setting = dao.query("1=1");
		if (setting == null) {
			setting = new Setting();
			setting.setErrNumbers(setting.getMaxErrorCount());
			dao.insert(setting);
		} else if (setting.getErrNumbers() <= 0 && System.currentTimeMillis() / 1000
				>= setting.getLockExpiredTime() + setting.getLockExpiredSeconds()) {
			clearLock(setting);
			dao.update(setting);
		}
		return setting;
	}

	/**
	 * Stores full tries and no lock. The row is read again, so a stale or null record does not
	 * overwrite the clock offset.
	 */
	public static void resetLockSetting(Context ctx, Setting old) {
		Setting setting = getLockSetting(ctx);
		clearLock(setting);
		SettingDaoFactory.getDao(ctx).update(setting);
	}

	private static void clearLock(Setting setting) {
		setting.setErrNumbers(setting.getMaxErrorCount());
		setting.setLockExpiredTime(0);
		setting.setLockExpiredSeconds(0);
	}

	/**
	 * Records one wrong try, given the tries left before it, and returns the tip to show: the
	 * tries still left, or how long the lock that starts now lasts.
	 */
	public static String getErrorTip(Context ctx, int left) {
		Setting setting = getLockSetting(ctx);
		int remaining = Math.max(left - 1, 0);
		setting.setErrNumbers(remaining);
		if (remaining == 0) {
			setting.setLockExpiredTime(System.currentTimeMillis() / 1000);
			setting.setLockExpiredSeconds(LOCK_SECONDS);
		}
		SettingDaoFactory.getDao(ctx).update(setting);
		if (remaining == 0) {
			return ctx.getString(R.string.act_safe_pwd_temp_lock) + (LOCK_SECONDS / 60)
					+ ctx.getString(R.string.act_minutes_retry);
		}
		return ctx.getString(R.string.act_pwd_error_left, remaining);
	}
}
