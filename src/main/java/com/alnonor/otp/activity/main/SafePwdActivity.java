/*
 * Screen that offers to set up either a gesture password or a PIN. Each button opens the matching
 * setup screen with flag 0 and leaves this screen on the back stack. Pressing Back abandons setup
 * instead: it clears the stored user data unless the "mark" preference is nonzero, sets firstInit,
 * and replaces this screen with the login screen.
 */
package com.alnonor.otp.activity.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.zenlevex.otp.dao.user.UserDaoFactory;
import com.zenlevex.otp.dao.safe.SafeInfoDao;
import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.setting.CreateGesturePasswordActivity;
import com.alnonor.otp.activity.setting.SafePinCodeActivity;

public class SafePwdActivity extends BaseActivity {

	/**
	 * The DAO is created during field initialization, with this activity as its context.
	 */
	SafeInfoDao store = SafeInfoDaoFactory.getDao(this);

	private void showLayout() {
		setContentView(R.layout.safe_open_handpwd_page);
	}

	public void createHandPwd(View view) {
		Bundle bundle = new Bundle();
		bundle.putInt("flag", 0);
		Intent intent = new Intent(SafePwdActivity.this,
				CreateGesturePasswordActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void createPinPwd(View view) {
		Bundle bundle = new Bundle();
		bundle.putInt("flag", 0);
		Intent intent = new Intent(SafePwdActivity.this, SafePinCodeActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		showLayout();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SharedPreferences sp = getSharedPreferences("setting", MODE_PRIVATE);
			// A missing "mark" reads as 0, so a preference that was never written also clears the
			// user store.
			int mark = sp.getInt("mark", 0);
			if (mark == 0) {
				UserDaoFactory.getDao(this).clear();
			}
			SharedPreferences isFirstInit = SafePwdActivity.this.getSharedPreferences("isfirst",
					Context.MODE_PRIVATE);
			Editor editor = isFirstInit.edit();// 获取编辑器
			editor.putBoolean("firstInit", true);
			// commit writes synchronously, so the flag is stored before LoginActivity is started.
			editor.commit();// 提交修改
			startActivity(new Intent(SafePwdActivity.this, LoginActivity.class));
			this.finish();

		} else {
			// Other keys get the default handling, while Back is always consumed by returning
			// true.
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
