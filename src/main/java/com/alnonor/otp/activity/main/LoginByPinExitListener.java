package com.alnonor.otp.activity.main;

import android.content.DialogInterface;

class LoginByPinExitListener implements DialogInterface.OnClickListener {

	final LoginByPinActivity activity;

	LoginByPinExitListener(LoginByPinActivity act) {
		this.activity = act;
	}

	/**
	 * Finishes the screen and runs app-wide exit, which ends the process.
	 */
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
		App.getInstance().exitApp();
	}
}
