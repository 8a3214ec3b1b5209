/*
 * Application subclass that keeps process-wide unlock flags and a static instance that is set in
 * onCreate. Activities register through addActivity so that exitApp can finish them and then end
 * the process. onCreate builds the password tip view, gets SettingManager, starts StateMonitor and
 * registers it for screen-off and screen-on broadcasts.
 */
package com.alnonor.otp.activity.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.LinkedList;
import java.util.List;

public class App extends Application {

	/** 判断是否需要验证登录密码 **/
	public boolean locked = false;
	/** 是否需要验证登录密码 **/
	public boolean needsUnlock = false;
	/** 是否需要重新激活 **/
	public boolean reActivating = false;

	/**
	 * Receives ActivityHelper.digestPassword's result once a PIN check succeeds in
	 * LockAppCheckPinActivity.
	 */
	public String userPin = ""; // 存放已经验证通过的用户输入的Pin码
	public int retryCount = 0; // pin码错误次数
	public String tempText = ""; // 临时的字符串

	/** 监听亮屏 和锁屏事件 **/
	IntentFilter screenFilter;

	/**
	 * Private, and only added to by addActivity, so finished activities stay listed until exitApp
	 * walks them.
	 */
	private List<Activity> activities = null;

	/**
	 * 设置密码提示界面
	 */
	private com.zenlevex.otp.view.PasswordTipView viewDialog;

	/**
	 * Assigned only in onCreate, so getInstance returns null before the application is created.
	 */
	private static App instance;

	public static App getInstance() {
		return instance;
	}

	public App() {
		activities = new LinkedList<Activity>();
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public com.zenlevex.otp.view.PasswordTipView getViewDialog() {
		return viewDialog;
	}

	/**
	 * 关闭所有的Activity
	 */
	public void exitApp() {
		try {
			for (Activity a : activities) {
				if (a != null)
					a.finish();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Sits in finally, so the process exits even if finishing an activity throws.
			System.exit(0);
		}
	}

	private com.zenlevex.otp.setting.SettingManager settingManager;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		this.viewDialog = new com.zenlevex.otp.view.PasswordTipView(this);
		settingManager = com.zenlevex.otp.setting.SettingManager.getInstance(this);

		// 监听系统锁屏、亮屏
		screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);

		// StateMonitor is started with the application context before it is registered as the
		// screen receiver.
		com.zenlevex.otp.monitor.StateMonitor.getInstance().start(App.this.getApplicationContext());
		registerReceiver(com.zenlevex.otp.monitor.StateMonitor.getInstance(), screenFilter);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
