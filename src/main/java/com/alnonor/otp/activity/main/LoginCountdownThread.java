/*
 * Background countdown for the login screen. While the shared countdownSeconds stays at or below
 * resendSeconds, it posts message 0 and then decrements the count after a one-second sleep. It
 * posts message 1 once at zero, and setting the countdown state to 1 stops the loop.
 */
package com.alnonor.otp.activity.main;

import android.os.Message;

class LoginCountdownThread extends Thread {

	final LoginActivity loginActivity;
	private int state = 0;

	LoginCountdownThread(LoginActivity login) {
		loginActivity = login;
	}

	public int getCountdownState() {
		return state;
	}

	public void setCountdownState(int state) {
		this.state = state;
	}

	@Override
	public void run() {
		while ((loginActivity.countdownSeconds <= loginActivity.resendSeconds)
				&& (getCountdownState() != 1)) {
			if (loginActivity.countdownSeconds == 0) {
				setCountdownState(1);
				Message message = new Message();
				message.what = 1;
				loginActivity.sendHandler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = 0;
				loginActivity.sendHandler.sendMessage(message);
				try {
					Thread.sleep(1000l);
					// An interrupted sleep skips this decrement, so that second is counted again.
					loginActivity.countdownSeconds--;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
