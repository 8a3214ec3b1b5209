/*
 * Handler for the PIN screen that calls verifyPin on message 2, the code the countdown runnable
 * posts when its count reaches zero; every other code is ignored.
 */
package com.alnonor.otp.activity.main;

import android.os.Handler;
import android.os.Message;

class LoginByPinMessageHandler extends Handler {
	final LoginByPinActivity loginActivity;

	LoginByPinMessageHandler(LoginByPinActivity loginByPin) {
		loginActivity = loginByPin;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			loginActivity.verifyPin();
			break;
		default:
			break;
		}
		super.handleMessage(msg);
	}
}
