package com.alnonor.otp.activity.main;

import android.os.Handler;
import android.os.Message;

class LockScreenMessageHandler extends Handler {
    final LockScreenCheckPinActivity lockScreenActivity;

    LockScreenMessageHandler(LockScreenCheckPinActivity activity) {
        lockScreenActivity = activity;
    }

    /**
     * Only code 2, sent when PinVerifyTask reaches zero, triggers verifyPin. Other codes are
     * ignored here.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
                lockScreenActivity.verifyPin();
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
