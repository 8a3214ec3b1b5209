/*
 * A TimerTask that, each time it fires, sends a new message with its preset what code to the
 * activity's responseHandler.
 */
package com.alnonor.otp.activity.token;

import android.os.Message;

import java.util.TimerTask;

class UnbindTimerTask extends TimerTask {

    UnbindActivity owner;

    private int what;

    UnbindTimerTask(UnbindActivity owner, int what) {
        this.owner = owner;
        this.what = what;
    }

    @Override
    public void run() {
        Message message = new Message();
        message.what = what;
        owner.responseHandler.sendMessage(message);
    }
}
