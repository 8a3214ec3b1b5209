/*
 * Queries the push server for the token's bind state from a worker thread. It resolves the server
 * host and connects with 10-second connect and read timeouts. It then sends a bindstate packet
 * built from the shared token number, the user name and the device id, and reads and decodes one
 * reply packet. Only a rebindstate reply carrying the success error code has an effect: the
 * activity posts the unbind tip. Any exception closes the socket and shows a connection-error
 * toast.
 */
package com.alnonor.otp.activity.token;

import android.os.Looper;
import android.widget.Toast;

import com.zenlevex.otp.common.Constants;
import com.zenlevex.otp.push.PacketEncoder;
import com.zenlevex.otp.push.codec.MessageCodec;
import com.zenlevex.otp.util.CheckUtil;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

class BindStateThread extends Thread {

    final TotpGenHandler owner;

    BindStateThread(TotpGenHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Socket socket = new Socket();
        try {
            String udid = ActivityHelper.getDeviceId(owner.activity);
            String serverIp = InetAddress.getByName("token.otp-service.example")
                    .getHostAddress();
            socket.connect(new InetSocketAddress(serverIp, 58004), 10000);
            socket.setSoTimeout(10000);
            OutputStream os = socket.getOutputStream();

            Map<String, String> params = new HashMap<>();
            params.put("procode", "bindstate");
            params.put("token", TotpGenActivity.tokenInfo.getTokenNum());
            params.put("username", owner.activity.userRecord.getUserName());
            params.put("udid", udid);

            String packetContent = MessageCodec.encode(params);
            // Sized as six bytes plus the payload's char count; encodePacket fills this buffer in
            // place, and the count matches the byte count only for single-byte text.
            byte[] requestContent = new byte[6 + packetContent.length()];
            PacketEncoder.encodePacket(packetContent, requestContent);

            os.write(requestContent);
            os.flush();

            InputStream is = socket.getInputStream();
            byte[] response = PacketEncoder.readPacket(is);
            String responseMsg = new String(response, "UTF-8");
            // Keeps the text from index 4 up to the first "fU"; a reply without that marker makes
            // indexOf return -1, substring throws, and control reaches the catch block.
            String jsonStr = responseMsg.substring(4, responseMsg.indexOf("fU"));
            Map<String, String> responseData = MessageCodec.decode(jsonStr);

            if (CheckUtil.isNotNull(is)) {
                is.close();
            }
            if (CheckUtil.isNotNull(os)) {
                os.close();
            }
            if (CheckUtil.isNotNull(socket)) {
                socket.close();
            }
            if (CheckUtil.isEqual("rebindstate", responseData.get("procode"))) {
                // parseInt throws on a missing or non-numeric error field, which also ends in the
                // catch block.
                int errorCode = Integer.parseInt(responseData.get("error"));
                if (Constants.ERR_SUCCESS == errorCode) {
                    owner.activity.postResult("", R.string.unbind_tip);
                }
            }
        } catch (Exception e) {
            try {
                socket.close();
            } catch (Exception closeError) {
            }
            // A Toast needs a looper on the calling thread, so this worker prepares one; loop()
            // then blocks this thread until its looper quits.
            Looper.prepare();
            Toast.makeText(owner.activity,
                    owner.activity.getResources().getString(R.string.push_server_conn_err),
                    Toast.LENGTH_SHORT).show();
            ActivityHelper.quitLooperLater();
            Looper.loop();
        }
    }
}
