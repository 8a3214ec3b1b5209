/*
 * Runs on the looper of the thread that created it (the activity's field initializer) and works
 * directly on TotpGenActivity's package-private fields and views. Message 1 regenerates the code,
 * refreshes the clock, recomputes remainingSeconds and starts a new CountdownRunnable thread.
 * Message 2 refreshes the clock, shows remainingSeconds and then decrements it, regenerating the
 * code only when none is held. Message 3 starts a BindStateThread. Any other code shows a
 * non-cancelable dialog whose text is the string resource in arg1, with an OK button wired to
 * LogoutClickListener.
 */
package com.alnonor.otp.activity.token;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.zenlevex.otp.util.CheckUtil;
import com.zenlevex.otp.util.DateUtil;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.util.ActivityHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

class TotpGenHandler extends Handler {
    /**
     * Holds the activity for the handler's lifetime; every case reads or writes its fields.
     */
    final TotpGenActivity activity;
    
    TotpGenHandler(TotpGenActivity activity){
        this.activity = activity;
    }
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 1:
                // If generation fails but a code already exists, the old digits are written back
                // unchanged.
                activity.currentOtp = activity.generateOtp();
                boolean isOTPNumber = CheckUtil.isNotEmpty(activity.currentOtp);
                if (isOTPNumber) {
                    activity.otpInput1.setText(activity.currentOtp.substring(0, 1));
                    activity.otpInput2.setText(activity.currentOtp.substring(1, 2));
                    activity.otpInput3.setText(activity.currentOtp.substring(2, 3));
                    activity.otpInput4.setText(activity.currentOtp.substring(3, 4));
                    activity.otpInput5.setText(activity.currentOtp.substring(4, 5));
                    activity.otpInput6.setText(activity.currentOtp.substring(5, 6));
                }
                SimpleDateFormat simpleDate = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                String nowTime = simpleDate.format(new Date());
                activity.sysTimeView.setText(nowTime);

                String time = DateUtil.formatTime((System
                        .currentTimeMillis()
                        / 1000 + ActivityHelper.getTimeOffset(activity))
                        * 1000);
                time = time.substring(time.lastIndexOf(":") + 1);
                int nowSecond = Integer.parseInt(time);
                // Same formula as in initViews: period 30 at second 45 gives 15, and at second 10
                // gives 20.
                if (nowSecond >= activity.otpPeriod) {
                    activity.remainingSeconds = activity.otpPeriod - (nowSecond - activity.otpPeriod);
                } else {
                    activity.remainingSeconds = activity.otpPeriod - nowSecond;
                }
                activity.progressBar.setCurrentCount(activity.remainingSeconds);
                activity.otpTimeView.setText(activity.remainingSeconds + " ");
                // A fresh runnable and thread are started on each message 1, and the activity's
                // refreshTask is repointed to it.
                activity.refreshTask = new CountdownRunnable(activity);
                new Thread(activity.refreshTask).start();
                break;
            case 2:
                // The code is regenerated here only while none is held, so an existing code is
                // left as it is.
                if (!CheckUtil.isNotEmpty(activity.currentOtp)) {
                    activity.currentOtp = activity.generateOtp();
                    boolean isNewOTPNumber = CheckUtil.isNotEmpty(activity.currentOtp);
                    if (isNewOTPNumber) {
                        activity.otpInput1.setText(activity.currentOtp.substring(0, 1));
                        activity.otpInput2.setText(activity.currentOtp.substring(1, 2));
                        activity.otpInput3.setText(activity.currentOtp.substring(2, 3));
                        activity.otpInput4.setText(activity.currentOtp.substring(3, 4));
                        activity.otpInput5.setText(activity.currentOtp.substring(4, 5));
                        activity.otpInput6.setText(activity.currentOtp.substring(5, 6));
                    }
                }

                SimpleDateFormat simpleDate2 = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                String nowTime2 = simpleDate2.format(new Date());
                activity.sysTimeView.setText(nowTime2);

                // At zero the views keep their last shown value; the decrement below still runs,
                // so the count goes negative until message 1 recomputes it.
                if (activity.remainingSeconds != 0) {
                    activity.otpTimeView.setText(activity.remainingSeconds + " ");
                    activity.progressBar.setCurrentCount(activity.remainingSeconds);
                }
                activity.remainingSeconds--;
                break;
            case 3:
                // The thread is given this handler.
                Thread bindStateThread = new BindStateThread(this);
                bindStateThread.start();
                break;
            default:
                // postResult puts its resultCode in arg1, and that value is used as a string
                // resource id, so arg1 must be a valid string resource or getString throws.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        activity)
                        .setTitle(R.string.act_tip)
                        .setPositiveButton(
                                R.string.btn_OK,
                                new LogoutClickListener(this));
                builder.setCancelable(false);
                builder.setMessage(activity.getResources().getString(msg.arg1));
                builder.show();
        }
    }
}
