/*
 * savePattern turns the cells into their digit string with PatternUtils, digests it with
 * ActivityHelper.digestPassword and commits the result under one key. checkPattern repeats both
 * steps on a drawn pattern and compares the two strings, so a match needs saving and checking to
 * produce the same digest.
 */
package com.zenlevex.otp.view;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnonor.otp.activity.util.ActivityHelper;

import java.util.List;

/**
 * Keeps the digest of the gesture password in SharedPreferences and checks drawn patterns
 * against it. App holds the one instance.
 */
public class PasswordTipView {

    private static final String PREFS_NAME = "gesture";
    private static final String KEY_PATTERN = "pattern";

    private final Context context;

    public PasswordTipView(Context context) {
        this.context = context;
    }

    public void savePattern(List<PatternCell> pattern) {
        String digest = ActivityHelper.digestPassword(PatternUtils.patternToString(pattern), context);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_PATTERN, digest);
        editor.commit();
    }

    public boolean checkPattern(List<PatternCell> pattern) {
        String stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PATTERN, null);
        // No saved pattern, or a null or empty drawn one, fails at once without digesting.
        if (stored == null || pattern == null || pattern.isEmpty()) {
            return false;
        }
        return stored.equals(ActivityHelper.digestPassword(PatternUtils.patternToString(pattern), context));
    }
}
