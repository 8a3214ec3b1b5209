/*
 * Validation, the socket exchange and the mapping of server error codes all run on worker threads.
 * Only a result code crosses back to the UI: 100 for code sent, 150 for server text left in
 * pendingText, 200 for logged in, and 300 for an error carrying a string resource. A successful
 * login first replaces the stored user, stores the push server address and clears the first-run
 * flag. It also sets a setting mark when tokens exist, and only then posts 200.
 */
package com.alnonor.otp.activity.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.zenlevex.otp.common.Constants;
import com.zenlevex.otp.dao.user.UserDao;
import com.zenlevex.otp.dao.user.UserDaoFactory;
import com.zenlevex.otp.model.UserInfo;
import com.zenlevex.otp.push.PacketEncoder;
import com.zenlevex.otp.push.codec.MessageCodec;
import com.zenlevex.otp.util.CheckUtil;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.util.ActivityHelper;

import org.apache.commons.codec.binary.Hex;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * what 1 asks the auth server for an SMS code, what 0 logs in. Each request runs on a new worker
 * thread, which dismisses the progress dialog and posts its result through
 * LoginActivity.sendMessage for SendCodeHandler to show.
 */
class LoginHandler extends Handler {

    final LoginActivity activity;

    LoginHandler(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Unknown codes start nothing; exchange blocks on the network, so each request runs on a
        // fresh thread rather than on this handler's thread.
        switch (msg.what) {
            case 0:
                new Thread(new Runnable() {
                    public void run() {
                        login();
                    }
                }).start();
                break;
            case 1:
                new Thread(new Runnable() {
                    public void run() {
                        requestSmsCode();
                    }
                }).start();
                break;
        }
    }

