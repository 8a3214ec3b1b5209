/*
 * Shows the unbind_page layout when created. Both the back view and the Back key open
 * LoginActivity and finish this screen. Any other key goes to BaseActivity.handleKeyDown.
 */
package com.alnonor.otp.activity.token;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.BaseActivity;
import com.alnonor.otp.activity.main.LoginActivity;

public class UnbindPageActivity extends BaseActivity {

    public void showPage(){
        setContentView(R.layout.unbind_page);
    }
    @Override
    public void back(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        showPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            this.finish();
            return true;
        } else {
            // Keys other than Back use the shared BaseActivity handling rather than the framework
            // default.
            return super.handleKeyDown(keyCode, event);
        }
    }
}
