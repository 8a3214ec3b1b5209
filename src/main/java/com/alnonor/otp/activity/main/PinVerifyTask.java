/*
 * The activity sets its state count and starts this task on a thread. The task then lowers that
 * shared count after each one-second sleep, and at zero it stops its own loop by setting its own
 * state to 1.
 */
package com.alnonor.otp.activity.main;

import android.os.Message;

/**
 * Counts LockScreenCheckPinActivity.state down once per second on a worker thread. It sends 1 on
 * each tick, and 2 once at zero, which triggers verifyPin.
 */
public class PinVerifyTask implements Runnable {
    /**
     * A value of 1 ends run's loop, either right after code 2 is sent or when setState(1) is
     * called from outside.
     */
    private int state = 0;
    final LockScreenCheckPinActivity lockScreenActivity;

    public PinVerifyTask(LockScreenCheckPinActivity activity) {
        this.lockScreenActivity = activity;
        state = 0;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public void run() {
        // The loop also ends if the activity's count rises above defaultState. Example: state 3
        // sends 1 three times over about 3 s, then sends 2 once and stops.
        while ((this.lockScreenActivity.state <= this.lockScreenActivity.defaultState) && (getState() != 1)) {
            if (this.lockScreenActivity.state == 0) {
                setState(1);
                Message message = new Message();
                message.what = 2;
                this.lockScreenActivity.handler.sendMessage(message);
            } else {
                Message message = new Message();
                message.what = 1;
                this.lockScreenActivity.handler.sendMessage(message);
                try {
                    Thread.sleep(1000l);
                    // This runs only after an uninterrupted sleep; an interrupted sleep leaves the
                    // count as it is and sends 1 again at once.
                    this.lockScreenActivity.state--;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
