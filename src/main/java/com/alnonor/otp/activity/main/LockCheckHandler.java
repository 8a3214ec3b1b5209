package com.alnonor.otp.activity.main;

import android.os.Handler;
import android.os.Message;

class LockCheckHandler extends Handler {
	final LockAppCheckPinActivity lockActivity;

	LockCheckHandler(LockAppCheckPinActivity activity) {
		lockActivity = activity;
	}

	/**
	 * Only code 2, sent when VerifyPinTask reaches zero, triggers checkPin. Other codes are
	 * ignored here.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			lockActivity.checkPin();
			break;
		default:
			break;
		}
		super.handleMessage(msg);
	}
}
