/*
 * Stores the security mode from a switch on the main screen, writing 1 when checked and 2 when
 * unchecked on every change.
 */
package com.alnonor.otp.activity.main;

import android.widget.CompoundButton;

class MainCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

	final MainActivity mainActivity;

	MainCheckedChangeListener(MainActivity activity) {
		mainActivity = activity;
	}

	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (isChecked) {
			mainActivity.appSettings.setSecurityMode(1);
		} else {
			mainActivity.appSettings.setSecurityMode(2);
		}
	}
}
