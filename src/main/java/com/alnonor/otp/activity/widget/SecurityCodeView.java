/*
 * Four-digit numeric password field that reports to one InputCompleteListener after every text
 * change. The length filter caps the text, and the watcher calls onInputChanged on each change,
 * then onInputComplete only when the length is exactly four.
 */
package com.alnonor.otp.activity.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * PIN entry field for four digits.
 */
public class SecurityCodeView extends EditText {

    private static final int CODE_LENGTH = 4;

    private InputCompleteListener inputCompleteListener;

    public SecurityCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // setFilters replaces any filters from the XML attributes, and the cap means a length of
        // four is the only complete state.
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(CODE_LENGTH) });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes made while no listener is set are dropped, not replayed later.
                if (inputCompleteListener == null) {
                    return;
                }
                boolean complete = s.length() == CODE_LENGTH;
                inputCompleteListener.onInputChanged(complete);
                // Typing the fourth digit calls onInputChanged(true) and then onInputComplete, in
                // that order.
                if (complete) {
                    inputCompleteListener.onInputComplete();
                }
            }
        });
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        this.inputCompleteListener = listener;
    }

    public String getEditContent() {
        return getText().toString();
    }

    public void clearEditText() {
        // Clearing runs the watcher too, so the listener gets onInputChanged(false).
        setText("");
    }
}