    private void requestSmsCode() {
        // Empty fields stop the request before any connection, and the error goes out as code 300
        // with the message resource as mark.
        if (!CheckUtil.isNotEmpty(activity.userNameText)) {
            post(300, R.string.userName_not_null);
            return;
        }
        if (!CheckUtil.isNotEmpty(activity.passwordText)) {
            post(300, R.string.password_not_null);
            return;
        }
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("procode", "smscode");
            params.put("username", activity.userNameText);
            params.put("", activity.passwordText);
            params.put("udid", activity.deviceNumber);
            Map<String, String> reply = exchange(params);

            // A reply for some other request type counts as a failure even if its error field is
            // 0.
            if (!CheckUtil.isEqual("resmscode", reply.get("procode"))) {
                post(300, R.string.send_sms_code_fail);
                return;
            }
            // A missing or non-numeric error field throws here and ends in the catch as a
            // connection error.
            int errorCode = Integer.parseInt(reply.get("error"));
            if (Constants.ERR_SUCCESS == errorCode) {
                // The countdown restarts from the full resend interval before LoginCountdownThread
                // counts it down; code 100 makes the send button unclickable meanwhile.
                activity.countdownSeconds = activity.resendSeconds;
                post(100, -1);
                new LoginCountdownThread(activity).start();
            } else if (126 == errorCode) {
                // Error 126 carries server text as hex of UTF-8 bytes; it is decoded into
                // pendingText, which case 150 of SendCodeHandler shows in a dialog.
                activity.pendingText = new String(Hex.decodeHex(reply.get("gxerror")), "UTF-8");
                post(150, -1);
            } else if (12 == errorCode) {
                post(300, R.string.userid_or_password_error);
            } else if (500 == errorCode || 1000 == errorCode) {
                post(300, R.string.authserver_connect_fail);
            } else {
                post(300, R.string.send_sms_code_fail);
            }
        } catch (Exception e) {
            post(300, R.string.push_server_conn_err);
        }
    }

    private void login() {
        if (!CheckUtil.isNotEmpty(activity.userNameText)) {
            post(300, R.string.userName_not_null);
            return;
        }
        if (!CheckUtil.isNotEmpty(activity.passwordText)) {
            post(300, R.string.password_not_null);
            return;
        }
        // Login also needs the SMS code, which requestSmsCode does not.
        if (!CheckUtil.isNotEmpty(activity.codeText)) {
            post(300, R.string.code_not_null);
            return;
        }
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("procode", "login");
            params.put("username", activity.userNameText);
            params.put("password", activity.passwordText);
            params.put("code", activity.codeText);
            params.put("udid", activity.deviceNumber);
            Map<String, String> reply = exchange(params);

            if (!CheckUtil.isEqual("relogin", reply.get("procode"))) {
                post(300, R.string.login_fail);
                return;
            }
            int errorCode = Integer.parseInt(reply.get("error"));
            if (Constants.ERR_SUCCESS == errorCode) {
                // Parsed before anything is stored, so a bad reply leaves the old state alone.
                int pushPort = Integer.parseInt(reply.get("pushport"));

                // The user table is cleared before the insert, so it holds only the user who just
                // logged in.
                UserDao userDao = UserDaoFactory.getDao(activity);
                userDao.clear();
                UserInfo userInfo = new UserInfo();
                userInfo.setUserName(activity.userNameText);
                userInfo.setUserId(reply.get("userid"));
                userDao.insert(userInfo);

                // commit writes synchronously, which is acceptable because this runs on the worker
                // thread.
                SharedPreferences.Editor pushEditor = activity.getSharedPreferences("pushInfo",
                        Context.MODE_PRIVATE).edit();
                pushEditor.putString("puship", reply.get("puship"));
                pushEditor.putInt("pushport", pushPort);
                pushEditor.commit();

                SharedPreferences.Editor firstEditor = activity.getSharedPreferences("isfirst",
                        Context.MODE_PRIVATE).edit();
                // Clearing firstInit records that a login has happened on this device.
                firstEditor.putBoolean("firstInit", false);
                firstEditor.commit();

                // Mark 1 is written only when tokens already exist; otherwise the stored mark
                // stays as it was.
                if (CheckUtil.isNotEmpty(ActivityHelper.getTokenList(activity))) {
                    SharedPreferences.Editor settingEditor = activity.getSharedPreferences("setting",
                            Context.MODE_PRIVATE).edit();
                    settingEditor.putInt("mark", 1);
                    settingEditor.commit();
                }
                // Code 200 makes SendCodeHandler pick the next screen and close the login screen.
                post(200, -1);
            } else if (12 == errorCode) {
                post(300, R.string.userid_or_password_error);
            } else if (126 == errorCode) {
                activity.pendingText = new String(Hex.decodeHex(reply.get("gxerror")), "UTF-8");
                post(150, -1);
            } else if (500 == errorCode || 1000 == errorCode) {
                post(300, R.string.authserver_connect_fail);
            } else {
                post(300, R.string.login_fail);
            }
        } catch (Exception e) {
            post(300, R.string.push_server_conn_err);
        }
    }

    /**
     * The progress dialog goes away with every result. Dialog.dismiss may be called off the UI
     * thread; it posts itself to the dialog's thread.
     */
    private void post(int what, int mark) {
        activity.progressDialog.dismiss();
        activity.sendMessage(what, mark);
    }

    /**
     * Sends one packet to the auth server and returns the JSON of its reply as a map.
     */
    private Map<String, String> exchange(Map<String, String> params) throws Exception {
        Socket socket = new Socket();
        try {
            // The host is resolved again on every exchange, and its address is kept in
            // activity.serverAddress; the port comes from activity.port.
            InetAddress inetAddress = InetAddress.getByName("token.otp-service.example");
            activity.serverAddress = inetAddress.getHostAddress();
            // Connect gives up after 10 s, and setSoTimeout makes each later read fail after 10 s
            // of silence instead of blocking.
            socket.connect(new InetSocketAddress(activity.serverAddress, activity.port), 10000);
            socket.setSoTimeout(10000);
            OutputStream output = socket.getOutputStream();

            String packetContent = MessageCodec.encode(params);
            // The buffer holds the content length plus 6 bytes for the framing that encodePacket
            // writes around the content.
            byte[] requestContent = new byte[6 + packetContent.length()];
            PacketEncoder.encodePacket(packetContent, requestContent);
            output.write(requestContent);
            output.flush();

            InputStream input = socket.getInputStream();
            byte[] response = PacketEncoder.readPacket(input);
            String responseMsg = new String(response, "UTF-8");
            // The first 4 characters of the reply are skipped, and the text is cut at the first
            // "fU". If "fU" is absent, indexOf gives -1, substring throws, and the caller reports
            // a connection error.
            return MessageCodec.decode(responseMsg.substring(4, responseMsg.indexOf("fU")));
        } finally {
            // Closing in finally releases the socket on every path, including a timeout or a parse
            // failure.
            socket.close();
        }
    }
}
