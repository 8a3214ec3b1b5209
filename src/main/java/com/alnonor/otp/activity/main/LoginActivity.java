/*
 * Shows the login form, with a user name or stored user ID, a password and a verification code,
 * and posts the actual work to message handlers. login and sendCode each show a non-cancelable
 * progress dialog and copy the field text into userNameText, passwordText and codeText. They then
 * post what 0 (login) or 1 (send code) to loginHandler, leaving the dialog showing. initViews
 * swaps the user name field for a prefilled user ID field when the "setting" preference "mark" is
 * 1 and a user record is stored. The settings button opens a popup whose About entry leads to
 * AboutAppActivity.
 */
package com.alnonor.otp.activity.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zenlevex.otp.dao.user.UserDao;
import com.zenlevex.otp.dao.user.UserDaoFactory;
import com.zenlevex.otp.model.UserInfo;
import com.zenlevex.otp.util.CheckUtil;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.util.InputTextWatcher;
import com.alnonor.otp.activity.about.AboutAppActivity;
import com.alnonor.otp.activity.widget.LoginPopupWindow;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class LoginActivity extends BaseActivity implements View.OnClickListener {


    private SharedPreferences prefs = null;
    private EditText userNameView, passwordView, codeView;
    private Button settingButton;
    Button sendButton;
    String serverAddress, userNameText, passwordText,codeText, deviceNumber;
    int port, loginMode;
    Socket socket;
    ProgressDialog progressDialog;
    InputStream input = null;
    OutputStream output = null;
    LoginPopupWindow popupmenu;
    private EditText userIdView;

    /**
     * This DAO and authDatabase below are separate instances from the same factory; only
     * authDatabase is queried in this class.
     */
    UserDao database = UserDaoFactory.getDao(this);
    int resendSeconds=60;
    int countdownSeconds=60;

    String pendingText="";
    private void initViews() {
        setContentView(R.layout.login_page);
        userNameView = (EditText) findViewById(R.id.userName);
        passwordView = (EditText) findViewById(R.id.password);
        codeView=(EditText)findViewById(R.id.code);
        settingButton = (Button) findViewById(R.id.setting);
        sendButton=(Button)findViewById(R.id.send);
        settingButton.setOnClickListener(this);
        userNameView.addTextChangedListener(new InputTextWatcher(userNameView,this));
        passwordView.addTextChangedListener(new InputTextWatcher(passwordView,this));
        codeView.addTextChangedListener(new InputTextWatcher(codeView,this));
        deviceNumber = ActivityHelper.getDeviceId(this);
        // The port is fixed here rather than read from preferences.
        port = 58004;
        prefs = getSharedPreferences("setting", MODE_PRIVATE);
        // The "mark" value defaults to 0 when unset, which keeps the plain user name field.
        loginMode = prefs.getInt("mark", 0);
        if (loginMode == 1) {
            // "1=1" fetches the stored user record. The ID field only replaces the name field when
            // such a record exists.
            UserInfo loginInfo = authDatabase.query("1=1");
            if (CheckUtil.isNotEmpty(loginInfo)) {
                userNameView.setVisibility(View.GONE);
                userIdView = (EditText) findViewById(R.id.userid);
                userIdView.setVisibility(View.VISIBLE);
                userIdView.setText(loginInfo.getUserId());
            }
        }
    }


    final Handler sendHandler = new SendCodeHandler(this);
    private final int connectTimeout = 50;
    private final int readTimeout = 250;
    private LoginCountdownTask socketTask = null;

    /**
     * A mark of -1 leaves arg1 at its default 0. For example, sendMessage(3, -1) delivers what 3
     * with arg1 0, while sendMessage(3, 2) delivers arg1 2.
     */
    void sendMessage(int msgId, int mark) {
        Message msg = new Message();
        msg.what = msgId;
        if (mark != -1) {
            msg.arg1 = mark;
        }
        sendHandler.sendMessage(msg);//用到外部类的handler
    }



    //login handling
    UserDao authDatabase = UserDaoFactory.getDao(this);
    final Handler loginHandler = new LoginHandler(this);


    private void showPopupMenu() {
        // The popup is built once and reused. The focus listener is attached only at that first
        // creation.
        if (popupmenu == null) {
            popupmenu = new LoginPopupWindow(LoginActivity.this, this, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, "login");
            popupmenu.getContentView().setOnFocusChangeListener(new PopupFocusListener(this));
        }
        popupmenu.setFocusable(true);
        // The popup is anchored directly under the settings button with no offset. update applies
        // the focusable change made just before.
        popupmenu.showAsDropDown(settingButton, 0, 0);
        popupmenu.update();
    }

    /**
     * Requires that showPopupMenu has already created popupmenu.
     */
    private void dismissPopupMenu() {
        popupmenu.dismiss();
    }

    //Cancel login
    public void cancel(View view) {
        // Clears the code and password fields. The user name is cleared only when it is visible,
        // so a prefilled user ID is kept. Focus ends on the user name when it is shown and on the
        // password otherwise.
        codeView.setText("");
        passwordView.requestFocus();
        passwordView.setText("");
        if (userNameView.getVisibility() != View.GONE) {
            userNameView.requestFocus();
            userNameView.setText("");
        }
    }

    public void login(View view) {
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.connecting_tip));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // userIdView is only assigned when initViews hid the name field. Checking the name field
        // first keeps userIdView from being read while it is null.
        if ((userNameView.getVisibility() == View.GONE)
                && (userIdView.getVisibility() == View.VISIBLE)) {
            userNameText = userIdView.getText().toString();
        } else {
            userNameText = userNameView.getText().toString();
        }
        passwordText = passwordView.getText().toString();
        codeText=codeView.getText().toString();

        // The login runs in loginHandler, not here. what 0 selects login; sendCode posts 1.
        Message msg = new Message();
        msg.what = 0;
        loginHandler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The settings button opens the popup. The About item belongs to the popup, which got
            // this activity as its click listener.
            case R.id.setting:
                showPopupMenu();
                break;
            case R.id.ll_popmenu_about:
                dismissPopupMenu();
                startActivity(new Intent(this, AboutAppActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        initViews();
    }

    AlertDialog exitDialog = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back is consumed and shows an exit confirmation. Confirming uses LoginExitListener,
        // which is not the listener the PIN screens use.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.act_tip)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.act_exit_tip).setCancelable(true)
                    .setPositiveButton(R.string.btn_OK, new LoginExitListener(this))
                    .setNegativeButton(R.string.btn_back, new ExitCancelListener(this));
            alert.create().show();
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
        return true;
    }

    /**
     * 点击空白区域隐藏软键盘
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 判断输入法软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // A touch-down on a blank area hides the soft keyboard for the focused view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }




    /*
      send verification code
     */
    public void sendCode(View view){
        // Works like login but does not read the code field, posts what 1, and turns the send
        // button gray.
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.connecting_tip));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        sendButton.setBackground(getResources().getDrawable(R.drawable.gray_button));

        if ((userNameView.getVisibility() == View.GONE)
                && (userIdView.getVisibility() == View.VISIBLE)) {
            userNameText = userIdView.getText().toString();
        } else {
            userNameText = userNameView.getText().toString();
        }
        passwordText = passwordView.getText().toString();

        Message msg = new Message();
        msg.what = 1;
        loginHandler.sendMessage(msg);
    }




}
