/*
 * Screen for unbinding the token, with user name, password and verification code fields; the user
 * name is filled from the stored user record. sendCode and unbind copy the inputs and the device
 * id into package-private fields, show a non-cancelable progress dialog and send message 1 or 0 to
 * requestHandler. postMessage forwards later results to responseHandler. Both the back view and
 * the Back key open a new TotpGenActivity and finish this screen.
 */
package com.alnonor.otp.activity.token;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenlevex.otp.dao.token.TokenDao;
import com.zenlevex.otp.dao.token.TokenDaoFactory;
import com.zenlevex.otp.dao.user.UserDao;
import com.zenlevex.otp.dao.user.UserDaoFactory;
import com.zenlevex.otp.model.TokenInfo;
import com.zenlevex.otp.model.UserInfo;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.util.InputTextWatcher;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.BaseActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class UnbindActivity extends BaseActivity {

    private EditText userNameInput;
    private EditText passwordInput;
    private EditText codeInput;
    /**
     * This field and the package-private fields below are reachable from the handler and task
     * classes in this package that receive this activity.
     */
    Button sendButton;
    String tokenNumber;
    String userName;
    String password;
    String code;
    String deviceId;

    OutputStream outputStream;
    InputStream inputStream;
    Socket socket;
    ProgressDialog progressDialog;

    String serverIp;
    int serverPort;
    String statusText;

    int maxCount = 60;
    /**
     * Copied from maxCount when the object is built; later changes to maxCount do not update it.
     */
    int remaining = maxCount;

    UserDao userDao = UserDaoFactory.getDao(this);
    private TokenDao tokenDao = TokenDaoFactory
            .getDao(this);
    private SharedPreferences tokenPrefs = null;
    AlertDialog dialog = null;

    private final int minLength = 50;
    private final int maxLength = 250;
    private UnbindTimerTask connectTask = null;

    /**
     * The Handler that processes the send-code and unbind requests.
     */
    Handler requestHandler = new RequestDispatchHandler(this);

    /**
     * The Handler that receives the messages posted by postMessage.
     */
    final Handler responseHandler = new UnbindUiHandler(this);

    private UserInfo userRecord;

    private void initViews() {
        setContentView(R.layout.dialog_unbind_token);

        userNameInput = (EditText) findViewById(R.id.userName);
        passwordInput = (EditText) findViewById(R.id.password);
        codeInput = (EditText) findViewById(R.id.code);
        sendButton = (Button) findViewById(R.id.send);

        // Each field gets its own watcher, built with that field and this activity.
        userNameInput.addTextChangedListener(new InputTextWatcher(
                userNameInput, this));
        passwordInput.addTextChangedListener(new InputTextWatcher(
                passwordInput, this));
        codeInput.addTextChangedListener(new InputTextWatcher(codeInput, this));
        // The token number is read once here from the single stored token record.
        TokenInfo tokenInfo = tokenDao
                .query("1=1");
        tokenNumber = tokenInfo.getTokenNum();

        /*
         * Set user name information.
         */
        userRecord = userDao.query("1=1");
        userNameInput.setText(userRecord.getUserName());
        serverPort = 58004;
    }

    /**
     * A wrapper method of message passing between threads.
     * 
     * @param what
     *            The message identifier
     * @param arg1
     *            The message argument
     */
    void postMessage(int what, int arg1) {
        Message message = new Message();
        message.what = what;
        // -1 means "no argument": arg1 then keeps its default of 0.
        if (arg1 != -1)
            message.arg1 = arg1;
        responseHandler.sendMessage(message);
    }

    public void clearExpiry(String serialNumber) {
        // The preference key is the device id and the serial number joined by a hyphen, for
        // example "D1-S9".
        String key = ActivityHelper.getDeviceId(this) + "-"
                + serialNumber;
        SharedPreferences sp = getSharedPreferences("tknExptimeInfo",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        // commit writes synchronously on the calling thread and returns whether the write
        // succeeded.
        editor.commit();
    }

    @Override
    public void back(View v) {
        // A new TotpGenActivity is started, because that screen finished itself when it opened
        // this one.
        Intent intent = new Intent(this, TotpGenActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and returns to the token screen the same way as back; other keys
        // go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, TotpGenActivity.class);
            startActivity(intent);

            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * This method is used to request the unbinding code.
     * 
     * @param v
     *            The view object reference
     */
    public void sendCode(View v) {
        // The dialog is shown before the request is queued and cannot be cancelled by the user.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getResources().getString(
                R.string.connecting_tip));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The send button is switched to a gray background as soon as a code is requested.
        sendButton.setBackground(this.getResources().getDrawable(
                R.drawable.gray_button));

        userName = userNameInput.getText().toString();
        password = passwordInput.getText().toString();
        deviceId = ActivityHelper.getDeviceId(this);
        Message message = new Message();
        // Message 1 marks a code request, while unbind sends 0; requestHandler tells the two apart
        // by this value.
        message.what = 1;
        requestHandler.sendMessage(message);
    }

    /**
     * This method is used to submit the unbinding request.
     * 
     * @param v
     *            The view object reference
     */
    public void unbind(View v) {
        // Unlike sendCode, this also reads the verification code, and it captures the inputs
        // before showing the dialog.
        userName = userNameInput.getText().toString();
        password = passwordInput.getText().toString();
        code = codeInput.getText().toString();
        deviceId = ActivityHelper.getDeviceId(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getResources().getString(
                R.string.connecting_tip));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        Message message = new Message();
        message.what = 0;
        requestHandler.sendMessage(message);
    }
}
