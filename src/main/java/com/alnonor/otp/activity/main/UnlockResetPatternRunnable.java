/*
 * Clears the drawn pattern; the pattern listener posts it one second after a wrong try.
 */
package com.alnonor.otp.activity.main;

class UnlockResetPatternRunnable implements Runnable {
	final UnlockGesturePasswordActivity activity;
	
	UnlockResetPatternRunnable(UnlockGesturePasswordActivity act){
		activity = act;
	}
	public void run() {
		activity.patternView.clearPattern();
	}
}
