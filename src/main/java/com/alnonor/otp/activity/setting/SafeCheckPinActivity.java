/*
 * Asks for the current 4-digit PIN before allowing it to be changed. A completed entry starts a
 * CheckPinTask on its own thread. verifyPin compares the digest of the entry with the stored
 * type-1 item. A match resets the lock setting and opens SafeModifyPinActivity with the entered
 * PIN as "oldpin". A mismatch clears the entry, shows the error tip for the remaining tries, and
 * hands over to LockAppCheckPinActivity when one try is left. A screen touch hides the soft
 * keyboard.
 */
package com.alnonor.otp.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevex.otp.dao.safe.SafeInfoDao;
import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.entity.Setting;
import com.zenlevex.otp.model.SafeInfo;
import com.zenlevex.otp.util.CheckUtil;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.BaseActivity;
import com.alnonor.otp.activity.main.LockAppCheckPinActivity;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.widget.InputCompleteListener;
import com.alnonor.otp.activity.widget.SecurityCodeView;

public class SafeCheckPinActivity extends BaseActivity implements InputCompleteListener {
	/**
	 * Built with this activity, so it can act on the screen from the UI thread.
	 */
	final Handler handler = new CheckPinHandler(this);

	private CheckPinTask checkTask;
	/**
	 * Reset to defaultState after each failed attempt.
	 */
	int currentState = 1;
	int defaultState=1;
	private SecurityCodeView pinView;

	/**
	 * Last entered PIN; emptied after a failure.
	 */
	private String pinInput;

	private void initView() {
		setContentView(R.layout.dialog_check_pin);
		pinView = ((SecurityCodeView) findViewById(R.id.pin));
		pinView.setInputCompleteListener(this);
	}

	@Override
	public void onInputComplete() {
		startVerify();
	}

	@Override
	public void onInputChanged(boolean isCompleted) {
	}

	public void startVerify() {
		this.pinInput = pinView.getEditContent();

		// Entries shorter or longer than 4 characters start no check.
		if (this.pinInput.length() == 4) {
				this.checkTask = new CheckPinTask(this);
				new Thread(this.checkTask).start();
		}
	}
	
	
	@Override
	public void back(View view) {
		finish();
	}

	public void verifyPin() {
		// Checked again here; an entry emptied by an earlier failure makes this call do nothing.
		if (this.pinInput.length() == 4) {
			Setting lockSetting = ActivityHelper.getLockSetting(this);
			SafeInfoDao dao = SafeInfoDaoFactory.getDao(this);
			SafeInfo pinItem = dao.query("safetype = 1");
			// Only digests are compared; a missing type-1 row always counts as a mismatch.
			String digest = ActivityHelper.digestPassword(this.pinInput, this);
			if (CheckUtil.isNotEmpty(pinItem) && digest.equals(pinItem.getSafeValue())) {
				// On success the lock setting is reset to full tries.
				ActivityHelper.resetLockSetting(this, lockSetting);
				Bundle data = new Bundle();
				data.putString("oldpin", this.pinInput);
				Intent intent = new Intent(this,
						SafeModifyPinActivity.class);
				intent.putExtras(data);
				startActivity(intent);
				finish();
			} else {
				// The remaining count comes from the lock setting read before this attempt. When it is
				// 1, the app-lock PIN screen takes over.
				int triesLeft = lockSetting.getErrNumbers();
				String pinErrorString = ActivityHelper.getErrorTip(this, triesLeft);
				pinView.clearEditText();
				// The entry and state are cleared so the next four digits start a fresh attempt.
				this.currentState = this.defaultState;
				this.pinInput = "";
				// Reveals the error panel that holds the tip text.
				LinearLayout div=(LinearLayout) findViewById(R.id.ll_err);
				div.setVisibility(View.VISIBLE);
				TextView tv = (TextView) findViewById(R.id.login_info);
				tv.setText(pinErrorString);
				tv.setTextColor(Color.RED);
				if (triesLeft == 1) {
					Intent intent = new Intent(this, LockAppCheckPinActivity.class);
					startActivity(intent);
					finish();
				}

			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		initView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On touch-down, hides the keyboard for the focused view if it has a window token.
		InputMethodManager imm=(InputMethodManager) SafeCheckPinActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		 if(event.getAction() == MotionEvent.ACTION_DOWN){//触屏事件  
	        //获取当前的Activity中获得焦点的控件  
	        if(SafeCheckPinActivity.this.getCurrentFocus() != null  
	            && SafeCheckPinActivity.this.getCurrentFocus().getWindowToken() != null){  
	            imm.hideSoftInputFromWindow(SafeCheckPinActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
	        }  
	    }  
		return super.onTouchEvent(event);
	}
}
