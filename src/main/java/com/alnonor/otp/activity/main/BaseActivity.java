/*
 * Base activity that gives subclasses shared behaviour. handleKeyDown shows a confirmation dialog
 * on back, a touch hides the soft keyboard, and sp sizes are pinned to density. Lock bookkeeping
 * goes through SettingManager: onStop marks a lock pending unless exempt, and the next onResume
 * clears it. onResume also resets the "isBack" flag in the "push" preferences and opens
 * PushLoginActivity when "from" is 100. pushTokenToServer writes a framed JSON activation message
 * on PushService's socket, or starts PushService with the token when no socket exists.
 */
package com.alnonor.otp.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zenlevex.otp.push.PacketEncoder;
import com.zenlevex.otp.push.PushService;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.push.PushLoginActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {

	private com.zenlevex.otp.setting.SettingManager settingManager;

	/**
	 * 向服务端发送token
	 * 
	 * @param newToken
	 */
	public void pushTokenToServer(String newToken, Context context) {
		// When there is no socket, the token is handed to PushService as the "newtoken" extra
		// instead of being written, and the method returns.
		final Socket so = PushService.getSocket();
		/**
		 * 如果没有推送服务，则启动服务
		 */
		if (so == null) {
			Intent intent = new Intent(context, PushService.class);
			intent.putExtra("newtoken", newToken);
			startService(intent);
			return;
		}

		OutputStream socketWriteHandler = null;
		// Any IOException while getting the streams drops the send without a retry.
		try {
			socketWriteHandler = so.getOutputStream();
			so.getInputStream();
		} catch (IOException e) {
			return;
		}

		long now = System.currentTimeMillis();
		// Milliseconds are converted to whole seconds, e.g. 123456789 ms gives 123456. The same
		// value is both signed into deviceid and sent as timestamp.
		long time = now / 1000;
		Map<String, String> data = new HashMap<String, String>();
		String sign = com.zenlevex.otp.crypto.device.DeviceIdEncoder.encode(ActivityHelper.getDeviceId(this), time);
		// The deviceid entry is left out entirely when the encoder returns null.
		if (sign != null) {
			data.put("deviceid", sign);
		}
		data.put("token", newToken);
		data.put("devicetype", "0");
		data.put("procode", "activate");
		data.put("timestamp", Long.toString(time));

		String jsonString = com.zenlevex.otp.push.codec.MessageCodec
				.encode(data);
		// Sized at the JSON string's character length plus 6, and PacketEncoder.encodePacket fills
		// it with the packet.
		byte[] line = new byte[jsonString.length() + 6];
		PacketEncoder.encodePacket(jsonString, line);
		try {
			socketWriteHandler.write(line);
			socketWriteHandler.flush();
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * 按返回键时弹出退出确认框
	 */
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		// Not an override, so subclasses call it from onKeyDown. Back is always consumed and
		// returns true, and other keys fall through to Activity.onKeyDown.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.act_tip)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.act_exit_tip).setCancelable(true)
					.setPositiveButton(R.string.btn_OK, new ExitConfirmListener(this))
					.setNegativeButton(R.string.btn_back, new BaseActivityCancelListener(this));

			builder.create().show();
		}

		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 默认返回上一界面
	 * 
	 * @param view
	 */
	public void back(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Making scaledDensity equal density makes sp sizes ignore the system font scale.
		dm.scaledDensity = dm.density;
		settingManager = com.zenlevex.otp.setting.SettingManager.getInstance(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Reapplied on restart so the pinned text scale still holds when the activity comes back.
		dm.scaledDensity = dm.density;
	}

	@Override
	protected void onResume() {
		SharedPreferences sshared = getSharedPreferences("push",
				Context.MODE_PRIVATE);

		int isBack = sshared.getInt("isBack", 0);
		// A value of 100 is consumed here by resetting it to 0; any other value is left alone.
		if (isBack == 100) {
			SharedPreferences.Editor editor = sshared.edit();
			editor.putInt("isBack", 0);
			editor.commit();
		}

		// Coming back to the foreground cancels the lock that onStop marked as pending.
		if (settingManager.isLockPending()) {
			settingManager.setLockPending(false);
		}
		
		int from = this.getSharedPreferences("push", Context.MODE_PRIVATE).getInt("from", 0);
		// super.onResume runs on both branches. The push redirect starts PushLoginActivity first
		// but does not finish this activity.
		if(from==100){
			this.startActivity(new Intent(this, PushLoginActivity.class));
			super.onResume();
			return;
		}else{
			super.onResume();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with onResume: leaving the screen marks a lock pending unless the setting says
		// lock-exempt or one is already pending.
		if (!settingManager.isLockPending() && !settingManager.isLockExempt()) {
			settingManager.setLockPending(true);
		}
	}

	/**
	 * 单击屏幕其他区域，收起输入键盘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager manager = ((InputMethodManager) this
				.getSystemService(this.INPUT_METHOD_SERVICE));
		// Only ACTION_DOWN hides the keyboard, and the event is still passed to the superclass.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
}
