/*
 * Handles taps on the push-login screen's accept and reject buttons by writing a "replogin" reply
 * to the socket held by PushService. Accepting asks the activity for a password that matches the
 * stored push token, then encrypts it with the activity's secretKey and the current Unix seconds.
 * Rejecting sends loginpermit "n" with no password. Both paths encode the map with MessageCodec,
 * frame it with PacketEncoder, and write and flush it. They then read the "push" preferences to
 * decide whether to open TotpGenActivity, finish the screen, and reset "from" and "isLogin" to 0.
 */
package com.alnonor.otp.activity.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.zenlevex.otp.common.Constants;
import com.zenlevex.otp.crypto.cipher.OtpCipher;
import com.zenlevex.otp.push.PacketEncoder;
import com.zenlevex.otp.push.PushService;
import com.zenlevex.otp.push.codec.MessageCodec;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.token.TotpGenActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

class PushClickListener
implements View.OnClickListener {
	/**
	 * Owning screen; supplies checkToken, secretKey and preferences, and is finished after a reply
	 * is sent.
	 */
	final PushLoginActivity activity;

	PushClickListener(PushLoginActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// Seconds, not milliseconds; the same value is fed to the cipher and sent as "timestamp".
		long currentTime = System.currentTimeMillis() / 1000;
		// Both ids come from the private "runID" preferences; the second arguments are used only
		// when a key is missing.
		SharedPreferences runIdPrefs = activity.getSharedPreferences("runID", Context.MODE_PRIVATE);
		String runid = runIdPrefs.getString("runid", "123456789");
		String tokenid = runIdPrefs.getString("pushToken", "0000000000");
		Socket socket = null;
		OutputStream out = null;
		switch (v.getId()) {
		case R.id.pushok:

			try {
				// A null socket closes the screen without sending; this break leaves the whole
				// switch.
				socket = PushService.getSocket();
				if (socket == null) {
					activity.finish();
					break;
				}
				out = socket.getOutputStream();
				Map<String, String> sendmap = new HashMap<String, String>();
				String checkToken = activity.checkToken(tokenid);
				// Error 12 is sent when no token matches or no password could be made; a real
				// password sends error 0.
				if (checkToken == null || checkToken.equals("notoken") || checkToken.equals("geterr")) {
					sendmap.put("error", "12");
				} else {
					sendmap.put("error", Integer.toString(Constants.ERR_SUCCESS));
				}
				String seckey = activity.secretKey;
				// Whatever checkToken returned is what gets encrypted; error 12 marks a marker string.
				String otp = OtpCipher.encrypt(checkToken, seckey, currentTime);

				// When encryption yields null, the "otp" key is left out and the rest of the reply
				// is still sent.
				if (otp != null) {
					sendmap.put("otp", otp);
				}
				sendmap.put("procode", "replogin");
				sendmap.put("loginpermit", "y");
				sendmap.put("runid", runid);
				sendmap.put("timestamp", Long.toString(currentTime));

				String msgBody = MessageCodec.encode(sendmap);
				// The buffer is sized from the body's character count plus 6 and is filled
				// entirely by PacketEncoder.
				byte[] buffer = new byte[msgBody.length() + 6];
				PacketEncoder.encodePacket(msgBody, buffer);

				out.write(buffer);
				out.flush();
				SharedPreferences sp = activity.getSharedPreferences("push", Context.MODE_PRIVATE);
				int from = sp.getInt("from", 0);
				int isLogin = sp.getInt("isLogin", 0);
				// Only from == 100 can open the token screen, and then only if the app still needs
				// unlocking or isLogin is 100. For example, from 100 with isLogin 0 and
				// needsUnlock false just finishes.
				if (from == 100) {
					if (App.getInstance().needsUnlock || isLogin == 100) {
						App.getInstance().needsUnlock = false;
						Intent intent = new Intent(activity, TotpGenActivity.class);
						activity.startActivity(intent);
					}
					activity.finish();
				} else {
					activity.finish();
				}
				// Flags are cleared with a synchronous commit after finish() is requested, so the
				// next push starts from 0.
				SharedPreferences.Editor ed=sp.edit();
				ed.putInt("from", 0);
				ed.putInt("isLogin", 0);
				ed.commit();
				
			} catch (UnknownHostException e2) {

				// UnknownHostException is a subclass of IOException and must be caught first; this
				// path only logs and shows no toast.
				e2.printStackTrace();
			} catch (IOException e2) {

				// A failed send is told to the user; the screen stays open and the flags are not
				// reset, so the reply can be sent again.
				e2.printStackTrace();
				Toast.makeText(activity, R.string.push_server_conn_err, Toast.LENGTH_SHORT).show();
			}
			break;
		// The reject reply carries no otp or timestamp, and always sends error "0".
		case R.id.pushno:
			try {
				socket = PushService.getSocket();
				if (socket == null) {
					activity.finish();
					break;
				}
				out = socket.getOutputStream();
				Map<String, String> errmap = new HashMap<String, String>();
				errmap.put("procode", "replogin");
				errmap.put("loginpermit", "n");
				errmap.put("runid", runid);
				errmap.put("error", "0");

				String msgBody = MessageCodec.encode(errmap);
				byte[] buffer = new byte[msgBody.length() + 6];
				PacketEncoder.encodePacket(msgBody, buffer);

				out.write(buffer);
				out.flush();
				// Same post-send navigation and flag reset as the accept path.
				SharedPreferences sp = activity.getSharedPreferences("push", Context.MODE_PRIVATE);
				int from = sp.getInt("from", 0);
				int isLogin = sp.getInt("isLogin", 0);
				if (from == 100) {
					if (App.getInstance().needsUnlock || isLogin == 100) {
						App.getInstance().needsUnlock = false;
						Intent intent = new Intent(activity, TotpGenActivity.class);
						activity.startActivity(intent);
					}
					activity.finish();
				} else {
					activity.finish();
				}
				SharedPreferences.Editor ed=sp.edit();
				ed.putInt("from", 0);
				ed.putInt("isLogin", 0);
				ed.commit();
			} catch (UnknownHostException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
				Toast.makeText(activity, R.string.push_server_conn_err, Toast.LENGTH_SHORT).show();
			}

			break;
		}
	}
}
