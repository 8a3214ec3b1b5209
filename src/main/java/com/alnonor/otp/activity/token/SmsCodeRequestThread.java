/*
 * Requests an SMS verification code from the server on a worker thread. An empty user name or
 * password is rejected first with message 300. Otherwise it connects with 10-second timeouts and
 * sends a smscode packet carrying the user name, password and device id. The socket and both
 * streams are kept on the activity. It acts only on a resmscode reply, whose error code picks the
 * message posted to the activity; on success it also starts SmsCountdownThread.
 */
package com.alnonor.otp.activity.token;

import com.zenlevex.otp.common.Constants;
import org.apache.commons.codec.binary.Hex;
import com.zenlevex.otp.push.PacketEncoder;
import com.zenlevex.otp.push.codec.MessageCodec;
import com.zenlevex.otp.util.CheckUtil;
import com.alnonor.otp.activity.R;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

class SmsCodeRequestThread extends Thread {

    final RequestDispatchHandler owner;

    SmsCodeRequestThread(RequestDispatchHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The user name is checked before the password, and either being empty stops the request
        // before any network call.
        if (!CheckUtil.isNotEmpty(owner.owner.userName)) {
            owner.owner.progressDialog.dismiss();
            owner.owner.postMessage(300, R.string.userName_not_null);
        } else if (!CheckUtil.isNotEmpty(owner.owner.password)) {
            owner.owner.progressDialog.dismiss();
            owner.owner.postMessage(300, R.string.password_not_null);
        } else {
            // The socket is stored on the activity before connecting, so the catch block can close
            // it even when connect fails.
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
                params.put("procode", "smscode");
                params.put("username", owner.owner.userName);
                params.put("", owner.owner.password);
                params.put("udid", owner.owner.deviceId);

                String packetContent = MessageCodec.encode(params);
                byte[] requestContent = new byte[6 + packetContent.length()];
                PacketEncoder.encodePacket(packetContent, requestContent);

                owner.owner.outputStream.write(requestContent);
                owner.owner.outputStream.flush();

                owner.owner.inputStream = owner.owner.socket.getInputStream();
                byte[] response = PacketEncoder.readPacket(owner.owner.inputStream);
                String responseMsg = new String(response, "UTF-8");
                // A reply lacking "fU" makes indexOf return -1 and substring throw, which leads to
                // the connection-error message below.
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

                // With any other procode the thread ends without dismissing the progress dialog or
                // posting a message.
                if (CheckUtil.isEqual("resmscode", responseData.get("procode"))) {
                    int errorCode = Integer.parseInt(responseData.get("error"));
                    String gxError = responseData.get("gxerror");

                    byte[] gxErrorBytes;
                    // statusText changes only when gxerror is present. That value is hex text
                    // decoded to bytes and read as UTF-8, and it becomes the text of the dialogs
                    // built for messages 100 and 150. Odd-length or non-hex input makes decodeHex
                    // throw into the catch block.
                    if (CheckUtil.isNotEmpty(gxError)) {
                        gxErrorBytes = Hex.decodeHex(gxError);
                        owner.owner.statusText = new String(gxErrorBytes, "UTF-8");
                    }

                    // Success posts 100 and starts the resend countdown, 126 posts 150, and 12,
                    // 1000 or 500, and every other code post 300 with the string resource shown in
                    // each branch.
                    if (Constants.ERR_SUCCESS == errorCode) {
                        owner.owner.progressDialog.dismiss();
                        owner.owner.postMessage(100, -1);
                        new SmsCountdownThread(owner.owner).start();
                    } else if (126 == errorCode) {
                        owner.owner.progressDialog.dismiss();
                        owner.owner.postMessage(150, -1);
                    } else if (12 == errorCode) {
                        owner.owner.progressDialog.dismiss();
                        owner.owner.postMessage(300, R.string.userid_or_password_error);
                    } else if (1000 == errorCode || 500 == errorCode) {
                        owner.owner.progressDialog.dismiss();
                        owner.owner.postMessage(300, R.string.authserver_connect_fail);
                    } else {
                        owner.owner.progressDialog.dismiss();
                        owner.owner.postMessage(300,
                                R.string.send_sms_code_fail);
                    }
                }
            } catch (Exception e) {
                // Close errors are swallowed so the progress dialog is still dismissed and the
                // connection-error message still posted.
                try {
                    owner.owner.socket.close();
                } catch (Exception closeError) {
                }
                owner.owner.progressDialog.dismiss();
                owner.owner.postMessage(300,
                        R.string.push_server_conn_err);
            }
        }
    }
}
