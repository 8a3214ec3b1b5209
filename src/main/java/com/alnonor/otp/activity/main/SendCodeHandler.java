/*
 * Each message code maps to one UI change. Codes 0 and 1 drive the resend button's countdown, 100
 * confirms that a code was sent, and 150 shows the server text in pendingText. Code 200 leaves the
 * login screen, and 300 shows an error whose string resource arrives in arg1.
 */
package com.alnonor.otp.activity.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.util.CheckUtil;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.add.BindActivity;
import com.alnonor.otp.activity.token.TotpGenActivity;
import com.alnonor.otp.activity.util.ActivityHelper;

/**
 * Runs on the UI thread what LoginHandler's workers and LoginCountdownThread post through
 * LoginActivity.sendMessage.
 */
class SendCodeHandler extends Handler {

    final LoginActivity activity;

    SendCodeHandler(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Shows countdownSeconds, lowered by the countdown thread, followed by a suffix
                // string.
                activity.sendButton.setText(
                        activity.countdownSeconds + activity.getResources().getString(R.string.sms_code_time));
                break;
            case 1:
                activity.sendButton.setBackground(
                        activity.getResources().getDrawable(R.drawable.orange_button));
                // At the end of the countdown, countdownSeconds is reset so that the next request
                // starts from the full interval.
                activity.countdownSeconds = activity.resendSeconds;
                activity.sendButton.setClickable(true);
                activity.sendButton.setText(
                        activity.getResources().getString(R.string.send_sms_code));
                break;
            case 100:
                // No new code can be asked for until the countdown ends.
                activity.sendButton.setClickable(false);
                Toast.makeText(activity, activity.getResources().getString(R.string.sms_code_sent),
                        Toast.LENGTH_SHORT).show();
                break;
            case 150:
                activity.sendButton.setBackground(
                        activity.getResources().getDrawable(R.drawable.orange_button));
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setPositiveButton(R.string.btn_OK, null);
                builder.setMessage(activity.pendingText);
                // With cancelable off, only the OK button closes the dialog.
                builder.setCancelable(false);
                builder.show();
                break;
            case 200:
                Intent intent;
                // After login, an empty safe table (the "1=1" query returns every row) leads to
                // setting a password first. Otherwise the app shows codes if tokens exist and goes
                // to binding if not.
                if (!CheckUtil.isNotEmpty(SafeInfoDaoFactory.getDao(activity).queryList("1=1"))) {
                    intent = new Intent(activity, SafePwdActivity.class);
                } else if (CheckUtil.isNotEmpty(ActivityHelper.getTokenList(activity))) {
                    intent = new Intent(activity, TotpGenActivity.class);
                } else {
                    intent = new Intent(activity, BindActivity.class);
                }
                activity.startActivity(intent);
                // Finishing keeps the login screen out of the back stack.
                activity.finish();
                break;
            case 300:
                activity.sendButton.setBackground(
                        activity.getResources().getDrawable(R.drawable.orange_button));
                // Case 300 is always sent with a real string resource as mark, so getString gets a
                // valid id.
                Toast.makeText(activity, activity.getResources().getString(msg.arg1),
                        Toast.LENGTH_SHORT).show();
                break;
        }
        super.handleMessage(msg);
    }
}
