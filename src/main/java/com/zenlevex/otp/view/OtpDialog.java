/*
 * Title, message and both button labels come from string resources, and the dialog is its own
 * click listener, so one onClick serves both buttons.
 */
package com.zenlevex.otp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.LoginActivity;
import com.alnonor.otp.activity.util.ActivityHelper;

/**
 * Re-activation confirmation (DialogType.DIALOG_RE_ACTIVE). Confirming drops the PIN and gesture
 * rows, resets the lock record and sends the user back to LoginActivity; cancelling dismisses.
 */
public class OtpDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private final Context context;

    public OtpDialog(Context context, DialogType type) {
        super(context);
        this.context = context;
        setTitle(context.getString(R.string.reactive_title));
        setMessage(context.getString(R.string.reactive_msg));
        setButton(BUTTON_POSITIVE, context.getString(R.string.btn_OK), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.btn_back), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than the positive one only dismisses.
        if (which != BUTTON_POSITIVE) {
            dismiss();
            return;
        }
        // Only the PIN and gesture rows are dropped; safe rows of other types stay.
        SafeInfoDaoFactory.getDao(context).delete("safetype in (1,2)");
        ActivityHelper.resetLockSetting(context, null);

        // commit writes synchronously, so the flag is stored before LoginActivity starts.
        SharedPreferences.Editor editor = context.getSharedPreferences("isfirst", Context.MODE_PRIVATE).edit();
        editor.putBoolean("firstInit", true);
        editor.commit();

        // Clearing locked keeps StateMonitor from sending the next resumed BaseActivity to a lock
        // screen.
        App.getInstance().locked = false;
        App.getInstance().reActivating = false;

        Intent intent = new Intent(context, LoginActivity.class);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, since
        // there is no current task to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        dismiss();
        // The host activity is finished so it does not stay behind LoginActivity.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
