/*
 * Applies unbind-screen UI changes on the handler's thread. Codes 0 and 1 update and reset the
 * send button's countdown label. Codes 100 and 150 show non-cancelable alerts containing the
 * activity's statusText. Code 300 restores the button background and toasts the string resource
 * held in arg1. Other codes only reach the base handler.
 */
package com.alnonor.otp.activity.token;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alnonor.otp.activity.R;

class UnbindUiHandler extends Handler {

    final UnbindActivity owner;

    UnbindUiHandler(UnbindActivity owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // The label is the current remaining count followed by the sms_code_time text, so
                // with remaining at 42 it starts with 42.
                owner.sendButton.setText(
                        owner.remaining + owner.getResources().getString(R.string.sms_code_time));
                break;
            case 1:
                owner.sendButton.setBackground(
                        owner.getResources().getDrawable(R.drawable.orange_button));
                // Resetting remaining to maxCount lets the next SmsCountdownThread start from the
                // full count.
                owner.remaining = owner.maxCount;
                owner.sendButton.setClickable(true);
                owner.sendButton.setText(
                        owner.getResources().getString(R.string.send_sms_code));
                break;
            case 100:
                // The button stays unclickable until message 1 makes it clickable again.
                owner.sendButton.setClickable(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(owner)
                        .setPositiveButton(R.string.btn_OK, new AlertOkListener(this));
                builder.setMessage(owner.statusText);
                builder.setCancelable(false);
                // The dialog is stored on the activity so AlertOkListener and AlertResetListener
                // can dismiss it.
                owner.dialog = builder.show();
                break;
            case 150:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(owner)
                        .setPositiveButton(R.string.btn_OK, new AlertResetListener(this));
                builder2.setMessage(owner.statusText);
                builder2.setCancelable(false);
                owner.dialog = builder2.show();
                break;
            case 300:
                owner.sendButton.setBackground(
                        owner.getResources().getDrawable(R.drawable.orange_button));
                // arg1 must hold a valid string resource id; otherwise getString throws on this
                // thread.
                Toast.makeText(owner, owner.getResources().getString(msg.arg1),
                        Toast.LENGTH_SHORT).show();
                break;
        }
        super.handleMessage(msg);
    }
}
