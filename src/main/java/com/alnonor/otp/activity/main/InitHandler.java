package com.alnonor.otp.activity.main;

import android.os.Handler;
import android.os.Message;

/**
 * Receives SlideTaskRunnable's messages: 1 shows the seconds left, 2 leaves the start screen.
 */
class InitHandler extends Handler {
	final InitActivity activity;

	InitHandler(InitActivity act) {
		activity = act;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.timeText.setText(String.valueOf(activity.secondsLeft));
			break;
		case 2:
			activity.routeToNextPage();
			break;
		default:
			break;
		}
		super.handleMessage(msg);
	}
}
