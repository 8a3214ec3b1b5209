/*
 * Counts down the SMS resend wait on its own thread. While remaining is non-zero, it posts message
 * 0 and then decrements the activity's remaining once per second. When remaining reaches zero it
 * sets the stop flag and posts message 1, so that message is sent exactly once. For example,
 * starting at 3 posts 0 three times and then 1.
 */
package com.alnonor.otp.activity.token;

import android.os.Message;

public class SmsCountdownThread extends Thread {

    private int stopFlag;

    final UnbindActivity owner;

    public SmsCountdownThread(UnbindActivity owner) {
        this.owner = owner;
        this.stopFlag = 0;
    }

    public int getStopFlag() {
        return stopFlag;
    }

    public void setStopFlag(int stopFlag) {
        this.stopFlag = stopFlag;
    }

    @Override
    public void run() {
        while (owner.remaining <= owner.maxCount && getStopFlag() != 1) {
            if (owner.remaining == 0) {
                setStopFlag(1);
                Message message = new Message();
                message.what = 1;
                owner.responseHandler.sendMessage(message);
            } else {
                Message message = new Message();
                message.what = 0;
                owner.responseHandler.sendMessage(message);
                try {
                    Thread.sleep(1000);
                    // The decrement is inside the try after sleep, so an interrupted sleep skips
                    // it and the same count is posted again.
                    owner.remaining--;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
