package com.alnonor.otp.activity.main;

import android.os.CountDownTimer;

import com.alnonor.otp.activity.R;

/**
 * Countdown started by LockCountdownRunnable. Each tick shows the seconds left; at the end the
 * text is cleared and the PIN view takes input again.
 */
class LockCountdownTimer extends CountDownTimer {
	final LockCountdownRunnable outer;

	LockCountdownTimer(LockCountdownRunnable lock, long timeOver, long timeIntervene) {
		super(timeOver, timeIntervene);
		outer = lock;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Rounded up, so the first tick shows the whole time left.
		int secondsLeft = (int) ((millisUntilFinished + 999) / 1000);
		outer.activity.lockTimeText.setText(String.format(
				outer.activity.getString(R.string.lock_countdown), secondsLeft));
	}

	@Override
	public void onFinish() {
		outer.activity.lockTimeText.setText("");
		outer.activity.pinView.setEnabled(true);
		outer.activity.pinView.setInputCompleteListener(outer.activity);
		outer.activity.pinView.requestFocus();
	}
}
