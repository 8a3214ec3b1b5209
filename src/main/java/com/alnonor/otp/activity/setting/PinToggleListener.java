package com.alnonor.otp.activity.setting;

import android.widget.CompoundButton;

/**
 * PIN and gesture login are exclusive: the PIN toggle stores its choice and sets the gesture
 * toggle to the opposite. setChecked to the state a toggle already has fires nothing, so the two
 * listeners do not loop.
 */
class PinToggleListener implements CompoundButton.OnCheckedChangeListener {
	final LoginTypeActivity activity;

	PinToggleListener(LoginTypeActivity act) {
		activity = act;
	}

	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		activity.settings.setPinLoginEnabled(isChecked);
		activity.hpwdToggle.setChecked(!isChecked);
	}
}
