package com.zenlevex.otp.monitor;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.model.SafeInfo;
import com.zenlevex.otp.setting.SettingManager;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.BaseActivity;
import com.alnonor.otp.activity.main.LockScreenCheckPinActivity;
import com.alnonor.otp.activity.main.UnlockGesturePasswordActivity;

import java.util.List;

/**
 * Locks the app when the screen goes off or the app's last started activity stops, unless no
 * security password is set. A BaseActivity that resumes while locked opens the lock screen.
 */
public class StateMonitor extends BroadcastReceiver implements Application.ActivityLifecycleCallbacks {

	private static StateMonitor instance;

	private Application application;
	private int startedCount = 0;

	public static synchronized StateMonitor getInstance() {
		if (instance == null) {
			instance = new StateMonitor();
		}
		return instance;
	}

	/**
	 * Watches the activities of ctx's application. A new application (each test makes one) drops
	 * the previous one's registration and count.
	 */
	public void start(Context ctx) {
		if (application != null) {
			application.unregisterActivityLifecycleCallbacks(this);
		}
		startedCount = 0;
		application = (Application) ctx.getApplicationContext();
		application.registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			lock(context);
		}
	}

	private void lock(Context ctx) {
		if (!SettingManager.getInstance(ctx).isLockExempt()) {
			App.getInstance().locked = true;
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedCount--;
		if (startedCount == 0) {
			lock(activity);
		}
	}

	/**
	 * Picks PIN or gesture as InitActivity.routeToNextPage does: with both set the PIN login
	 * switch decides, with one set its type does.
	 */
	@Override
	public void onActivityResumed(Activity activity) {
		if (!(activity instanceof BaseActivity) || !App.getInstance().locked) {
			return;
		}
		List<SafeInfo> list = SafeInfoDaoFactory.getDao(activity).queryList("1=1");
		boolean pin;
		if (list.size() == 2) {
			pin = SettingManager.getInstance(activity).isPinLoginEnabled();
		} else if (list.size() == 1) {
			pin = list.get(0).getSafeType() == 1;
		} else {
			return;
		}
		if (pin) {
			activity.startActivity(new Intent(activity, LockScreenCheckPinActivity.class));
		} else {
			Intent intent = new Intent(activity, UnlockGesturePasswordActivity.class);
			intent.putExtra("checkpwd_mark", "5");
			activity.startActivity(intent);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
