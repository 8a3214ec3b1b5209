/*
 * onCreate registers the screen with App and builds the view. Each completed entry comes back
 * through onInputComplete, which keeps the first entry in firstPin and compares the second against
 * it. savePin can be overridden: SafeModifyPinActivity replaces it to update the existing row and
 * finish without routing.
 */
package com.alnonor.otp.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevex.otp.dao.safe.SafeInfoDao;
import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.model.SafeInfo;
import com.zenlevex.otp.setting.SettingManager;
import com.zenlevex.otp.util.CheckUtil;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.add.BindActivity;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.BaseActivity;
import com.alnonor.otp.activity.token.TotpGenActivity;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.widget.InputCompleteListener;
import com.alnonor.otp.activity.widget.SecurityCodeView;

/**
 * PIN creation takes two entries of 4 digits. On a match the digest is stored in the safetype-1
 * row. "flag" 0 (from SafePwdActivity) also turns PIN login on; 1 (from the token menu) keeps the
 * login setting.
 */
public class SafePinCodeActivity extends BaseActivity implements InputCompleteListener {

	private SecurityCodeView pinView;
	private TextView tipView;
	private int flag;
	/**
	 * The first entry, null while it is awaited.
	 */
	private String firstPin;

	private void initView() {
		setContentView(R.layout.safe_pin_code);
		// A missing extra reads as 0, the case that also turns PIN login on.
		flag = getIntent().getIntExtra("flag", 0);
		tipView = (TextView) findViewById(R.id.pin_tip);
		tipView.setText(R.string.pin_input);
		pinView = (SecurityCodeView) findViewById(R.id.pin);
		pinView.setInputCompleteListener(this);
	}

	@Override
	public void onInputComplete() {
		String pinInput = pinView.getEditContent();
		// Input of any other length is ignored without clearing, so typing continues.
		if (pinInput.length() != 4) {
			return;
		}
		if (firstPin == null) {
			firstPin = pinInput;
			pinView.clearEditText();
			tipView.setText(R.string.pin_confirm);
		} else if (firstPin.equals(pinInput)) {
			savePin(pinInput);
		} else {
			Toast.makeText(this, R.string.pin_mismatch, Toast.LENGTH_SHORT).show();
			// A mismatch restarts from the first entry, not only the confirmation.
			firstPin = null;
			pinView.clearEditText();
			tipView.setText(R.string.pin_input);
		}
	}

	@Override
	public void onInputChanged(boolean isCompleted) {
	}

	void savePin(String pin) {
		SafeInfoDao dao = SafeInfoDaoFactory.getDao(this);
		// The row is inserted when absent and updated otherwise; only the digest is written, not
		// the PIN itself.
		SafeInfo pinItem = dao.query("safetype = 1");
		String digest = ActivityHelper.digestPassword(pin, this);
		if (!CheckUtil.isNotEmpty(pinItem)) {
			pinItem = new SafeInfo();
			pinItem.setSafeType(1);
			pinItem.setSafeValue(digest);
			dao.insert(pinItem);
		} else {
			pinItem.setSafeValue(digest);
			dao.update(pinItem);
		}
		// App.userPin gets the same digest, so the in-memory value matches the stored row without
		// reading it again.
		App.getInstance().userPin = digest;
		ActivityHelper.resetLockSetting(this, null);
		if (flag == 0) {
			SettingManager.getInstance(this).setPinLoginEnabled(true);
		}
		Toast.makeText(this, R.string.pin_set_success, Toast.LENGTH_SHORT).show();
		// After saving, the screen goes on to the code list when tokens exist, otherwise to
		// binding, and closes itself.
		if (CheckUtil.isNotEmpty(ActivityHelper.getTokenList(this))) {
			startActivity(new Intent(this, TotpGenActivity.class));
		} else {
			startActivity(new Intent(this, BindActivity.class));
		}
		finish();
	}

	@Override
	public void back(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is registered with App before the view is built, so App can track it with its
		// other screens.
		App.getInstance().addActivity(this);
		initView();
	}
}
