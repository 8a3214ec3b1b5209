package com.alnonor.otp.activity.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Strips whitespace typed into its field.
 */
public class InputTextWatcher implements TextWatcher {

    private final EditText editText;

    public InputTextWatcher(EditText editText, Context context) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        String stripped = text.replaceAll("\\s", "");
        // The stripped text has no whitespace left, so the nested call made by setText changes
        // nothing.
        if (!stripped.equals(text)) {
            editText.setText(stripped);
            editText.setSelection(stripped.length());
        }
    }
}
