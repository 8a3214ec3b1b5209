/*
 * Closes LoginActivity's popup menu as soon as the watched view loses focus; gaining focus does
 * nothing.
 */
package com.alnonor.otp.activity.main;

import android.view.View;

class PopupFocusListener implements View.OnFocusChangeListener {

    final LoginActivity activity;

    PopupFocusListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            activity.popupmenu.dismiss();
        }
    }
}
