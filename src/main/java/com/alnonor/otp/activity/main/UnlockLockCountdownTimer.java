/*
 * Lock countdown started by UnlockLockRunnable. Each tick writes the remaining lock time into the
 * tip text, rounded up to whole minutes above 60 seconds. On finish, it makes the pattern view and
 * the forget link usable again and resets the error count.
 */
package com.alnonor.otp.activity.main;

import android.os.CountDownTimer;

import com.alnonor.otp.activity.R;

class UnlockLockCountdownTimer extends CountDownTimer {
	final UnlockLockRunnable runnable;

	UnlockLockCountdownTimer(UnlockLockRunnable runnable, long millisInFuture,
			long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.runnable = runnable;
	}

	@Override
	public void onFinish() {
		runnable.activity.forgetView.setClickable(true);
		runnable.activity.patternView.setEnabled(true);
		runnable.activity.errorCount = 0;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Takes one second off the whole seconds left; e.g. 61500 ms gives 60, which is shown in
		// seconds, while 62500 ms gives 61, which is shown as 2 minutes.
		int overSeconds = (int) (millisUntilFinished / 1000) - 1;
		if (overSeconds > 0) {
			String startMsg = runnable.activity.getResources().getString(
					R.string.act_safe_pwd_temp_lock);
			if (overSeconds > 60) {
				int minutes = overSeconds / 60;
				int flag = 0;
				if ((overSeconds % 60) > 0) {
					flag = 1;
				}
				int finallyMinutes = minutes + flag;
				runnable.activity.tipText.setText(startMsg + finallyMinutes
						+ runnable.activity.getResources().getString(
								R.string.act_minutes_retry));
			} else {
				runnable.activity.tipText.setText(startMsg + overSeconds
						+ runnable.activity.getResources().getString(
								R.string.act_second_retry));
			}
		} else {
			// At zero or below, it shows the orange prompt to draw the gesture again.
			runnable.activity.tipText.setText(runnable.activity.getResources()
					.getString(R.string.act_draw_gesture_pwd));
			runnable.activity.tipText.setTextColor(runnable.activity.getResources()
					.getColor(R.color.orange));
		}
	}
}
