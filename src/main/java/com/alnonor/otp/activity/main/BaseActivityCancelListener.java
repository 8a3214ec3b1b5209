/*
 * Dialog button listener whose click only cancels its dialog, so any cancel listener registered on
 * that dialog then runs.
 */
package com.alnonor.otp.activity.main;

import android.content.DialogInterface;

class BaseActivityCancelListener implements
		DialogInterface.OnClickListener {
	final BaseActivity activity;

	BaseActivityCancelListener(BaseActivity act){
		activity = act;
	}
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
