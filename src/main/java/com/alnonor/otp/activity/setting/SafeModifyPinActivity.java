package com.alnonor.otp.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevex.otp.dao.safe.SafeInfoDao;
import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.model.SafeInfo;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.BaseActivity;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.widget.InputCompleteListener;
import com.alnonor.otp.activity.widget.SecurityCodeView;

/**
 * Opened by SafeCheckPinActivity after the current PIN ("oldpin") was checked. Takes the new PIN
 * twice and stores its digest in the safetype-1 row.
 */
public class SafeModifyPinActivity extends BaseActivity implements InputCompleteListener {

	private SecurityCodeView pinView;
	private TextView tipView;
	/**
	 * The first entry of the new PIN, null while it is awaited.
	 */
	private String firstPin;

	private void initView() {
		setContentView(R.layout.safe_pin_code);
		((TextView) findViewById(R.id.common_first_title_tv)).setText(R.string.pin_modify_title);
		tipView = (TextView) findViewById(R.id.pin_tip);
		tipView.setText(R.string.pin_input);
		pinView = (SecurityCodeView) findViewById(R.id.pin);
		pinView.setInputCompleteListener(this);
	}

	@Override
	public void onInputComplete() {
		String pinInput = pinView.getEditContent();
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
			firstPin = null;
			pinView.clearEditText();
			tipView.setText(R.string.pin_input);
		}
	}

	@Override
	public void onInputChanged(boolean isCompleted) {
	}

	private void savePin(String pin) {
		SafeInfoDao dao = SafeInfoDaoFactory.getDao(this);
		SafeInfo pinItem = dao.query("safetype = 1");
		String digest = ActivityHelper.digestPassword(pin, this);
		pinItem.setSafeValue(digest);
		dao.update(pinItem);
		App.getInstance().userPin = digest;
		Toast.makeText(this, R.string.pin_modify_success, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void back(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		initView();
	}
}
