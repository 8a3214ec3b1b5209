package com.zenlevex.otp.view;

/**
 * Kinds of OtpDialog.
 */
public enum DialogType {
    DIALOG_RE_ACTIVE
}
