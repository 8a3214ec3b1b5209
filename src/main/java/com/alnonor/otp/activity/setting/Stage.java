package com.alnonor.otp.activity.setting;

import com.alnonor.otp.activity.R;

/**
 * The steps of gesture creation. The ordinal is saved as "uiStage", so the order is fixed.
 */
enum Stage {
	ChoiceTooShort(R.string.gesture_too_short, true),
	FirstChoiceValid(R.string.gesture_first_valid, true),
	NeedToConfirm(R.string.gesture_confirm, true),
	ConfirmWrong(R.string.gesture_confirm_wrong, true),
	ChoiceConfirmed(R.string.gesture_confirmed, false);

	final int headerMessage;
	final boolean patternEnabled;

	Stage(int headerMessage, boolean patternEnabled) {
		this.headerMessage = headerMessage;
		this.patternEnabled = patternEnabled;
	}
}
