/*
 * Timer task that, on each run, posts a new message carrying messageWhat to the login screen's
 * sendHandler.
 */
package com.alnonor.otp.activity.main;

import android.os.Message;

import java.util.TimerTask;

class LoginCountdownTask extends TimerTask {

	LoginActivity loginActivity;
	private int messageWhat;

	@Override
	public void run() {
		Message message = new Message();
		message.what = messageWhat;
		loginActivity.sendHandler.sendMessage(message);
	}
}
