/*
 * Callback interface that reports which intro index the user selected.
 */
package com.alnonor.otp.activity.introduct;

public interface IntroListener {

	public void onIndexSelected(int index);

}
