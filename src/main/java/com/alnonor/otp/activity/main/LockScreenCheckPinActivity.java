/*
 * Shows a four-digit PIN screen that unlocks the app once it has been locked, checking the entry
 * against the stored PIN record. When SecurityCodeView reports that input is complete, submitPin
 * starts a PinVerifyTask on a new thread. verifyPin compares a digest of the entry with the stored
 * value. On a match it resets the lock setting, keeps the digest in App, clears App.locked and
 * finishes. The lock setting's error count drives the other outcomes: zero refuses entry, and a
 * wrong PIN when the count is 1 hands over to LockAppCheckPinActivity.
 */
package com.alnonor.otp.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevex.otp.dao.safe.SafeInfoDao;
import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.entity.Setting;
import com.zenlevex.otp.model.SafeInfo;
import com.zenlevex.otp.util.CheckUtil;
import com.zenlevex.otp.util.DateUtil;
import com.zenlevex.otp.view.DialogType;
import com.zenlevex.otp.view.OtpDialog;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.push.PushLoginActivity;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.widget.InputCompleteListener;
import com.alnonor.otp.activity.widget.SecurityCodeView;

import java.util.List;

public class LockScreenCheckPinActivity extends Activity implements View.OnClickListener , InputCompleteListener{

    private SecurityCodeView pinView;
    private String pinInput = "";
    private TextView forgetPinView;
    private TextView gestureView;
    /**
     * Source of the PIN record (condition "safetype = 1") and of the record list whose size
     * decides whether the gesture link is shown.
     */
    private SafeInfoDao database = SafeInfoDaoFactory.getDao(this);
    private PinVerifyTask verifyTask;
    int state = 1;
    int defaultState = 1;
    final Handler handler = new LockScreenMessageHandler(this);

    private void initViews() {
        setContentView(R.layout.lock_screen_check_pin);
        List<?> sList = this.database.queryList("1=1");
        // The gesture link is made visible only when the list holds exactly two records; with any
        // other count it keeps the visibility set by the layout.
        if (sList.size() == 2) {
            ((TextView) findViewById(R.id.hand_tv)).setVisibility(View.VISIBLE);
        }
        this.forgetPinView = (TextView) findViewById(R.id.pin_forget_tv);
        this.gestureView = (TextView) findViewById(R.id.hand_tv);
        this.forgetPinView.setOnClickListener(this);
        this.gestureView.setOnClickListener(this);
        pinView = (SecurityCodeView) findViewById(R.id.pin_tv);
        pinView.setInputCompleteListener(this);
        // Focus goes to the PIN view so typed digits land in it straight away.
        pinView.requestFocus();
    }

    @Override
    public void onInputComplete() {
        submitPin();
    }

    @Override
    public void onInputChanged(boolean status) {

    }

    /**
     * Only a four-character entry starts verification, so reading a partial entry does nothing.
     * Each accepted entry gets its own task and thread.
     */
    public void submitPin(){
        pinInput = pinView.getEditContent();
        if (pinInput.length() == 4) {
            verifyTask = new PinVerifyTask(this);
            new Thread(verifyTask).start();
        }
    }

    /**
     * Reads and changes views, so it must run on the main thread. It reads pinInput, which
     * submitPin fills in beforehand.
     */
    public void verifyPin() {
        Setting errorInfo = ActivityHelper.getLockSetting(this);
        // A zero error count stops any check: no digest is computed and the lockout message is
        // shown with the time that is left.
        if (errorInfo.getErrNumbers() == 0) {
            long lockedTime = errorInfo.getLockExpiredTime();
            long leftTime = errorInfo.getLockExpiredSeconds();
            // The sum is multiplied by 1000 before formatting. For example, 120 and 180 give 300 *
            // 1000 = 300000.
            String allLeftTime = DateUtil.formatTime((lockedTime + leftTime) * 1000);
            Toast.makeText(LockScreenCheckPinActivity.this, getResources().getString(R.string.act_error_pwd_exceeded_limit) + allLeftTime, Toast.LENGTH_SHORT).show();
            return;
        }

        SafeInfo safeInfo = this.database.query("safetype = 1");
        if (CheckUtil.isNotEmpty(safeInfo)) {
            String digest = ActivityHelper.digestPassword(pinInput, this);
            // Only digests are compared. The stored value is matched against the digest of the
            // entry, never against the raw PIN.
            if (CheckUtil.isEqual(digest, safeInfo.getSafeValue())) {
                ActivityHelper.resetLockSetting(this, errorInfo);
                // The digest is stored on App in place of the plain PIN.
                App.getInstance().userPin = ActivityHelper.digestPassword(pinInput, this);
                App.getInstance().locked = false;
                SharedPreferences prefs = getSharedPreferences("push", MODE_PRIVATE);
                // A stored "from" value of 100 sends the user on to PushLoginActivity. A missing
                // key reads as 0, and this screen then simply closes.
                int from = prefs.getInt("from", 0);
                if (from == 100) {
                    Intent i = new Intent(this, PushLoginActivity.class);
                    startActivity(i);
                }
                finish();
            } else {
                // The count read at the start of this call is passed to getErrorTip to build the
                // message.
                int triesLeft = errorInfo.getErrNumbers();
                String tip = ActivityHelper.getErrorTip(this, triesLeft);
                state = defaultState;
                pinInput = "";
                // Clearing the field and pinInput lets the next four digits start a fresh check.
                pinView.clearEditText();
                ((LinearLayout) findViewById(R.id.ll_err)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.login_info)).setText(tip);
                // With a count of 1 this screen is replaced by LockAppCheckPinActivity instead of
                // letting the user retry here.
                if (triesLeft == 1) {
                    startActivity(new Intent(this, LockAppCheckPinActivity.class));
                    finish();
                }
            }
        } else {
            // Without a stored PIN record nothing is compared and no state changes. Only the toast
            // appears.
            Toast.makeText(LockScreenCheckPinActivity.this, getResources()
                    .getString(R.string.act_get_safe_info_error), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onClick(View v) {
        // The forget link does nothing while the error count is zero. Otherwise it opens the
        // re-activation dialog, but only if a PIN record exists.
        if (v.getId() == R.id.pin_forget_tv) {
            Setting errorInfo = ActivityHelper.getLockSetting(this);
            if (errorInfo.getErrNumbers() != 0){
                SafeInfo info = database.query("safetype=1");
                if(CheckUtil.isNotEmpty(info)){
                    new OtpDialog(this, DialogType.DIALOG_RE_ACTIVE).show();
                }else{
                    Toast.makeText(this, getResources().getString(R.string.act_get_safe_info_error), Toast.LENGTH_SHORT).show();
                }
            }
        }else if(v.getId() == R.id.hand_tv){
            Bundle bundle = new Bundle();
            // The gesture screen gets the extra "checkpwd_mark" set to "1". Finishing here removes
            // this screen from the back stack.
            bundle.putString("checkpwd_mark", "1");
            Intent intent = new Intent(this, UnlockGesturePasswordActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with App's activity list before the layout is built.
        App.getInstance().addActivity(this);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back is consumed and only shows an exit confirmation. Returning true keeps the system
        // from closing the screen; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.act_tip)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.act_exit_tip).setCancelable(true)
                    .setPositiveButton(R.string.btn_OK, new ExitConfirmListener(this))
                    .setNegativeButton(R.string.btn_back, new ExitCancelListener(this));
            alert.create().show();
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 判断输入法软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // A touch-down outside a field hides the soft keyboard, if a focused view with a window
        // token exists.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}
