package com.alnonor.otp.activity.main;

import com.zenlevex.otp.entity.Setting;
import com.alnonor.otp.activity.util.ActivityHelper;

/**
 * Posted while a lock is active. Counts down the time left of the stored lock in lockTimeText;
 * LockCountdownTimer gives PIN input back when it ends.
 */
class LockCountdownRunnable implements Runnable {
	final LockAppCheckPinActivity activity;

	LockCountdownRunnable(LockAppCheckPinActivity act) {
		activity = act;
	}

	public void run() {
		Setting dbLock = ActivityHelper.getLockSetting(activity);
		long now = System.currentTimeMillis() / 1000;
		long remaining = dbLock.getLockExpiredTime() + dbLock.getLockExpiredSeconds() - now;
		// initView runs on create and on every resume, so an earlier countdown is replaced.
		if (activity.lockTimer != null) {
			activity.lockTimer.cancel();
		}
		activity.lockTimer = new LockCountdownTimer(this, remaining * 1000, 1000l).start();
	}
}
