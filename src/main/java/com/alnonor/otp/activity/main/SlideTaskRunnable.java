package com.alnonor.otp.activity.main;

import android.os.Message;

/**
 * Counts InitActivity.secondsLeft down once per second on a worker thread. It sends 1 on each
 * tick, and 2 once at zero, which routes to the next page. slideClick sets the status to 1 first,
 * which stops the loop.
 */
public class SlideTaskRunnable implements Runnable {
	// Set from the UI thread and read here.
	private volatile int status = 0;
	final InitActivity initActivity;

	public SlideTaskRunnable(InitActivity activity) {
		this.initActivity = activity;
		status = 0;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public void run() {
		while ((this.initActivity.secondsLeft <= this.initActivity.totalSeconds) && (getStatus() != 1)) {
			if (this.initActivity.secondsLeft == 0) {
				setStatus(1);
				Message message = new Message();
				message.what = 2;
				this.initActivity.handler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = 1;
				this.initActivity.handler.sendMessage(message);
				try {
					Thread.sleep(1000l);
					this.initActivity.secondsLeft--;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
