/*
 * Gesture unlock screen: the user draws on a 3x3 grid, and the pattern listener checks the
 * pattern, tracks failures and opens the next screen. The checkpwd_mark extra sets the mode: "1"
 * and "5" go on to the push, token or login screen, while "2" checks the gesture before it is
 * changed. When the stored lock setting has a positive expiry time, onCreate makes the forget link
 * unclickable and posts the lock-check runnable. That runnable starts a countdown timer kept in
 * lockTimer, which onDestroy cancels. Fields are package-visible because the listener, runnables
 * and timers in this package read and change them.
 */
package com.alnonor.otp.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevex.otp.dao.safe.SafeInfoDao;
import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.model.SafeInfo;
import com.zenlevex.otp.entity.Setting;
import com.zenlevex.otp.util.CheckUtil;
import com.zenlevex.otp.view.OtpDialog;
import com.zenlevex.otp.view.DialogType;
import com.zenlevex.otp.view.LockPatternView;
import com.zenlevex.otp.view.OnPatternListener;
import com.zenlevex.otp.view.PatternCell;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.util.ActivityHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnlockGesturePasswordActivity extends Activity {

	LockPatternView patternView;
	/**
	 * Compared only with equals, so a missing mark matches no mode and leaves the layout's
	 * defaults.
	 */
	String checkMark; 
	private Animation shakeAnim;
	TextView tipText;
	TextView forgetView;
	private SafeInfoDao store = SafeInfoDaoFactory.getDao(this);
	/**
	 * The listener posts this one second after a wrong try and removes it when a new pattern
	 * starts or the pattern is cleared.
	 */
	Runnable resetRunnable = new UnlockResetPatternRunnable(this);

	protected OnPatternListener patternListener = new UnlockPatternListener(this);
	/**
	 * Maps a cell's row and column digits to keypad digits 1 to 9, row by row; e.g. "12" is row 1,
	 * column 2, which maps to "6".
	 */
	private static Map<String, String> patternDigits = new HashMap<String, String>();
	static {
		patternDigits.put("00", "1");
		patternDigits.put("01", "2");
		patternDigits.put("02", "3");
		patternDigits.put("10", "4");
		patternDigits.put("11", "5");
		patternDigits.put("12", "6");
		patternDigits.put("20", "7");
		patternDigits.put("21", "8");
		patternDigits.put("22", "9");
	}

	private Toast toast;

	/**
	 * Counts wrong patterns of 4 or more cells on this screen instance; it is checked against the
	 * maximum error count and reset to 0 when a lock timer finishes.
	 */
	int errorCount = 0;
	/**
	 * Holds the running lock countdown, if there is one, so onDestroy can cancel it.
	 */
	CountDownTimer lockTimer = null;
	private ImageView backView;

	public void back(View view) {
		this.finish();
	}

	public void forgetPwd(View view) {

		// In mode "5", locked is cleared and reActivating is set before the lookup, even when no
		// gesture record is then found.
		if ("5".equals(checkMark)) {
			App.getInstance().locked = false;
			App.getInstance().reActivating = true;
		}
		// Offers re-activation only when a record with safetype 2 exists; otherwise it shows an
		// error toast.
		List<SafeInfo> safeList = store.queryList("safetype =2");
		if (CheckUtil.isNotEmpty(safeList)) {
			new OtpDialog(UnlockGesturePasswordActivity.this,
					DialogType.DIALOG_RE_ACTIVE).show();
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.act_get_safe_info_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	private Handler handler = new Handler();
	private TextView titleView;
	TextView pinView;
 
	Runnable lockRunnable = new UnlockLockRunnable(this);
	Runnable checkLockRunnable = new UnlockLockCheckRunnable(this);
	/**
	 * Passed on to CreateGesturePasswordActivity after a successful check in mode "2".
	 */
	int flag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		setContentView(R.layout.gesturepassword_unlock);
		// Needs the screen to be started with extras, or getExtras() returns null and this line
		// throws.
		checkMark = getIntent().getExtras().getString("checkpwd_mark");
		flag = getIntent().getExtras().getInt("flag");
		pinView = (TextView) findViewById(R.id.pin_tv);
		forgetView = (TextView) findViewById(R.id.gesturepwd_unlock_forget);
		patternView = (LockPatternView) findViewById(R.id.gesturepwd_unlock_lockview);
		patternView.setOnPatternListener(patternListener);
		patternView.setTactileFeedbackEnabled(true);
		tipText = (TextView) findViewById(R.id.gesturepwd_unlock_text);
		shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);
		backView = (ImageView) findViewById(R.id.back_iv);
		titleView = (TextView) findViewById(R.id.common_first_title_tv);
		List pinList = store.queryList("safetype = 1");
		// Hides the PIN option when there is no record with safetype 1.
		if (!CheckUtil.isNotEmpty(pinList)) {
			pinView.setVisibility(View.GONE);
		}
		Setting setting = ActivityHelper.getLockSetting(this);
 
		long lockExpiredTime = setting.getLockExpiredTime();
		// A positive expiry time means a lock is in force; the check runnable then disables the
		// pattern view and starts the countdown.
		if (lockExpiredTime > 0) {
			if ("2".equals(checkMark)) {
				titleView.setText(getResources().getString(R.string.modify_hpwd));
				forgetView.setVisibility(View.GONE);
				pinView.setVisibility(View.GONE);
				backView.setVisibility(View.VISIBLE);
			}
			forgetView.setClickable(false);
			handler.postDelayed(checkLockRunnable, 0);
		} else {
			if ("1".equals(checkMark)) {
				tipText.setText(getResources().getString(R.string.main_draw_handle_pwd));
			}
			if ("2".equals(checkMark)) {
				titleView.setText(getResources().getString(R.string.modify_hpwd));
				forgetView.setVisibility(View.GONE);
				pinView.setVisibility(View.GONE);
				tipText.setText(getResources().getString(R.string.act_input_hpwd));
				backView.setVisibility(View.VISIBLE);
			}

			if ("5".equals(checkMark)) {
				tipText.setText(getResources().getString(R.string.main_draw_handle_pwd));
				backView.setVisibility(View.INVISIBLE);
			}
			forgetView.setClickable(true);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (lockTimer != null) {
			lockTimer.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;
		// In modes "1" and "5", Back asks for confirmation to exit instead of leaving the screen;
		// other modes and keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& ("5".equals(checkMark) || "1".equals(checkMark))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.act_tip)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.act_exit_tip)
					.setCancelable(true)
					.setPositiveButton(R.string.btn_OK,
							new ExitConfirmListener(this))
					.setNegativeButton(R.string.btn_back,
							new ExitCancelListener(
									this));
			builder.create().show();
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	/**
	 * Builds the digit string for a pattern; e.g. cells (0,0), (1,1), (2,2) give "159". It returns
	 * null when CheckUtil reports the list empty.
	 */
	String patternToString(List<PatternCell> pattern) {
		if (CheckUtil.isNotEmpty(pattern)) {
			StringBuffer path = new StringBuffer();
			for (int i = 0; i < pattern.size(); i++) {
				PatternCell cell = pattern.get(i);
				String key = String.valueOf(cell.getRow())
						+ String.valueOf(cell.getColumn());
				path.append(patternDigits.get(key));
			}
			return path.toString();
		}
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Opens the PIN lock-check screen while a lock is in force, and the PIN login otherwise, then
	 * finishes this screen in both cases.
	 */
	public void pin(View view) {
		if (ActivityHelper.getLockSetting(this).getLockExpiredTime() > 0) {
			Intent intent = new Intent(this, LockAppCheckPinActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, LoginByPinActivity.class);
			startActivity(intent);

		}
		finish();
	}

	/**
	 * Reuses one toast, so a new message replaces the one on screen instead of queuing behind it.
	 */
	void showToast(CharSequence message) {
		if (toast == null) {
			toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			toast.setText(message);
		}
		toast.show();
	}

}
