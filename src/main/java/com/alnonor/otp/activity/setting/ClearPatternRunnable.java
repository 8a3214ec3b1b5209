package com.alnonor.otp.activity.setting;

/**
 * Clears the drawn pattern. It is posted 2 s after a wrong or too-short pattern and removed when
 * a new pattern starts.
 */
class ClearPatternRunnable implements Runnable {
	final CreateGesturePasswordActivity activity;

	ClearPatternRunnable(CreateGesturePasswordActivity act) {
		activity = act;
	}

	public void run() {
		activity.patternView.clearPattern();
	}
}
