package com.zenlevex.otp.view;

/**
 * How LockPatternView colours the drawn pattern.
 */
public enum DisplayMode {
    Correct, Wrong
}
