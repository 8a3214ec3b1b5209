package com.alnonor.otp.activity.setting;

import android.widget.CompoundButton;

/**
 * Mirrors PinToggleListener: turning gesture login on stores it and turns the PIN toggle off.
 */
class GestureToggleListener implements CompoundButton.OnCheckedChangeListener {
	final LoginTypeActivity activity;

	GestureToggleListener(LoginTypeActivity act) {
		activity = act;
	}

	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		activity.settings.setPinLoginEnabled(!isChecked);
		activity.pinToggle.setChecked(!isChecked);
	}
}
