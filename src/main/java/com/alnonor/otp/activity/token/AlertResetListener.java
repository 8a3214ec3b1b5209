/*
 * Handles the OK button of the alert shown for message 150. It closes the progress dialog if
 * present and then the alert, and in between it restores the send button's orange background.
 */
package com.alnonor.otp.activity.token;

import android.content.DialogInterface;

import com.alnonor.otp.activity.R;

class AlertResetListener implements DialogInterface.OnClickListener {

    final UnbindUiHandler owner;

    AlertResetListener(UnbindUiHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.owner.progressDialog != null) {
            owner.owner.progressDialog.dismiss();
        }
        owner.owner.sendButton.setBackground(
                owner.owner.getResources().getDrawable(R.drawable.orange_button));
        owner.owner.dialog.dismiss();
    }
}
