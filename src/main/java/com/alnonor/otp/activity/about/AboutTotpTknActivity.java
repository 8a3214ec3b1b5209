/*
 * Displays the settings of one stored time-based token, chosen by the serial passed in the
 * launching intent under "tokenNum". onCreate registers the activity and then calls loadTokenInfo.
 * That method inflates the layout and looks the token up through the token DAO. It then asks the
 * OTP mobile API for each attribute, using the token's access code and password, and fills the
 * text views with the results.
 */
package com.alnonor.otp.activity.about;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevex.otp.common.Constants;
import com.zenlevex.otp.model.TokenInfo;
import com.zenlevex.otp.dao.token.TokenDao;
import com.zenlevex.otp.dao.token.TokenDaoFactory;
import com.zenlevex.otp.util.CheckUtil;
import com.zenlevex.otp.util.TokenFormatter;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.BaseActivity;

public class AboutTotpTknActivity extends  BaseActivity{
	
	TextView tokenNumView;
	TextView validateView;
	TextView typeView;
	TextView lengthView;
	TextView intervalView;
	
	
	/**
	 * Created while the activity object is built, before onCreate runs, with the activity itself
	 * as the context.
	 */
	private TokenDao tokenManager = TokenDaoFactory.getDao(this);
	TokenInfo token = null;
	/**
	 * Single holder reused for every attribute query, so each call overwrites its value field.
	 */
	private OTPMInt attrHolder;
	
	
	@Override
	public void back(View v){
		finish();
	}
	
	/**
	 * 因需要从传递过来的token 序列号显示指定的token
	 */
	private void loadTokenInfo(){
		setContentView(R.layout.about_token_totp_page);
		
		tokenNumView = (TextView) findViewById(R.id.tkn_num);
		validateView = (TextView) findViewById(R.id.tkn_validate);
		typeView = (TextView) findViewById(R.id.tkn_type);
		lengthView = (TextView) findViewById(R.id.tkn_length);
		intervalView = (TextView) findViewById(R.id.tkn_interval);

		// getExtras() is used without a null check, so the activity must be started with extras. A
		// missing "tokenNum" gives null, which the next line turns into the literal text null
		// between the quotes.
		String tokenNumStr =  this.getIntent().getExtras().getString("tokenNum");
		// 转义单引号,防止SQL注入
		String whereClause = "token='"+(tokenNumStr == null ? null : tokenNumStr.replace("'", "''"))+"'";
		token = this.tokenManager.query(whereClause);
		// When no row matches, only a short toast is shown and the text views keep their layout
		// defaults.
		if(!CheckUtil.isNotNull(token)){
			Toast.makeText(this, this.getResources().getString(R.string.act_get_token_info_error), Toast.LENGTH_SHORT).show();
		}else{
			String accessCode = token.getAccessCode();
			String accessPassword = token.getAccessPassword();
			attrHolder = new OTPMInt();
			OTPMobileAPI.getTokenAttr(accessCode, accessPassword, Constants.ATTR_HASH_MODE, attrHolder);
			// Each value is copied out right after its call, because the next call reuses the same
			// holder.
			int hashMode = attrHolder.value;
			OTPMobileAPI.getTokenAttr(accessCode, accessPassword, Constants.ATTR_OTP_LENGTH, attrHolder);
			int otpLength = attrHolder.value;
			OTPMobileAPI.getTokenAttr(accessCode, accessPassword, Constants.ATTR_OTP_INTERVAL, attrHolder);
			int otpInterval = attrHolder.value;
			OTPMobileAPI.getTokenAttr(accessCode, accessPassword, Constants.ATTR_VALIDATE_MODE, attrHolder);
			int validateMode = attrHolder.value;
			String tokenType = this.getResources().getString(R.string.about_tokne_type_totp);
			tokenNumView.setText(token.getTokenNum());
			// TokenFormatter turns the validate mode into display text. The type label comes from
			// the TOTP string resource, not from the token.
			validateView.setText(TokenFormatter.formatValidateMode(validateMode, true));
			lengthView.setText(String.valueOf(otpLength));
			intervalView.setText(String.valueOf(otpInterval));  
			typeView.setText(tokenType);  
		}
		
	}
@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		loadTokenInfo();
	}


@Override
protected void onResume() {
	super.onResume();
}

}
