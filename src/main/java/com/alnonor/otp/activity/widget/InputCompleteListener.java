package com.alnonor.otp.activity.widget;

/**
 * Told by SecurityCodeView on each change of its text and once four digits are entered.
 */
public interface InputCompleteListener {

    void onInputComplete();

    void onInputChanged(boolean isComplete);
}
