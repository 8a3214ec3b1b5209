/*
 * Shows the six-digit one-time password for the stored token, together with a masked user name,
 * the current date and time, and a countdown ring. onCreate calls initViews, which loads the user
 * and token records and generates a code through OTPMobileAPI.genTOTP. It then reads the token's
 * interval, works out the seconds left in the period, sends message 3 to TotpGenHandler and starts
 * a CountdownRunnable thread. TotpGenHandler reads and writes this activity's package-private
 * fields and views directly: currentOtp, otpPeriod, remainingSeconds and refreshTask. The setting
 * button opens a popup menu whose item clicks come back to onClick. The current countdown runnable
 * gets stop flag 1 when the screen finishes or is destroyed.
 */
package com.alnonor.otp.activity.token;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevex.otp.dao.safe.SafeInfoDao;
import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.dao.setting.SettingDaoFactory;
import com.zenlevex.otp.dao.token.TokenDao;
import com.zenlevex.otp.dao.token.TokenDaoFactory;
import com.zenlevex.otp.dao.user.UserDao;
import com.zenlevex.otp.dao.user.UserDaoFactory;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMString;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.common.Constants;
import com.zenlevex.otp.entity.Setting;
import com.zenlevex.otp.model.TokenInfo;
import com.zenlevex.otp.model.UserInfo;
import com.zenlevex.otp.util.CheckUtil;
import com.zenlevex.otp.util.DateUtil;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.about.AboutAppActivity;
import com.alnonor.otp.activity.about.AboutTotpTknActivity;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.BaseActivity;
import com.alnonor.otp.activity.main.UnlockGesturePasswordActivity;
import com.alnonor.otp.activity.setting.CreateGesturePasswordActivity;
import com.alnonor.otp.activity.setting.LoginTypeActivity;
import com.alnonor.otp.activity.setting.SafeCheckPinActivity;
import com.alnonor.otp.activity.setting.SafePinCodeActivity;
import com.alnonor.otp.activity.widget.LoginPopupWindow;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class implements the activity that generates TOTP token.
 * 
 */
