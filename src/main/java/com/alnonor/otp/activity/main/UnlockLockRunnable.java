/*
 * Starts a fresh lock by clearing and disabling the pattern view and starting
 * UnlockLockCountdownTimer for the stored lock length plus 2 s and 1 ms; e.g. 60 s gives 62001 ms.
 * The timer is kept in lockTimer.
 */
package com.alnonor.otp.activity.main;

import com.zenlevex.otp.entity.Setting;
import com.alnonor.otp.activity.util.ActivityHelper;

class UnlockLockRunnable implements Runnable {
	final UnlockGesturePasswordActivity activity;

	UnlockLockRunnable(UnlockGesturePasswordActivity act) {
		activity = act;
	}

	public void run() {
		activity.patternView.clearPattern();
		activity.patternView.setEnabled(false);
		Setting dbLock = ActivityHelper.getLockSetting(activity);
		
		long timeOver;
		long lockSeconds = (dbLock.getLockExpiredSeconds() + 2) * 1000;
		timeOver = lockSeconds + 1;
		activity.lockTimer = new UnlockLockCountdownTimer(this, timeOver, 1000l).start();
	}
}
