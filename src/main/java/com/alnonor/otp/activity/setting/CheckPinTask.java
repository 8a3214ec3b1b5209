package com.alnonor.otp.activity.setting;

import android.os.Message;

/**
 * Counts SafeCheckPinActivity.currentState down once per second on a worker thread. It sends 1 on
 * each tick, and 2 once at zero, which triggers verifyPin.
 */
public class CheckPinTask implements Runnable {
	private int state = 0;
	final SafeCheckPinActivity activity;

	public CheckPinTask(SafeCheckPinActivity activity) {
		this.activity = activity;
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
		while ((this.activity.currentState <= this.activity.defaultState) && (getState() != 1)) {
			if (this.activity.currentState == 0) {
				setState(1);
				Message message = new Message();
				message.what = 2;
				this.activity.handler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = 1;
				this.activity.handler.sendMessage(message);
				try {
					Thread.sleep(1000l);
					this.activity.currentState--;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
