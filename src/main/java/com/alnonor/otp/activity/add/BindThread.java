/*
 * Performs one bind request on a worker thread. It resolves the bind server, connects to the
 * activity's serverPort, sends a framed "bind" message with the user name, device data and
 * timestamp, and reads one framed reply. Only a reply whose procode is "rebind" is acted on. Its
 * error field then chooses between storing the new token, opening TotpGenActivity and notifying
 * push, or showing a failure message. Toasts are shown by giving this thread its own Looper.
 */
package com.alnonor.otp.activity.add;

import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.zenlevex.otp.common.Constants;
import com.zenlevex.otp.model.TokenInfo;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.util.CheckUtil;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.token.TotpGenActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

class BindThread extends Thread{
	final BindHandler handler;
	
	BindThread(BindHandler handler){
		this.handler = handler;
	}
	
	@Override
	public void run(){
		
		Socket socket = new Socket();
		
		try{

			InetAddress inetAddress = InetAddress.getByName("token.bindserver.example");
			handler.activity.serverIp = inetAddress.getHostAddress();
			
			SocketAddress socketAddress = new InetSocketAddress(handler.activity.serverIp, handler.activity.serverPort);
			// Connecting and each later read both give up after 10000 ms, which lands in the catch
			// block.
			socket.connect(socketAddress, 10000);
			socket.setSoTimeout(10000);

			OutputStream os = socket.getOutputStream();

			Map<String, String> map = new HashMap<String, String>();
			map.put("procode", "bind");
			map.put("username", handler.activity.accountInfo.getUserName());
			long time = System.currentTimeMillis() / 1000;
			String deviceID = com.zenlevex.otp.crypto.device.DeviceIdEncoder.encode(handler.activity.udid, time);
			// deviceid is sent only when the encoder returns a value, and the raw udid is sent
			// alongside it in every case.
			if(deviceID != null){
				map.put("deviceid", deviceID);
			}
			
			map.put("udid", handler.activity.udid);
			map.put("devicetype", "0");
			map.put("timestamp", Long.toString(time));

			String payload = com.zenlevex.otp.push.codec.MessageCodec.encode(map);
			// Buffer sized as the payload's character count plus six extra bytes, filled by
			// encodePacket.
			byte[] packet = new byte[payload.length() + 6];
			com.zenlevex.otp.push.PacketEncoder.encodePacket(payload, packet);
			
			os.write(packet);
			os.flush();

			// 读取服务器返回的信息
			InputStream is =socket.getInputStream();
			byte[] reply = com.zenlevex.otp.push.PacketEncoder.readPacket(is);
			payload = new String(reply, "UTF-8");
			// The message text runs from index 4 up to the first "fU". A reply without that marker
			// makes indexOf return -1, so substring throws and the catch block reports it.
			map = com.zenlevex.otp.push.codec.MessageCodec.decode(payload.substring(4,payload.indexOf("fU")));
			
			if(CheckUtil.isNotNull(is)){
				is.close();
			}
			
			if(CheckUtil.isNotNull(os)){
				os.close();
			}
			
			if(CheckUtil.isNotNull(socket)){
				socket.close();
			}
			
			// Replies with any other procode end the thread here, and no message is shown.
			if(!CheckUtil.isEqual("rebind", map.get("procode"))){
				return ;
			}
			
			// A missing or non-numeric error field makes parseInt throw, which the catch block
			// reports as a connection error.
			int errorCode = Integer.parseInt(map.get("error"));
			if(Constants.ERR_SUCCESS == errorCode){
				handler.activity.tokenValue = map.get("token");
				handler.activity.accessCode = map.get("accode");
				String ac_pass = map.get("acpwd");
				
				// The access code, its password and the token serial from the reply are checked
				// against this device's udid. Only a result of 0 goes on to build the token
				// record.
				int ret = OTPMobileAPI.verifyAC(handler.activity.accessCode, ac_pass, handler.activity.tokenValue, handler.activity.udid);
				if(ret == 0){
					handler.activity.tokenData = new TokenInfo();
					handler.activity.tokenData.setTokenNum(handler.activity.tokenValue);
					handler.activity.tokenData.setAccessCode(handler.activity.accessCode);
					handler.activity.tokenData.setAccessPassword(ac_pass);
					handler.activity.tokenData.setStatus(0);
					OTPMInt attrHolder = new OTPMInt();
					ret = OTPMobileAPI.getTokenAttr(handler.activity.accessCode, ac_pass, Constants.ATTR_HASH_MODE, attrHolder);
					if(0 == ret){
						// A hash mode of 0 needs the extra mode parameter read from the token. Any
						// other hash mode stores a mode parameter of 0.
						if(attrHolder.value == 0){
							ret = OTPMobileAPI.getTokenAttr(handler.activity.accessCode, ac_pass, Constants.ATTR_MODE_PARAM, attrHolder);
							if(ret != 0){
								handler.activity.progressDialog.dismiss();
								// Toast needs a Looper on the calling thread. Looper.loop() keeps
								// this thread alive for the toast and blocks until the looper is
								// quit.
								Looper.prepare();
								Toast.makeText(handler.activity,
										handler.activity.getResources().getString(R.string.act_get_token_info_error),
										Toast.LENGTH_SHORT).show();
								ActivityHelper.quitLooperLater();
								Looper.loop();
								return;
							}else{
								handler.activity.tokenData.setModeParam(attrHolder.value);
							}
						}else{
							handler.activity.tokenData.setModeParam(0);
						}
					}else{
						handler.activity.progressDialog.dismiss();
						Looper.prepare();
						Toast.makeText(handler.activity,handler.activity. getResources().getString(R.string.act_get_token_info_error),Toast.LENGTH_SHORT).show();
						ActivityHelper.quitLooperLater();
						Looper.loop();
						return ;
					}
				}else{
					handler.activity.progressDialog.dismiss();
					Looper.prepare();
					Toast.makeText(handler.activity,handler.activity. getResources().getString(R.string.act_acttive_token_error),Toast.LENGTH_SHORT).show();
					ActivityHelper.quitLooperLater();
					Looper.loop();
					return ;
				}
				
				// Success path: the token is saved, the code screen opened and push notified, all
				// from this thread. finish() runs only after Looper.loop() returns.
				handler.activity.progressDialog.dismiss();
				Looper.prepare();
				handler.activity.tokenStore.insertToken(handler.activity. tokenData);
				
				Intent tokenIntent = new Intent(handler.activity, TotpGenActivity.class);
				handler.activity.startActivity(tokenIntent);
				
				handler.activity.pushActivate(handler.activity.tokenValue);
				Toast.makeText(handler.activity,handler.activity. getResources().getString(R.string.act_active_success), Toast.LENGTH_SHORT).show();
				ActivityHelper.quitLooperLater();
				Looper.loop();
				handler.activity.finish();
			}else if(126 == errorCode){ //gxerror
				// For this code the reply carries the message text hex-encoded in "gxerror". It is
				// decoded as UTF-8 and shown as is.
				byte[] gxerror = org.apache.commons.codec.binary.Hex.decodeHex(map.get("gxerror"));
				String gxerr = new String(gxerror, "UTF-8");
				handler.activity.progressDialog.dismiss();
				Looper.prepare();
				Toast.makeText(handler.activity, gxerr, Toast.LENGTH_SHORT).show();
				ActivityHelper.quitLooperLater();
				Looper.loop();
			}else if(54 == errorCode){
				handler.activity.progressDialog.dismiss();
				// This failure goes through sendDialogMessage instead, so a modal tip dialog
				// appears from the main thread and no Looper is needed here.
				handler.activity.sendDialogMessage(1, R.string.act_token_no_exist);
			}else if(1000 == errorCode){
				handler.activity.progressDialog.dismiss();
				Looper.prepare();
				Toast.makeText(handler.activity,
						handler.activity.getResources().getString(R.string.authserver_connect_fail), 
						Toast.LENGTH_SHORT).show();
				ActivityHelper.quitLooperLater();
				Looper.loop();
			}else if(12 == errorCode){
				handler.activity.progressDialog.dismiss();
				Looper.prepare();
				Toast.makeText(handler.activity,
						handler.activity.getResources().getString(R.string.password_error), 
						Toast.LENGTH_SHORT).show();
				ActivityHelper.quitLooperLater();
				Looper.loop();
			}else if(106 == errorCode){

				handler.activity.progressDialog.dismiss();
				Looper.prepare();
				Toast.makeText(handler.activity,
						handler.activity.getResources().getString(R.string.key_active_udid_error), 
						Toast.LENGTH_SHORT).show();
				ActivityHelper.quitLooperLater();
				Looper.loop();

			}else{
				handler.activity.progressDialog.dismiss();
				Looper.prepare();
					Toast.makeText(handler.activity,
							handler.activity.getResources().getString(R.string.key_activate_error), 
							Toast.LENGTH_SHORT).show();
				ActivityHelper.quitLooperLater();
				Looper.loop();
			}
		}catch(Exception e){
			try{
				// Closing can fail if the socket never connected. That failure is ignored so the
				// user still gets the connection error toast.
				socket.close();
			}catch(Exception closeError){
			}
			handler.activity.progressDialog.dismiss();
			Looper.prepare();
			Toast.makeText(handler.activity,handler.activity. getResources().getString(R.string.push_server_conn_err), Toast.LENGTH_SHORT).show();
			ActivityHelper.quitLooperLater();
			Looper.loop();
		}
	}
}
