package com.alnonor.otp.activity.setting;

import android.os.Message;

/**
 * Counts CreateGesturePasswordActivity.minSize down once per second on a worker thread while the
 * success panel shows. It sends 1 with the seconds left on each tick, and 2 once at zero, which
 * saves the gesture.
 */
public class SuccessTask implements Runnable {
	private int state = 0;
	final CreateGesturePasswordActivity activity;

	public SuccessTask(CreateGesturePasswordActivity activity) {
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
		while ((this.activity.minSize <= this.activity.maxSize) && (getState() != 1)) {
			if (this.activity.minSize == 0) {
				setState(1);
				Message message = new Message();
				message.what = 2;
				this.activity.handler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = 1;
				message.arg1 = this.activity.minSize;
				this.activity.handler.sendMessage(message);
				try {
					Thread.sleep(1000l);
					this.activity.minSize--;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
