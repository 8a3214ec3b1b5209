package com.alnonor.otp.activity.setting;

import android.os.Handler;
import android.os.Message;

class GestureSaveHandler extends Handler {
	final CreateGesturePasswordActivity activity;

	GestureSaveHandler(CreateGesturePasswordActivity act) {
		activity = act;
	}

	/**
	 * Code 1 shows the seconds left on the success panel; code 2, sent at zero, saves the gesture.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.timeText.setText(String.valueOf(msg.arg1));
			break;
		case 2:
			activity.savePassword();
			break;
		default:
			break;
		}
		super.handleMessage(msg);
	}
}
