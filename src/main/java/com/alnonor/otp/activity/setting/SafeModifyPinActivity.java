package com.alnonor.otp.activity.setting;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevex.otp.dao.safe.SafeInfoDao;
import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.model.SafeInfo;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.util.ActivityHelper;

/**
 * Opened by SafeCheckPinActivity after the current PIN ("oldpin") was checked. Takes the new PIN
 * twice, as SafePinCodeActivity does, and stores its digest in the safetype-1 row.
 */
public class SafeModifyPinActivity extends SafePinCodeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.common_first_title_tv)).setText(R.string.pin_modify_title);
	}

	/**
	 * The row exists: SafeCheckPinActivity has just checked the current PIN against it.
	 */
	@Override
	void savePin(String pin) {
		SafeInfoDao dao = SafeInfoDaoFactory.getDao(this);
		SafeInfo pinItem = dao.query("safetype = 1");
		String digest = ActivityHelper.digestPassword(pin, this);
		pinItem.setSafeValue(digest);
		dao.update(pinItem);
		App.getInstance().userPin = digest;
		Toast.makeText(this, R.string.pin_modify_success, Toast.LENGTH_SHORT).show();
		finish();
	}
}
