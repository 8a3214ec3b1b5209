package com.alnonor.otp.activity.setting;

import android.os.Handler;
import android.os.Message;

class CheckPinHandler extends Handler {
	final SafeCheckPinActivity activity;

	CheckPinHandler(SafeCheckPinActivity act) {
		activity = act;
	}

	/**
	 * Only code 2, sent when the countdown reaches zero, triggers verifyPin.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			activity.verifyPin();
			break;
		default:
			break;
		}
		super.handleMessage(msg);
	}
}
