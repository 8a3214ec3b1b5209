/*
 * Runs first at launch. onCreate reads push preferences and starts PushService with the first
 * token when tokens exist, a Wi-Fi or mobile network is connected, and a push address and port are
 * stored. It then finishes at once when "isBack" is 100; otherwise it calls initLayout. initLayout
 * may start a time-sync thread, stores device info on the first run and runs the root check.
 * Unless a warning is needed it forwards to InitActivity; if a warning is needed it shows it with
 * a checkbox.
 */
package com.alnonor.otp.activity.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenlevex.otp.setting.SettingManager;
import com.zenlevex.otp.dao.device.DeviceInfoDao;
import com.zenlevex.otp.dao.device.DeviceInfoDaoImpl;
import com.zenlevex.otp.model.DeviceInfo;
import com.zenlevex.otp.push.PushService;
import com.zenlevex.otp.util.CheckUtil;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.util.ActivityHelper;

import java.io.DataOutputStream;
import java.util.List;

public class MainActivity extends BaseActivity {

	private SharedPreferences firstRunPrefs = null;
	private RelativeLayout contentLayout;
	private CheckBox rootCheckBox;
	private LayoutInflater inflater;
	SettingManager appSettings;


	/*
	判断网络是否连接
	 */
	public static boolean isNetworkConnected(Context context) {
		// Any exception, including a missing service, is reported as not connected. Both
		// isConnected and a CONNECTED state are required.
		try {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				NetworkInfo info = manager.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	public static boolean isWifiConnected(Context context) {
		// A null Wi-Fi network info throws inside the try, and the catch reports that as false.
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}catch (Exception ex){
			return false;
		}
		return false;
	}

	/**
	 * initial Views
	 */

	private void initLayout() {
		setContentView(R.layout.app_init_warn);
		contentLayout = (RelativeLayout) findViewById(R.id.content_rl);
		// appSettings must be set before startBackgroundTask reads the sync flags.
		appSettings = SettingManager.getInstance(this);
		inflater = LayoutInflater.from(this);
		startBackgroundTask();
		// "first" defaults to true. It is cleared only after saveDeviceInfo succeeds, so a failure
		// shows the toast and the save is tried again on the next launch.
		if (firstRunPrefs.getBoolean("first", true)) {
			try {
				saveDeviceInfo();
				firstRunPrefs.edit().putBoolean("first", false).commit();
			} catch (Exception e) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.act_init_udid_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
		/**
		 * 判断是否显示root警告界面 */
		if (appSettings.getSecurityMode() == 1 || (!isRooted())) {
			// Reached when the security mode is 1, in which case isRooted is never run, or when su
			// is not usable. Otherwise the warning layout stays and needsUnlock is set.
			Intent i = new Intent(this, InitActivity.class);
			startActivity(i);
			finish();
		} else {
			App.getInstance().needsUnlock = true;
			rootCheckBox = (CheckBox) findViewById(R.id.root_cb);
			rootCheckBox
					.setOnCheckedChangeListener(new MainCheckedChangeListener(this));
		}
	}


	/**
	 * 判断是否存在su工具 */
	public synchronized boolean isRooted() {
		// Root is assumed only when "su" starts and exits with code 0 after being sent "exit". Any
		// exception, such as su being missing, gives false. Cleanup errors in the finally block
		// are ignored.
		Process process = null;
		DataOutputStream console = null;
		boolean result = false;
		try {
			process = Runtime.getRuntime().exec("su");
			console = new DataOutputStream(process.getOutputStream());
			console.writeBytes("exit\n");
			console.flush();
			int flag = process.waitFor();
			if (flag == 0) {
				result = true;
			}
			try {
				if (console != null) {
					console.close();
				}
				process.destroy();
			} catch (Exception e) {
				return result;
			}
		} catch (Exception e) {
			result = false;
		} finally {
			try {
				if (console != null) {
					console.close();
				}
				process.destroy();
			} catch (Exception e) {
				// 关闭失败时忽略
			}
		}
		return result;
	}


	public void startBackgroundTask() {//根据设置确定是否开启线程
		// Wi-Fi-only sync needs a connected Wi-Fi network whether or not net sync is on. Without
		// it, net sync needs any connection. Example: net on, Wi-Fi-only on, mobile data only, so
		// no thread starts. Net off, Wi-Fi-only on, on Wi-Fi, so the thread starts.
		boolean netTag = appSettings.isNetSyncEnabled();
		boolean wifiTag = appSettings.isWifiSyncEnabled();
		if (netTag && isNetworkConnected(this)) {
			if (wifiTag) {
				boolean wifiConnected = isWifiConnected(this);
				if (wifiConnected) {
					new MainTimeSyncThread(this).start();
				}
			} else {
				new MainTimeSyncThread(this).start();
			}
		} else {
			if (wifiTag) {
				boolean wifiConnected = isWifiConnected(this);
				if (wifiConnected) {
					new MainTimeSyncThread(this).start();
				}
			}
		}
	}

	/**
	 * save Device Information */
	public void saveDeviceInfo() {
		// The row is inserted with only a serial number, read back with "1=1", then given the MAC
		// and updated. Exceptions go up to initLayout.
		DeviceInfoDao deviceDao = DeviceInfoDaoImpl.getInstance(this);
		try {
			String tokenSn = ActivityHelper.createTokenSn();
			DeviceInfo deviceInfo = new DeviceInfo();
			deviceInfo.setTokenSn(tokenSn);
			deviceDao.insert(deviceInfo);
			deviceInfo = deviceDao.query("1=1");
			String mac = ActivityHelper.getMacAddress(this);
			deviceInfo.setMac(mac);
			deviceDao.update(deviceInfo);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Continue button on the root warning: goes to InitActivity the same way as the non-warning
	 * path.
	 */
	public void continu(View v) {
		Intent i = new Intent(this, InitActivity.class);
		startActivity(i);
		finish();
	}

	public void exit(View v) {
		finish();
	}


	/**
	 * 进入应用入口
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		// Must be set before initLayout reads "first".
		this.firstRunPrefs = getSharedPreferences("isfirst", MODE_PRIVATE);
		SharedPreferences prefs = getSharedPreferences("push", MODE_PRIVATE);
		int from = prefs.getInt("from", 0);
		int isBack = prefs.getInt("isBack", 0);
		int isLogin = prefs.getInt("isLogin", 0);
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWiFiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		List<String> tokens = ActivityHelper.getTokenList(this);
		if(CheckUtil.isNotEmpty(tokens)) {
			if ((mWiFiNetworkInfo != null && mWiFiNetworkInfo.isConnected()) || (mobNetInfo != null && mobNetInfo.isConnected())) {
				SharedPreferences pushPrefs = getSharedPreferences("pushInfo", MODE_PRIVATE);
				String ip = pushPrefs.getString("puship", null);
				int port = pushPrefs.getInt("pushport", 0);
				// The service starts only with a non-null address and a non-zero port. Missing
				// keys read as null and 0.
				if ((ip != null) && (port != 0)) {
					Intent intent = new Intent(this, PushService.class);
					intent.putExtra("newtoken", tokens.get(0));
					startService(intent);
				}
			}
		}

		// An "isBack" value of 100 closes this screen without building any layout.
		if(isBack != 100) {
			initLayout();
		}else{
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		return super.handleKeyDown(keyCode,keyEvent);
	}

}
