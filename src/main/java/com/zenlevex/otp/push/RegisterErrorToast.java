/*
 * Shows a short toast with the push registration error text; PushService posts it to the main
 * looper when a reply carries error code 15, since a Toast must be created on a thread with a
 * Looper.
 */
package com.zenlevex.otp.push;

import android.widget.Toast;

import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.main.App;

class RegisterErrorToast implements Runnable {
    final PushService service;

    RegisterErrorToast(PushService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Toast.makeText(
                App.getInstance()
                        .getApplicationContext(),
                App.getInstance()
                        .getApplicationContext()
                        .getResources()
                        .getString(
                                R.string.push_activity_register_err),
                Toast.LENGTH_SHORT).show();
    }
}
