/*
 * Asks for the four-digit PIN at app start and sends the user on after a correct entry.
 * SecurityCodeView's completion callback calls submitPin, which starts a
 * LoginByPinCountdownRunnable on a new thread. verifyPin compares digests with the "safetype = 1"
 * record. On success it clears App.locked and App.needsUnlock and opens PushLoginActivity when the
 * push "from" value is 100. Failing that it opens TotpGenActivity when tokens and a user record
 * both exist, and LoginActivity when either is missing. Wrong entries and lockouts follow the same
 * error-count rules as the lock screen.
 */
package com.alnonor.otp.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevex.otp.dao.user.UserDaoFactory;
import com.zenlevex.otp.dao.safe.SafeInfoDao;
import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.entity.Setting;
import com.zenlevex.otp.model.UserInfo;
import com.zenlevex.otp.model.SafeInfo;
import com.zenlevex.otp.util.CheckUtil;
import com.zenlevex.otp.util.DateUtil;
import com.zenlevex.otp.view.DialogType;
import com.zenlevex.otp.view.OtpDialog;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.push.PushLoginActivity;
import com.alnonor.otp.activity.token.TotpGenActivity;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.widget.InputCompleteListener;
import com.alnonor.otp.activity.widget.SecurityCodeView;

import java.util.List;

public class LoginByPinActivity extends Activity implements View.OnClickListener,InputCompleteListener{

    private SecurityCodeView pinView;
    /**
     * Starts out null. submitPin must set it before verifyPin reads its length.
     */
    private String pinInput;
    private TextView forgetPinView;
    private TextView gestureView;
    private SafeInfoDao database = SafeInfoDaoFactory.getDao(this);
    int state = 1;
    int defaultState = 1;
    private LoginByPinCountdownRunnable verifyTask;
    final Handler handler=new LoginByPinMessageHandler(this);


    /**
     * 初始化控件 */

    private void initViews() {
        setContentView(R.layout.app_pincode_init);
        pinView = (SecurityCodeView) findViewById(R.id.pin);
        pinView.setInputCompleteListener(this);
        List<?> sList = this.database.queryList("1=1");
        // The gesture link becomes visible only when exactly two records are stored.
        if (sList.size() == 2) {
            ((TextView) findViewById(R.id.hand_tv)).setVisibility(View.VISIBLE);
        }
        this.forgetPinView = (TextView) findViewById(R.id.pin_forget_tv);
        this.gestureView = (TextView) findViewById(R.id.hand_tv);
        this.forgetPinView.setOnClickListener(this);
        this.gestureView.setOnClickListener(this);
        // Focus and touch focus are enabled so digits can be typed straight away.
        pinView.requestFocus();
        pinView.setFocusable(true);
        pinView.setFocusableInTouchMode(true);
    }

    @Override
    public void onInputComplete() {
       submitPin();
    }

    @Override
    public void onInputChanged(boolean isComplete) {

    }
    public void submitPin(){
        pinInput = pinView.getEditContent();
        // Only a full four-character entry starts a verification thread.
        if (pinInput.length() == 4) {
            verifyTask = new LoginByPinCountdownRunnable(this);
            new Thread(verifyTask).start();
        }
    }


