/*
 * Logs the user out when the dialog button is pressed. It deletes the stored tokens and clears the
 * user records. It resets the login mark and the first-init flag, stops PushService and blanks the
 * saved push address and port. Finally it opens LoginActivity and finishes the current activity.
 */
package com.alnonor.otp.activity.token;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenlevex.otp.dao.token.TokenDaoFactory;
import com.zenlevex.otp.dao.user.UserDaoFactory;
import com.zenlevex.otp.push.PushService;
import com.alnonor.otp.activity.main.LoginActivity;

class LogoutClickListener implements DialogInterface.OnClickListener {

    final TotpGenHandler owner;

    LogoutClickListener(TotpGenHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The condition 1=1 matches every row, so all stored tokens go, not only the one on
        // screen.
        TokenDaoFactory.getDao(owner.activity).deleteWhere("1=1");
        UserDaoFactory.getDao(owner.activity).clear();

        SharedPreferences userPref = owner.activity.getSharedPreferences("setting",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor userEditor = userPref.edit();
        userEditor.putInt("mark", 0);
        // commit writes synchronously, so each preference is stored before the login screen
        // starts.
        userEditor.commit();

        SharedPreferences isFirstPref = owner.activity.getSharedPreferences("isfirst",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = isFirstPref.edit();
        sharedPreferencesEditor.putBoolean("firstInit", true);
        sharedPreferencesEditor.commit();

        Intent intent = new Intent(owner.activity, PushService.class);
        owner.activity.stopService(intent);

        SharedPreferences pushPref = owner.activity.getSharedPreferences("pushInfo",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor pushEditor = pushPref.edit();
        pushEditor.putString("puship", null);
        pushEditor.putInt("pushport", 0);
        pushEditor.commit();

        owner.activity.startActivity(new Intent(owner.activity, LoginActivity.class));
        owner.activity.finish();
    }
}