public class TotpGenActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both DAOs are built in field initializers, so they receive the activity before onCreate
     * runs.
     */
    private TokenDao tokenDao = TokenDaoFactory.getDao(this);

    /**
     * The TOTP token record.
     */
    static TokenInfo tokenInfo;

    private SafeInfoDao safeDao = SafeInfoDaoFactory.getDao(this);

    private TextView userInfoView;
    EditText otpInput1;
    EditText otpInput2;
    EditText otpInput3;
    EditText otpInput4;
    EditText otpInput5;
    EditText otpInput6;
    TextView otpTimeView;
    TextView sysTimeView;
    TasksCompletedView progressBar;
    private Button settingButton;
    LoginPopupWindow popupMenu;

    /**
     * Current generated OTP.
     */
    String currentOtp = "";

    /**
     * TOTP algorithm generation period.
     */
    int otpPeriod = 60;

    /**
     * Count down OTP refresh time.
     */
    int remainingSeconds = otpPeriod;

    /* Hold OTP and period int */
    OTPMInt periodResult = null;
    /**
     * Out-parameter filled by genTOTP; a new holder is created on each generateOtp call.
     */
    OTPMString otpHolder = null;

    /**
     * The user record.
     */
    UserInfo userRecord;

    /**
     * Only the most recently started runnable; TotpGenHandler replaces it on each message 1, and
     * the stop calls below reach only the one referenced here.
     */
    CountdownRunnable refreshTask;

    /**
     * The Handler that processes UI related messages.
     */
    final Handler refreshHandler = new TotpGenHandler(this);

    /**
     * Not read or written by the methods shown here.
     */
    private String pendingValue = "";

    /**
     * The initialization method to initialize UI related views.
     */
    private void initViews() {
        // The layout must be inflated before any findViewById call below, or the lookups return
        // null.
        setContentView(R.layout.totp_tkn_view);

        // Get all User Interface view instances
        userInfoView = (TextView) findViewById(R.id.userInfo);
        otpInput1 = (EditText) findViewById(R.id.otp1);
        otpInput2 = (EditText) findViewById(R.id.otp2);
        otpInput3 = (EditText) findViewById(R.id.otp3);
        otpInput4 = (EditText) findViewById(R.id.otp4);
        otpInput5 = (EditText) findViewById(R.id.otp5);
        otpInput6 = (EditText) findViewById(R.id.otp6);
        otpTimeView = (TextView) findViewById(R.id.otptime);
        sysTimeView = (TextView) findViewById(R.id.sysTime);
        progressBar = (TasksCompletedView) findViewById(R.id.bar2);

        settingButton = (Button) findViewById(R.id.setting);
        settingButton.setOnClickListener(this);

        // Get current active user record
        UserDao userDao = UserDaoFactory.getDao(this);
        // The single stored user record is taken; the method relies on one existing, because
        // getUserName is called on it directly.
        userRecord = userDao.query("1=1");
        String userName = userRecord.getUserName();

        // Mask the first half of the user name
        int userNameLength = userName.length();
        // Masked count is length/2 + 1: "alice" (5) masks 3 characters and shows "***ce", a
        // one-character name becomes "*", and an empty name shows nothing after the label.
        int halfUserNameLength = userNameLength / 2 + 1;
        StringBuffer userNameBuffer = new StringBuffer();
        char c = 0;
        for (int i = 0; i < userNameLength; i++) {
            c = userName.charAt(i);
            if (i < halfUserNameLength)
                userNameBuffer.append("*");
            else
                userNameBuffer.append(c);
        }
        String userInfoTip = this.getResources().getString(
                R.string.otp_user_info)
                + userNameBuffer.toString();
        userInfoView.setText(userInfoTip);

        SimpleDateFormat simpleDate = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String nowTime = simpleDate.format(new Date());
        sysTimeView.setText(nowTime);

        // Get token information record from database
        tokenInfo = tokenDao.query("1=1");

        // Generate OTP
        currentOtp = generateOtp();
        // generateOtp returns the previous currentOtp when the library call fails, and that field
        // starts empty, so an empty result means no code has been generated yet. One retry is
        // made.
        boolean isOTPNumber = CheckUtil.isNotEmpty(currentOtp);
        if (!isOTPNumber) {
            currentOtp = generateOtp();
            // If both attempts fail, the method returns before the period is read, so no countdown
            // thread or message 3 is started.
            if (!CheckUtil.isNotEmpty(currentOtp)) {
                Toast.makeText(
                        this,
                        getApplicationContext().getString(
                                R.string.act_get_token_info_error),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Normal case, show the OTPs in the UI
            otpInput1.setText(currentOtp.substring(0, 1));
            otpInput2.setText(currentOtp.substring(1, 2));
            otpInput3.setText(currentOtp.substring(2, 3));
            otpInput4.setText(currentOtp.substring(3, 4));
            otpInput5.setText(currentOtp.substring(4, 5));
            otpInput6.setText(currentOtp.substring(5, 6));
        } else {
            // Normal case, show the OTPs in the UI
            otpInput1.setText(currentOtp.substring(0, 1));
            otpInput2.setText(currentOtp.substring(1, 2));
            otpInput3.setText(currentOtp.substring(2, 3));
            otpInput4.setText(currentOtp.substring(3, 4));
            otpInput5.setText(currentOtp.substring(4, 5));
            otpInput6.setText(currentOtp.substring(5, 6));
        }

        // Calculate TOTP period and OTP refresh time
        periodResult = new OTPMInt();
        // A nonzero return code is treated as failure; on success periodResult.value holds the
        // token's refresh interval in seconds.
        int ret = OTPMobileAPI.getTokenAttr(tokenInfo.getAccessCode(),
                tokenInfo.getAccessPassword(), Constants.ATTR_OTP_INTERVAL,
                periodResult);
        if (ret != 0) {
            Toast.makeText(
                    this,
                    getApplicationContext().getString(
                            R.string.act_get_token_info_error),
                    Toast.LENGTH_SHORT).show();
            return;
        } else {
            otpPeriod = periodResult.value;

            // Update UI views
            progressBar.setMaxCount(otpPeriod);
            // Current epoch seconds plus the configured offset are converted back to milliseconds
            // and formatted; the text after the last colon is taken as the second within the
            // minute.
            String time = DateUtil
                    .formatTime((System.currentTimeMillis() / 1000 + ActivityHelper
                            .getTimeOffset(this)) * 1000);
            time = time.substring(time.lastIndexOf(":") + 1);
            int nowSecond = Integer.parseInt(time);
            // With period 30, second 45 gives 30 - (45 - 30) = 15 and second 10 gives 20; with
            // period 60 the else branch always applies, so second 10 gives 50.
            if (nowSecond >= otpPeriod) {
                remainingSeconds = (otpPeriod - (nowSecond - otpPeriod));
            } else {
                remainingSeconds = (otpPeriod - nowSecond);
            }
            otpTimeView.setText(remainingSeconds + " ");
            progressBar.setCurrentCount(remainingSeconds);

            // Start refresh upon entering this page
            Message message = new Message();
            // TotpGenHandler answers message 3 by starting a BindStateThread.
            message.what = 3;
            refreshHandler.sendMessage(message);

            // Refresh OTP and start countdown task
            refreshTask = new CountdownRunnable(this);
            new Thread(refreshTask).start();
        }
    }

    /**
     * Generate new OTP.
     */
    final String generateOtp() {

        // The offset comes from the stored Setting record and is 0 when there is none; it is added
        // to the epoch seconds before the code is computed.
        Setting offsetRecord = SettingDaoFactory.getDao(this)
                .query("1=1");
        long timeOffset = 0;
        if (CheckUtil.isNotEmpty(offsetRecord)) {
            timeOffset = offsetRecord.getTimeOffset();
        }
        otpHolder = new OTPMString();
        // The time argument is truncated to int seconds.
        int ret = OTPMobileAPI.genTOTP(tokenInfo.getAccessCode(),
                tokenInfo.getAccessPassword(),
                (int) (timeOffset + System.currentTimeMillis() / 1000),
                otpHolder);
        // On failure the last good code is kept and returned, so callers see an empty string only
        // if no call has ever succeeded.
        if (ret != 0)
            return currentOtp;
        else {
            currentOtp = otpHolder.value;
            return currentOtp;
        }
    }

    /**
     * Show the popup menu after the menu button is clicked.
     */
    private void showPopupMenu() {
        // The activity is passed as the click listener, so taps on menu items arrive in onClick
        // with the item view ids handled there.
        popupMenu = new LoginPopupWindow(this, this,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, "otp");
        popupMenu.getContentView().setOnFocusChangeListener(
                new FocusDismissListener(this));
        popupMenu.setFocusable(true);
        popupMenu.showAsDropDown(settingButton, 0, 0);
    }

    /**
     * Dismiss the popup menu window.
     */
    private void dismissPopupMenu() {
        popupMenu.dismiss();
    }

    /**
     * Converts a response text into a message code through CheckUtil.getResultCode and sends it to
     * refreshHandler with resultCode as arg1. Codes other than 1 to 3 show a dialog whose text is
     * the string resource arg1. Sending goes through the handler, so this can be called from a
     * worker thread.
     */
    public void postResult(String response, int resultCode) {
        int what = CheckUtil.getResultCode(response);
        Message message = new Message();
        message.arg1 = resultCode;
        message.what = what;
        refreshHandler.sendMessage(message);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting:
                showPopupMenu();
                break;
            // If no safe record of type 1 exists, PIN creation opens with flag 1; otherwise the
            // PIN check screen opens.
            case R.id.ll_popmenu_pin:
                dismissPopupMenu();
                if (!CheckUtil
                        .isNotEmpty(safeDao.query("safetype = 1"))) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("flag", 1);
                    Intent intentCreate = new Intent(
                            TotpGenActivity.this, SafePinCodeActivity.class);
                    intentCreate.putExtras(bundle);
                    startActivity(intentCreate);
                } else {
                    Intent intent = new Intent(TotpGenActivity.this,
                            SafeCheckPinActivity.class);
                    startActivity(intent);

                }
                break;
            // Same choice for gesture records of type 2; an existing gesture opens the unlock
            // screen with checkpwd_mark "2" and flag 1.
            case R.id.ll_popmenu_hpwd:
                dismissPopupMenu();
                Intent intent = null;
                if (!CheckUtil
                        .isNotEmpty(safeDao.query("safetype = 2"))) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("flag", 1);
                    intent = new Intent(TotpGenActivity.this,
                            CreateGesturePasswordActivity.class);
                    intent.putExtras(bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("checkpwd_mark", "2");
                    bundle.putInt("flag", 1);
                    intent = new Intent(TotpGenActivity.this,
                            UnlockGesturePasswordActivity.class);
                    intent.putExtras(bundle);

                }
                startActivity(intent);

                break;
            case R.id.ll_popmenu_login:
                dismissPopupMenu();
                // The intent variable declared in the previous case is in scope for the whole
                // switch, so later cases reuse it.
                intent = new Intent(this, LoginTypeActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_popmenu_token:
                dismissPopupMenu();
                intent = new Intent(this, AboutTotpTknActivity.class);
                Bundle bundle = new Bundle();
                // The token number goes to the token-info screen under the key "tokenNum".
                bundle.putString("tokenNum", tokenInfo.getTokenNum());
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.ll_popmenu_unbind:
                dismissPopupMenu();
                intent = new Intent(this, UnbindActivity.class);
                startActivity(intent);
                // This screen finishes after opening the unbind screen; UnbindActivity's back
                // paths start a new TotpGenActivity instead of returning to this one.
                TotpGenActivity.this.finish();
                break;
            case R.id.ll_popmenu_about:
                dismissPopupMenu();
                intent = new Intent(this, AboutAppActivity.class);
                startActivity(intent);
                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add this activity into the global activity manager
        App.getInstance().addActivity(this);

        // Initialize views
        initViews();
    }

    /**
     * Handle the click event on device 'Back' button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = super.handleKeyDown(keyCode, event);
        // The countdown is stopped only when the key finished the screen; Back first asks.
        if (refreshTask != null && isFinishing()) {
            refreshTask.setStopFlag(1);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The stop flag is set before the activity is torn down, so the countdown runnable is
        // signalled whatever path led here.
        if (refreshTask != null) {
            refreshTask.setStopFlag(1);
        }
        super.onDestroy();
    }
}