    /**
     * Reads and changes views, so it must run on the main thread.
     */
    public void verifyPin() {
        // Checks the length again, so an entry cleared by a wrong attempt (empty string) does
        // nothing.
        if (pinInput.length() == 4) {
            Setting errorInfo = ActivityHelper.getLockSetting(this);
            // An error count of zero means entry is refused and the remaining lock time is shown
            // instead.
            if (errorInfo.getErrNumbers() == 0) {
                long lockedTime = errorInfo.getLockExpiredTime();
                long leftTime = errorInfo.getLockExpiredSeconds();
                // The two values are summed and multiplied by 1000 before formatting. For example,
                // 60 and 240 give 300000.
                String allLeftTime = DateUtil.formatTime((lockedTime + leftTime) * 1000);
                Toast.makeText(LoginByPinActivity.this, getResources().getString(R.string.act_error_pwd_exceeded_limit) + allLeftTime, Toast.LENGTH_SHORT).show();
                return;
            }

            SafeInfo safeInfo = this.database.query("safetype = 1");
            if (CheckUtil.isNotEmpty(safeInfo)) {
                String digest = ActivityHelper.digestPassword(pinInput, this);
                if (CheckUtil.isEqual(digest, safeInfo.getSafeValue())) {
                    App.getInstance().locked = false;
                    // Clears needsUnlock as well, which MainActivity sets on its root-warning
                    // path.
                    App.getInstance().needsUnlock = false;
                    ActivityHelper.resetLockSetting(this, errorInfo);
                    App.getInstance().userPin = ActivityHelper.digestPassword(pinInput, this);
                    Intent intent;
                    SharedPreferences prefs = getSharedPreferences("push", MODE_PRIVATE);
                    int from = prefs.getInt("from", 0);
                    // Push logins take priority; the token check only runs when "from" is not 100.
                    if(from == 100) {
                        intent = new Intent(this, PushLoginActivity.class);
                    }else{
                        List<String> tokens = ActivityHelper.getTokenList(this);
                        UserInfo loginInfo = UserDaoFactory.getDao(this).query("1=1");
                        // TotpGenActivity needs both a token list and a stored user. With tokens
                        // but no user, or a user but no tokens, the user goes to LoginActivity.
                        if(CheckUtil.isNotEmpty(tokens) && CheckUtil.isNotEmpty(loginInfo)) {
                            intent = new Intent(this, TotpGenActivity.class);
                        }else{
                            intent = new Intent(this, LoginActivity.class);
                        }
                    }

                    startActivity(intent);
                    finish();
                } else {
                    // The count read at the start of this call is passed to getErrorTip for the
                    // message.
                    int leftTimes = errorInfo.getErrNumbers();
                    String tip = ActivityHelper.getErrorTip(this, leftTimes);
                    pinView.clearEditText();
                    state = defaultState;
                    pinInput = "";
                    LinearLayout ll = (LinearLayout) findViewById(R.id.ll_err);
                    ll.setVisibility(View.VISIBLE);
                    TextView tv = (TextView) findViewById(R.id.login_info);
                    tv.setText(tip);
                    tv.setTextColor(Color.RED);
                    // With one try counted, the screen is replaced by LockAppCheckPinActivity
                    // rather than allowing another entry here.
                    if (leftTimes == 1) {
                        Intent i = new Intent(this, LockAppCheckPinActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
            } else {
                // Without a stored PIN record, only the toast is shown and the error count is not
                // changed.
                Toast.makeText(LoginByPinActivity.this, getResources()
                        .getString(R.string.act_get_safe_info_error), Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Takes a View so it matches the click-handler signature. Does nothing while the error count
     * is zero, and opens the re-activation dialog only when a PIN record exists.
     */
    public void forgetLoginPin(View view) {
        Setting errorInfo = ActivityHelper.getLockSetting(this);
        if (errorInfo.getErrNumbers() == 0) {
            return;
        }
        SafeInfo info = database.query("safetype=1");
        if(CheckUtil.isNotEmpty(info)){
            new OtpDialog(this, DialogType.DIALOG_RE_ACTIVE).show();
        }else{
            Toast.makeText(this, getResources().getString(R.string.act_get_safe_info_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes "checkpwd_mark" set to "1" to the gesture screen. Finishing removes this screen from
     * the back stack.
     */
    public void handpwd(View view) {
        Bundle bundle = new Bundle();//该类用作携带数据
        bundle.putString("checkpwd_mark", "1");
        Intent intent = new Intent(LoginByPinActivity.this, UnlockGesturePasswordActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Clicks on the forget and gesture links are routed to the same methods that take a View.
        if(v.getId() == R.id.pin_forget_tv){
            forgetLoginPin(v);
        }else if(v.getId() == R.id.hand_tv){
            handpwd(v);
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back is consumed and only opens an exit confirmation, with LoginByPin-specific listeners
        // for both buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.act_tip)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.act_exit_tip).setCancelable(true)
            .setPositiveButton(R.string.btn_OK, new LoginByPinExitListener(this))
            .setNegativeButton(R.string.btn_back, new LoginByPinCancelListener(this));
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
        // A touch-down outside a field hides the soft keyboard when a focused window exists.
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
