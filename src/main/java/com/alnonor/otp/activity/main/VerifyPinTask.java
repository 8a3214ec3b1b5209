package com.alnonor.otp.activity.main;

import android.os.Message;

/**
 * Counts LockAppCheckPinActivity.attempts down once per second on a worker thread. It sends 1 on
 * each tick, and 2 once at zero, which triggers checkPin.
 */
public class VerifyPinTask implements Runnable {
	private int state = 0;
	final LockAppCheckPinActivity lockActivity;

	public VerifyPinTask(LockAppCheckPinActivity activity) {
		this.lockActivity = activity;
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
		while ((this.lockActivity.attempts <= this.lockActivity.initialAttempts) && (getState() != 1)) {
			if (this.lockActivity.attempts == 0) {
				setState(1);
				Message message = new Message();
				message.what = 2;
				this.lockActivity.lockHandler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = 1;
				this.lockActivity.lockHandler.sendMessage(message);
				try {
					Thread.sleep(1000l);
					this.lockActivity.attempts--;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
