/*
 * Shows an incoming push login request with the current time and a system-info line from the
 * "runID" preferences, and attaches one PushClickListener to both buttons. checkToken finds the
 * token row by id and generates a one-time password for it. For tokens whose type attribute is 0,
 * it also moves the stored counter forward. On failure it returns the marker "geterr" or "notoken"
 * instead of a password. secretKey is filled from the device id in onCreate and read by the
 * listener when sending.
 */
package com.alnonor.otp.activity.push;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenlevex.otp.dao.token.TokenDao;
import com.zenlevex.otp.dao.token.TokenDaoFactory;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.common.Constants;
import com.zenlevex.otp.model.TokenInfo;
import com.zenlevex.otp.util.CheckUtil;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.util.ActivityHelper;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class PushLoginActivity extends Activity {
	private Button okButton = null;
	private Button noButton = null;
	private TextView titleView = null;
	private TextView timeView = null;
	private TextView systemView = null;
	private TokenDao tokenStore = TokenDaoFactory.getDao(this);
	/**
	 * Package-private so PushClickListener can read it; null until onCreate runs.
	 */
	String secretKey = null;
	
	private View.OnClickListener clickListener = new PushClickListener(this);
	

	/**
	 * Returns the generated password, "geterr" when generation throws, or "notoken" when no row
	 * matches. A null id yields the literal clause token='null'.
	 */
	public String checkToken(String tokenid) {
		// quotes are doubled so the token id cannot break out of the SQL literal
		String whereClause = "token='" + (tokenid == null ? null : tokenid.replace("'", "''")) + "'";
		TokenInfo tokenInfo = tokenStore.query(whereClause);
		if (CheckUtil.isNotEmpty(tokenInfo)) {
			String otpPwd = "geterr";
			try {
				otpPwd = ActivityHelper.generateOtp(this, tokenInfo);
			} catch (Exception e) {
				// Returns before the counter step, so a failed generation leaves the stored
				// counter unchanged.
				return otpPwd;
			}

			// getTokenAttr fills attrHolder.value; only a value of 0 advances the counter, e.g. a
			// stored 7 is written back as "8".
			OTPMInt attrHolder = new OTPMInt();
			OTPMobileAPI.getTokenAttr(tokenInfo.getAccessCode(), tokenInfo.getAccessPassword(), Constants.TOKEN_TYPE_ATTR, attrHolder);
			if (attrHolder.value == 0) {
				tokenStore.updateCounter(tokenInfo.getTokenId(),
						(tokenInfo.getCounter() + 1) + "");
			}

			return otpPwd;
		} else {

			return "notoken";
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before setContentView so the key exists before either button can be pressed.
		secretKey = ActivityHelper.getDeviceId(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_login);
		okButton = (Button) findViewById(R.id.pushok);
		noButton = (Button) findViewById(R.id.pushno);
		titleView = (TextView) findViewById(R.id.common_first_title_tv);
		titleView.setText(R.string.push_activity_title);
		okButton.setText(R.string.push_activity_ok);
		noButton.setText(R.string.push_activity_no);
		timeView = (TextView) findViewById(R.id.textTime);
		systemView = (TextView) findViewById(R.id.textSystem);
		SharedPreferences runIdPrefs = getSharedPreferences("runID", MODE_PRIVATE);
		// The second argument is the default text used when "systeminfo" was never stored.
		String systemInfo = runIdPrefs.getString("systeminfo", "请求登录");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long currentTime = System.currentTimeMillis();
		// java.sql.Date extends java.util.Date, so the formatter prints the full local date and
		// time.
		String dateString = formatter.format(new Date(currentTime));
		timeView.setText(dateString);
		systemView.setText(systemInfo);
		
		// One listener serves both buttons and picks the action by view id.
		okButton.setOnClickListener(clickListener);
		noButton.setOnClickListener(clickListener);
	}
}
