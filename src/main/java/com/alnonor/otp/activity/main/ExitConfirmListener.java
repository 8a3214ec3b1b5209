package com.alnonor.otp.activity.main;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Positive button of the exit dialogs: finishes the screen, then runs app-wide exit.
 */
class ExitConfirmListener implements DialogInterface.OnClickListener {
	final Activity activity;

	ExitConfirmListener(Activity act) {
		this.activity = act;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
		App.getInstance().exitApp();
	}
}
