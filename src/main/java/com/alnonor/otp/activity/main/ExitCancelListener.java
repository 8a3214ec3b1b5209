package com.alnonor.otp.activity.main;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Negative button of the exit dialogs: only dismisses the dialog.
 */
class ExitCancelListener implements DialogInterface.OnClickListener {
	final Activity activity;

	ExitCancelListener(Activity act) {
		this.activity = act;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
