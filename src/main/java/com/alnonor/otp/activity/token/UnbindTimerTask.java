package com.alnonor.otp.activity.token;

import android.os.Message;

import java.util.TimerTask;

class UnbindTimerTask extends TimerTask {

    UnbindActivity owner;

    private int what;

    @Override
    public void run() {
        Message message = new Message();
        message.what = what;
        owner.responseHandler.sendMessage(message);
    }
}
