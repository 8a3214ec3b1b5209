/*
 * Launch screen that starts SlideTaskRunnable on a background thread and feeds every touch to a
 * GestureDetector using SlideGestureListener. slideClick stops the task with setStatus(1) and
 * routes onward. routeToNextPage picks the next screen from stored SafeInfo records and
 * preferences: with records it sets needsUnlock and opens PIN or gesture unlock. With no records
 * it opens LoginActivity, or PushLoginActivity when the push "from" flag is 100. Each route
 * finishes this activity with the same transition.
 */
package com.alnonor.otp.activity.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.push.PushLoginActivity;

import java.util.List;

public class InitActivity extends BaseActivity {

	TextView timeText;
	 
	SlideTaskRunnable slideTask;
	private GestureDetector gestureDetector;

	// 总时间
	int totalSeconds = 3;

	// 倒计时
	int secondsLeft = 3;
	/**
	 * InitHandler is built with this activity.
	 */
	final Handler handler = new InitHandler(this);

	private void initView() {
		setContentView(R.layout.init);
		timeText = (TextView) findViewById(R.id.textTime);

		gestureDetector = new GestureDetector(this, new SlideGestureListener(this));

		slideTask = new SlideTaskRunnable(this);
		new Thread(slideTask).start();
	}

	/**
	 * 根据条件进行页面跳转
	 */
	public void routeToNextPage() {

		SharedPreferences sshared = this.getSharedPreferences("isfirst",
				Context.MODE_PRIVATE);
		List<com.zenlevex.otp.model.SafeInfo> list = com.zenlevex.otp.dao.safe.SafeInfoDaoFactory.getDao(InitActivity.this)
				.queryList("1=1");
		// Two records means both PIN and gesture exist, so isPinLoginEnabled decides between them.
		// With one record, safeType 1 goes to PIN login and any other type goes to gesture unlock.
		if (com.zenlevex.otp.util.CheckUtil.isNotEmpty(list)) {
			if (list.size() == 2) {
				App.getInstance().needsUnlock = true;
				if (com.zenlevex.otp.setting.SettingManager.getInstance(this).isPinLoginEnabled()) {
					// 直接跳转到Pin登录界面
					goPinLogin();
				} else {
					// 直接跳转到手势登录界面
					goGestureUnlock();
				}
			} else {
				com.zenlevex.otp.model.SafeInfo si = list.get(0);
				if (si.getSafeType() == 1) {
					App.getInstance().needsUnlock = true;
					goPinLogin();
				} else {
					App.getInstance().needsUnlock = true;
					goGestureUnlock();
				}
			}
		} else {
			// firstInit defaults to true when absent, so with no records and no saved flag the
			// user goes to goLogin.
			if (sshared.getBoolean("firstInit", true)) {
				// 跳转到Login界面
				goLogin();
			} else {
				// No stored PIN or gesture, so later screens are told no unlock is needed.
				App.getInstance().needsUnlock = false;
				int from = this.getSharedPreferences("push", Context.MODE_PRIVATE).getInt("from", 0);
				// A push "from" value of 100 sends the user to PushLoginActivity instead of
				// LoginActivity.
				if(from==100){
					this.startActivity(new Intent(this, PushLoginActivity.class));
					this.finish();
					overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
					return;
				}
				this.startActivity(new Intent(this, com.alnonor.otp.activity.main.LoginActivity.class));
				this.finish();
				overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
				return;
			}
		}
	}

	/**
	 * 跳转到登录界面
	 */
	public void goLogin() {
		startActivity(new Intent(this, com.alnonor.otp.activity.main.LoginActivity.class));
		this.finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

	/**
	 * 跳转到Pin登录界面
	 */
	public void goPinLogin() {
		startActivity(new Intent(this, LoginByPinActivity.class));
		this.finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

	/**
	 * 跳转到手势解锁界面
	 */
	public void goGestureUnlock() {
		Bundle extras = new Bundle();
		// Marks the gesture screen as being opened for a password check.
		extras.putString("checkpwd_mark", "1");
		Intent intent = new Intent(this, UnlockGesturePasswordActivity.class);
		intent.putExtras(extras);
		startActivity(intent);
		this.finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		initView();
	}

	/**
	 * 按返回键时弹出退出确认框
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and shows the exit dialog; ExitConfirmListener and
		// BaseActivityCancelListener handle the buttons.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.act_tip)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.act_exit_tip).setCancelable(true)
					.setPositiveButton(R.string.btn_OK, new ExitConfirmListener(this))
					.setNegativeButton(R.string.btn_back,
							new BaseActivityCancelListener(this));

			builder.create().show();
		}

		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event before the normal touch handling, which lets
		// SlideGestureListener react to swipes.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * 点击执行跳转页面操作
	 * 
	 * @param v
	 */
	public void slideClick(View v) {
		// The slide task is told to stop before routing.
		slideTask.setStatus(1);
		routeToNextPage();
	}
}
