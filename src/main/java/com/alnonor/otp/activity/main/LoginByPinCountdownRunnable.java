/*
 * Counts the PIN screen's shared state field down once per second and posts message 1 to the
 * screen's handler on each tick. When the count reaches zero, it posts message 2 once and sets its
 * own state to 1, which ends the loop; calling setState(1) from outside stops it the same way.
 */
package com.alnonor.otp.activity.main;

import android.os.Message;

public class LoginByPinCountdownRunnable implements Runnable {
	private int state = 0;
	final LoginByPinActivity loginByPinActivity;

	public LoginByPinCountdownRunnable(LoginByPinActivity activity) {
		this.loginByPinActivity = activity;
		state = 0;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public void run() {
		// The loop also ends as soon as the activity's count rises above defaultState.
		while ((this.loginByPinActivity.state <= this.loginByPinActivity.defaultState) && (getState() != 1)) {
			if (this.loginByPinActivity.state == 0) {
				setState(1);
				Message message = new Message();
				message.what = 2;
				this.loginByPinActivity.handler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = 1;
				this.loginByPinActivity.handler.sendMessage(message);
				try {
					Thread.sleep(1000l);
					// The decrement runs only after a full sleep, so an interrupted sleep skips it
					// and the same tick is posted again.
					this.loginByPinActivity.state--;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
