/*
 * Moves unbind work off the UI thread. Message 0 starts an UnbindRequestThread and message 1 an
 * SmsCodeRequestThread, each given this handler to reach the activity; any other code is ignored.
 */
package com.alnonor.otp.activity.token;

import android.os.Handler;
import android.os.Message;

class RequestDispatchHandler extends Handler {

    final UnbindActivity owner;

    RequestDispatchHandler(UnbindActivity owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 0:
                new UnbindRequestThread(this).start();
                break;
            case 1:
                new SmsCodeRequestThread(this).start();
                break;
        }
    }
}
