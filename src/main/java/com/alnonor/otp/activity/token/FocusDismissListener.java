/*
 * Closes the activity's popup menu as soon as the watched view loses focus; gaining focus does
 * nothing.
 */
package com.alnonor.otp.activity.token;

import android.view.View;

class FocusDismissListener implements View.OnFocusChangeListener {

    final TotpGenActivity owner;

    FocusDismissListener(TotpGenActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            owner.popupMenu.dismiss();
        }
    }
}
