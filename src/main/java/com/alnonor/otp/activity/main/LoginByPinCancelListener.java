/*
 * Dialog button listener for the PIN login screen whose click only cancels its dialog, which fires
 * any registered cancel listener.
 */
package com.alnonor.otp.activity.main;

import android.content.DialogInterface;

class LoginByPinCancelListener implements DialogInterface.OnClickListener {

	final LoginByPinActivity activity;

	LoginByPinCancelListener(LoginByPinActivity act) {
		this.activity = act;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
