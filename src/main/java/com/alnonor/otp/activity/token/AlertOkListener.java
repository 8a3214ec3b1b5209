/*
 * Closes the activity's progress dialog, if one exists, and then its current alert dialog when the
 * user presses OK.
 */
package com.alnonor.otp.activity.token;

import android.content.DialogInterface;

class AlertOkListener implements DialogInterface.OnClickListener {

    final UnbindUiHandler owner;

    AlertOkListener(UnbindUiHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.owner.progressDialog != null) {
            owner.owner.progressDialog.dismiss();
        }

        owner.owner.dialog.dismiss();
    }
}
