/*
 * Drives the one-time-password countdown from a worker thread. While the activity's
 * remainingSeconds stays within otpPeriod and no stop is requested, it posts message 2 every
 * second. When remainingSeconds is zero it posts message 1 once and exits. It never changes
 * remainingSeconds itself.
 */
package com.alnonor.otp.activity.token;

import android.os.Message;

public class CountdownRunnable implements Runnable {

    final TotpGenActivity owner;

    /**
     * Volatile so a setStopFlag call from another thread is seen by the loop; only the value 1
     * stops it.
     */
    private volatile int stopFlag;

    public CountdownRunnable(TotpGenActivity owner) {
        this.owner = owner;
        this.stopFlag = 0;
    }

    public void setStopFlag(int stopFlag) {
        this.stopFlag = stopFlag;
    }

    @Override
    public void run() {
        while (owner.remainingSeconds <= owner.otpPeriod && stopFlag != 1) {
            if (owner.remainingSeconds != 0) {
                Message message = new Message();
                message.what = 2;
                owner.refreshHandler.sendMessage(message);
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Message message = new Message();
                message.what = 1;
                owner.refreshHandler.sendMessage(message);
                break;
            }
        }
    }
}
