/*
 * Sends the token unbind request on a worker thread. An empty password or SMS code is toasted and
 * stops the request. Otherwise it connects with 10-second timeouts and sends an unbind packet with
 * the user name, password, device id, token number and code, keeping the socket and streams on the
 * activity. A reunbind reply with the success code removes the token and resets the local login
 * and push state, then switches to UnbindPageActivity. Failure codes and exceptions toast a
 * message instead, each on a looper prepared on this thread.
 */
package com.alnonor.otp.activity.token;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Toast;

import com.zenlevex.otp.common.Constants;
import com.zenlevex.otp.dao.token.TokenDaoFactory;
import org.apache.commons.codec.binary.Hex;
import com.zenlevex.otp.push.PacketEncoder;
import com.zenlevex.otp.push.PushService;
import com.zenlevex.otp.push.codec.MessageCodec;
import com.zenlevex.otp.util.CheckUtil;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.util.ActivityHelper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

class UnbindRequestThread extends Thread {

    final RequestDispatchHandler owner;

    UnbindRequestThread(RequestDispatchHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Only the password and the code are checked here; the user name is sent as it is.
        if (!CheckUtil.isNotEmpty(owner.owner.password)) {
            owner.owner.progressDialog.dismiss();
            // prepare must run before makeText on this worker thread, and loop() blocks the thread
            // until its looper quits.
            Looper.prepare();
            Toast.makeText(owner.owner,
                    owner.owner.getResources().getString(R.string.password_not_null),
                    Toast.LENGTH_SHORT).show();
            ActivityHelper.quitLooperLater();
            Looper.loop();
        } else if (!CheckUtil.isNotEmpty(owner.owner.code)) {
            owner.owner.progressDialog.dismiss();
            Looper.prepare();
            Toast.makeText(owner.owner,
                    owner.owner.getResources().getString(R.string.code_not_null),
                    Toast.LENGTH_SHORT).show();
            ActivityHelper.quitLooperLater();
            Looper.loop();
        } else {
            // The socket is stored on the activity before connecting, so the catch block can close
            // it even if connect fails.
            owner.owner.socket = new Socket();
            try {
                InetAddress inetAddress = InetAddress.getByName("token.otp-service.example");
                owner.owner.serverIp = inetAddress.getHostAddress();
                owner.owner.socket.connect(
                        new InetSocketAddress(owner.owner.serverIp, owner.owner.serverPort),
                        10000);
                owner.owner.socket.setSoTimeout(10000);
                owner.owner.outputStream = owner.owner.socket.getOutputStream();

                Map<String, String> params = new HashMap<>();
                params.put("procode", "unbind");
                params.put("username", owner.owner.userName);
                params.put("", owner.owner.password);
                params.put("udid", owner.owner.deviceId);
                params.put("token", owner.owner.tokenNumber);
                params.put("code", owner.owner.code);

                String packetContent = MessageCodec.encode(params);
                // Six bytes plus the payload's char count; encodePacket fills this buffer in
                // place.
                byte[] requestContent = new byte[6 + packetContent.length()];
                PacketEncoder.encodePacket(packetContent, requestContent);

                owner.owner.outputStream.write(requestContent);
                owner.owner.outputStream.flush();

                owner.owner.inputStream = owner.owner.socket.getInputStream();
                byte[] response = PacketEncoder.readPacket(owner.owner.inputStream);
                String responseMsg = new String(response, "UTF-8");
                // Without an "fU" in the reply, indexOf returns -1 and substring throws into the
                // catch block.
                String jsonStr = responseMsg.substring(4, responseMsg.indexOf("fU"));
                Map<String, String> responseData = MessageCodec.decode(jsonStr);

                if (CheckUtil.isNotNull(owner.owner.inputStream)) {
                    owner.owner.inputStream.close();
                }
                if (CheckUtil.isNotNull(owner.owner.outputStream)) {
                    owner.owner.outputStream.close();
                }
                if (CheckUtil.isNotNull(owner.owner.socket)) {
                    owner.owner.socket.close();
                }

                // Any other procode ends the thread with the progress dialog still open and no
                // toast.
                if (CheckUtil.isEqual("reunbind", responseData.get("procode"))) {
                    int errorCode = Integer.parseInt(responseData.get("error"));
                    String gxError = responseData.get("gxerror");

                    byte[] gxErrorBytes;
                    // When gxerror is absent, statusText keeps its earlier value, which the 126
                    // branch then toasts. Odd-length or non-hex input makes decodeHex throw into
                    // the catch block.
                    if (CheckUtil.isNotEmpty(gxError)) {
                        gxErrorBytes = Hex.decodeHex(gxError);
                        owner.owner.statusText = new String(gxErrorBytes, "UTF-8");
                    }

                    if (Constants.ERR_SUCCESS == errorCode) {
                        owner.owner.progressDialog.dismiss();
                        // Each branch calls prepare exactly once, because a second prepare on the
                        // same thread throws.
                        Looper.prepare();
                        // Only the row for this token number is deleted, unlike logout;
                        // clearExpiry receives the same number.
                        TokenDaoFactory.getDao(owner.owner).deleteToken(owner.owner.tokenNumber);
                        owner.owner.clearExpiry(owner.owner.tokenNumber);
                        owner.owner.userDao.clear();
                        // The same setting mark, firstInit flag and push preferences that
                        // LogoutClickListener resets are reset here.
                        SharedPreferences settingPref = owner.owner.getSharedPreferences("setting",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor settingEditor = settingPref.edit();
                        settingEditor.putInt("mark", 0);
                        settingEditor.commit();
                        SharedPreferences isFirstPref = owner.owner.getSharedPreferences("isfirst",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor isFirstEditor = isFirstPref.edit();
                        isFirstEditor.putBoolean("firstInit", true);
                        isFirstEditor.commit();

                        // UnbindPageActivity starts and this activity finishes before the push
                        // service stops; the success toast below still uses this activity as its
                        // context.
                        owner.owner.startActivity(new Intent(owner.owner, UnbindPageActivity.class));
                        owner.owner.finish();
                        Intent intent = new Intent(owner.owner, PushService.class);
                        owner.owner.stopService(intent);

                        SharedPreferences pushPref = owner.owner.getSharedPreferences("pushInfo",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor pushEditor = pushPref.edit();
                        // Storing null for puship removes that key, while pushport is set to 0.
                        pushEditor.putString("puship", null);
                        pushEditor.putInt("pushport", 0);
                        pushEditor.commit();

                        Toast.makeText(owner.owner,
                                owner.owner.getResources().getString(R.string.mobile_token_unbund_success),
                                Toast.LENGTH_SHORT).show();
                        ActivityHelper.quitLooperLater();
                        Looper.loop();
                    } else if (126 == errorCode) {
                        owner.owner.progressDialog.dismiss();
                        Looper.prepare();
                        Toast.makeText(owner.owner, owner.owner.statusText,
                                Toast.LENGTH_SHORT).show();
                        ActivityHelper.quitLooperLater();
                        Looper.loop();
                    } else if (12 == errorCode) {
                        owner.owner.progressDialog.dismiss();
                        Looper.prepare();
                        Toast.makeText(owner.owner,
                                owner.owner.getResources().getString(R.string.userid_or_password_error),
                                Toast.LENGTH_SHORT).show();
                        ActivityHelper.quitLooperLater();
                        Looper.loop();
                    } else if (1000 == errorCode || 500 == errorCode) {
                        owner.owner.progressDialog.dismiss();
                        Looper.prepare();
                        Toast.makeText(owner.owner,
                                owner.owner.getResources().getString(R.string.authserver_connect_fail),
                                Toast.LENGTH_SHORT).show();
                        ActivityHelper.quitLooperLater();
                        Looper.loop();
                    } else {
                        owner.owner.progressDialog.dismiss();
                        Looper.prepare();
                        Toast.makeText(owner.owner,
                                owner.owner.getResources().getString(R.string.mobile_token_unbund_error),
                                Toast.LENGTH_SHORT).show();
                        ActivityHelper.quitLooperLater();
                        Looper.loop();
                    }
                }
            } catch (Exception e) {
                // Any exception, including a failed parse or hex decode, lands here; close errors
                // are ignored, so the progress dialog is always dismissed and the connection-error
                // toast shown.
                try {
                    owner.owner.socket.close();
                } catch (Exception closeError) {
                }
                owner.owner.progressDialog.dismiss();
                Looper.prepare();
                Toast.makeText(owner.owner,
                        owner.owner.getResources().getString(R.string.push_server_conn_err),
                        Toast.LENGTH_SHORT).show();
                ActivityHelper.quitLooperLater();
                Looper.loop();
            }
        }
    }
}
