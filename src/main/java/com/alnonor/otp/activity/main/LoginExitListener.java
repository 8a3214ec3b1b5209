/*
 * Exit button handler for the login screen that finishes the activity, stops the push service,
 * runs the app-wide exit and finally ends the process.
 */
package com.alnonor.otp.activity.main;

import android.content.DialogInterface;
import android.content.Intent;

import com.zenlevex.otp.push.PushService;

class LoginExitListener implements DialogInterface.OnClickListener {
	final LoginActivity activity;

	LoginExitListener(LoginActivity act) {
		activity = act;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
		Intent intent = new Intent(activity, PushService.class);
		activity.stopService(intent);
		App.getInstance().exitApp();
		// Comes last so the service stop and app exit run before the VM terminates.
		System.exit(0);
	}
}
