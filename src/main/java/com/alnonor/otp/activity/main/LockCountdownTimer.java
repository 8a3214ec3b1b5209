package com.alnonor.otp.activity.main;

import android.os.CountDownTimer;

import com.alnonor.otp.activity.R;

/**
 * Countdown started by LockCountdownRunnable. Each tick shows the seconds left; at the end the
 * text is cleared and the PIN view takes input again.
 */
class LockCountdownTimer extends CountDownTimer {
	final LockCountdownRunnable runnable;

	LockCountdownTimer(LockCountdownRunnable runnable, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.runnable = runnable;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Rounded up, so the first tick shows the whole time left.
		int secondsLeft = (int) ((millisUntilFinished + 999) / 1000);
		runnable.activity.lockTimeText.setText(String.format(
				runnable.activity.getString(R.string.lock_countdown), secondsLeft));
	}

	@Override
	public void onFinish() {
		runnable.activity.lockTimeText.setText("");
		runnable.activity.pinView.setEnabled(true);
		runnable.activity.pinView.setInputCompleteListener(runnable.activity);
		runnable.activity.pinView.requestFocus();
	}
}
