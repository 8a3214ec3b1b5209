package com.alnonor.otp.activity.main;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A fling anywhere on the start screen skips the countdown.
 */
class SlideGestureListener extends GestureDetector.SimpleOnGestureListener {
	final InitActivity activity;

	SlideGestureListener(InitActivity act) {
		activity = act;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		activity.slideClick(null);
		return true;
	}
}
