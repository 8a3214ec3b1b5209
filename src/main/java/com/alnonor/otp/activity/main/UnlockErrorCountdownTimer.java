/*
 * Countdown shown while gesture entry is locked after too many failures. Each tick shows the
 * remaining lock time in the error area, rounded up to whole minutes when it is over 60 seconds.
 * On finish, it makes the pattern view and the forget link usable again and resets the error
 * count.
 */
package com.alnonor.otp.activity.main;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnonor.otp.activity.R;

class UnlockErrorCountdownTimer extends CountDownTimer {
	final UnlockLockCheckRunnable runnable ;

	UnlockErrorCountdownTimer(UnlockLockCheckRunnable runnable, long millisInFuture,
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
		// Takes one second off the whole seconds left; e.g. 9001 ms left gives 9 - 1 = 8.
		int seconds = (int) (millisUntilFinished / 1000) - 1;
		LinearLayout layout = (LinearLayout) runnable.activity
				.findViewById(R.id.ll_err);
		layout.setVisibility(View.VISIBLE);
		TextView infoTv = (TextView) runnable.activity
				.findViewById(R.id.login_info);
		// At zero or below, it hides the error area and restores the orange unlock prompt while
		// the last tick runs out.
		if (seconds <= 0) {
			runnable.activity.tipText.setText(runnable.activity.getResources()
					.getString(R.string.act_input_unlock_hpwd));
			layout.setVisibility(View.GONE);
			runnable.activity.tipText.setTextColor(runnable.activity.getResources()
					.getColor(R.color.orange));
		} else {
			runnable.activity.tipText.setTextColor(Color.RED);
			String tipHead = runnable.activity.getResources().getString(
					R.string.act_safe_pwd_temp_lock);
			// Above 60 seconds, it shows minutes rounded up; e.g. 125 s gives 2 minutes plus 1 for
			// the 5-second remainder, so 3.
			if (seconds > 60) {
				int minutes = seconds / 60;
				int flag = 0;
				if ((seconds % 60) > 0) {
					flag = 1;
				}
				int finalminutes = minutes + flag;
				infoTv.setText(tipHead + finalminutes
						+ runnable.activity.getResources().getString(
								R.string.act_minutes_retry));
			} else {
				infoTv.setText(tipHead
						+ seconds
						+ runnable.activity.getResources().getString(
								R.string.act_second_retry));
			}
		}
	}
}
