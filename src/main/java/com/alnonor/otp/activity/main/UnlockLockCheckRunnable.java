/*
 * Runs when the unlock screen opens during a lock. It clears and disables the pattern view, hides
 * the PIN option when checklock_mark is set, works out how many lock seconds remain and starts
 * UnlockErrorCountdownTimer for them.
 */
package com.alnonor.otp.activity.main;

import android.view.View;

import com.zenlevex.otp.entity.Setting;
import com.zenlevex.otp.util.CheckUtil;
import com.alnonor.otp.activity.util.ActivityHelper;

class UnlockLockCheckRunnable implements Runnable {
	final UnlockGesturePasswordActivity activity;

	UnlockLockCheckRunnable(UnlockGesturePasswordActivity act) {
		activity = act;
	}

	public void run() {
		activity.patternView.clearPattern();
		activity.patternView.setEnabled(false);
		String lock = activity.getIntent().getExtras()
				.getString("checklock_mark");
		if (CheckUtil.isNotEmpty(lock)) {
			activity.pinView.setVisibility(View.GONE);
		}
		Setting dbLock = ActivityHelper
				.getLockSetting(activity);
		long lockExpiredTime = dbLock
				.getLockExpiredTime();
		int lockExpiredSeconds = dbLock
				.getLockExpiredSeconds();
		if (lockExpiredTime <= 0) {
			return;
		}
		long currentTime = System.currentTimeMillis() / 1000;
		// Subtracts the time already passed only while the lock is running; e.g. a lock set at
		// 1000 for 300 s, checked at 1100, leaves 200 s. Otherwise it uses the full duration.
		if (currentTime - lockExpiredTime > 0
				&& currentTime - lockExpiredTime < lockExpiredSeconds) {
			lockExpiredSeconds -= (currentTime - lockExpiredTime);
		}
		int otherSeconds = 2;
		
		// Adds two seconds and then 1 ms, so 200 s becomes 202001 ms.
		long timeOver = (lockExpiredSeconds + otherSeconds) * 1000;
		timeOver = timeOver + 1;
		activity.lockTimer = new UnlockErrorCountdownTimer(this, timeOver, 1000l)
				.start();
	}
}
