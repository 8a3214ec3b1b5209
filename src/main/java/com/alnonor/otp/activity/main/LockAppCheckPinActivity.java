/*
 * PIN lock screen. When the lock setting reports remaining lock seconds, input is disabled and
 * LockCountdownRunnable is posted. Otherwise a completed 4-digit entry from SecurityCodeView
 * starts VerifyPinTask on a new thread. checkPin compares the digest of the entered PIN with the
 * stored safetype 1 value. On success it stores the digest in App.userPin, resets the lock
 * setting, clears App.locked and opens the next screen. On failure it clears the entry and shows
 * the remaining-tries tip. The screen also offers a reactivation dialog for a forgotten PIN and a
 * switch to gesture unlock. onResume calls initView again, so the layout and lock state are
 * rebuilt on every resume.
 */
package com.alnonor.otp.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevex.otp.dao.safe.SafeInfoDao;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.push.PushLoginActivity;
import com.alnonor.otp.activity.token.TotpGenActivity;
import com.alnonor.otp.activity.widget.InputCompleteListener;
import com.alnonor.otp.activity.widget.SecurityCodeView;

import java.util.List;

public class LockAppCheckPinActivity extends Activity implements
		View.OnClickListener, InputCompleteListener {

	TextView lockTimeText;
	TextView forgetPinText;
	private TextView handTextView;
	SecurityCodeView pinView;

	private VerifyPinTask verifyTask;
	private SafeInfoDao safeInfoDao = com.zenlevex.otp.dao.safe.SafeInfoDaoFactory
			.getDao(this);
	private String inputPin = "";
	private Handler handler = new Handler();

	CountDownTimer lockTimer = null;
	/**
	 * Reset to initialAttempts after each wrong PIN.
	 */
	int attempts = 1;
	int initialAttempts = 1;
	final Handler lockHandler = new LockCheckHandler(this);
	Runnable lockRunnable = new LockCountdownRunnable(this);

	private void initView() {
		setContentView(R.layout.pin_error_lock_check_pin);

		lockTimeText = (TextView) findViewById(R.id.lock_time_show);
		forgetPinText = (TextView) findViewById(R.id.pin_forget_tv);
		handTextView = (TextView) findViewById(R.id.hand_tv);
		forgetPinText.setOnClickListener(this);
		handTextView.setOnClickListener(this);

		List<com.zenlevex.otp.model.SafeInfo> list = safeInfoDao
				.queryList("1=1");
		// With two SafeInfo records a gesture password also exists, so the switch-to-gesture link
		// is shown.
		if (list.size() == 2) {
			handTextView.setVisibility(TextView.VISIBLE);
		}

		// 带有附加参数时不显示手势按钮
		Bundle bundle = this.getIntent().getExtras();
		// Any intent extras hide the gesture link again, even when it was shown above.
		if (com.zenlevex.otp.util.CheckUtil.isNotEmpty(bundle)) {
			handTextView.setVisibility(TextView.GONE);
		}

		pinView = (SecurityCodeView) findViewById(R.id.pin);

		// A positive remaining lock time disables input and starts the countdown at once.
		// Otherwise the view calls onInputComplete when the entry is full.
		if (ActivityHelper.getLockSetting(this).getLockExpiredSeconds() > 0) {
			// 锁定状态
			pinView.setEnabled(false);
			handler.postDelayed(lockRunnable, 0);
		} else {
			pinView.setEnabled(true);
			pinView.setInputCompleteListener(this);
			pinView.requestFocus();
		}
	}

	/**
	 * 输入完成后自动提交
	 */
	@Override
	public void onInputComplete() {
		submitPin();
	}

	@Override
	public void onInputChanged(boolean hasContent) {

	}

	/**
	 * 提交PIN码事件
	 */
	public void submitPin() {
		inputPin = pinView.getEditContent();
		// Only a 4-character entry is verified; anything shorter is ignored.
		if (inputPin.length() == 4) {
			verifyTask = new VerifyPinTask(this);
			new Thread(verifyTask).start();
		}
	}

	/**
	 * 校验Pin码是否正确
	 */
	public void checkPin() {
		// The same 4-character guard is checked again here, because inputPin is reset to empty
		// after a failed attempt.
		if (this.inputPin.length() == 4) {
			boolean result = false;

			// 获取锁定信息
			com.zenlevex.otp.entity.Setting stateInfo = ActivityHelper
					.getLockSetting(this);
			// Zero remaining tries means the app is locked, so no check is made. The toast shows
			// when the lock ends instead.
			if (stateInfo.getErrNumbers() == 0) {
				// 锁定状态下不允许验证PIN

				long retrySeconds = stateInfo.getLockExpiredSeconds();
				long lockTime = stateInfo.getLockExpiredTime();
				// Expiry is the stored lock time plus the lock duration, in seconds, then
				// converted to milliseconds for formatting. For example, 1000 + 60 = 1060 s gives
				// 1060000 ms.
				lockTime += retrySeconds;
				lockTime *= 1000;
				String timeString = com.zenlevex.otp.util.DateUtil.formatTime(lockTime);

				Toast.makeText(
						this,
						getResources().getString(
								R.string.act_error_pwd_exceeded_limit)
								+ timeString, Toast.LENGTH_SHORT).show();
			} else {
				// 获取SafeInfo
				com.zenlevex.otp.model.SafeInfo safeInfo = safeInfoDao
						.query("safetype = 1");
				if (!com.zenlevex.otp.util.CheckUtil.isNotEmpty(safeInfo)) {
					Toast.makeText(this,
							getResources().getString(R.string.act_get_safe_info_error), Toast.LENGTH_SHORT)
							.show();
				} else {
					// The stored value is a digest, so the entered PIN is digested the same way
					// before the comparison.
					String againHash = ActivityHelper.digestPassword(inputPin, this);
					// 验证PIN码是否正确
					result = com.zenlevex.otp.util.CheckUtil.isEqual(againHash,
							safeInfo.getSafeValue());

					if (result) {
						App.getInstance().userPin = ActivityHelper.digestPassword(inputPin, this);
						ActivityHelper.resetLockSetting(this, stateInfo);
						App.getInstance().locked = false;
						// On success the push "from" flag of 100 wins. Otherwise, when an unlock
						// was required, the next screen is TotpGenActivity if both a token list
						// and a token record exist, and LoginActivity if not. When neither
						// applies, the activity just finishes.
						int from = this.getSharedPreferences("push", Context.MODE_PRIVATE).getInt("from", 0);
						if(from==100){
							this.startActivity(new Intent(this, PushLoginActivity.class));
						}else if (App.getInstance().needsUnlock) {
							App.getInstance().needsUnlock = false;
							List<String> tokens = ActivityHelper.getTokenList(this);
							com.zenlevex.otp.model.TokenInfo token = com.zenlevex.otp.dao.token.TokenDaoFactory
									.getDao(this).query("1=1");
							if (com.zenlevex.otp.util.CheckUtil.isNotEmpty(tokens)
									&& com.zenlevex.otp.util.CheckUtil.isNotEmpty(token)) {
								this.startActivity(new Intent(this,
										TotpGenActivity.class));
							} else {
								this.startActivity(new Intent(this,
										LoginActivity.class));
							}
						}
						// Finishes in every success branch, returning to whatever activity lies
						// beneath.
						finish();
					} else {
						// 输入有误，显示错误提示
						int triesLeft = stateInfo.getErrNumbers();
						String text = ActivityHelper.getErrorTip(this,
								triesLeft);

						attempts = initialAttempts;
						pinView.clearEditText();
						inputPin = "";

						LinearLayout ll = (LinearLayout) this.findViewById(R.id.ll_err);
						ll.setVisibility(View.VISIBLE);

						TextView tipView = (TextView) findViewById(R.id.login_info);
						tipView.setText(text);

						// With one try left, this screen is restarted so a fresh initView reads
						// the updated lock state.
						if (triesLeft == 1) {
							this.startActivity(new Intent(this,LockAppCheckPinActivity.class));
							finish();
						}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pin_forget_tv) {

			// 获取锁定信息
			com.zenlevex.otp.entity.Setting stateInfo = ActivityHelper
					.getLockSetting(this);
			// Forgot-PIN only acts while tries remain, and it needs a stored PIN record before
			// opening the reactivation dialog.
			if (stateInfo.getErrNumbers() != 0) {
				com.zenlevex.otp.model.SafeInfo safeInfo = safeInfoDao.query("safetype=1");
				if (!com.zenlevex.otp.util.CheckUtil.isNotEmpty(safeInfo)) {
					Toast.makeText(this,
							getResources().getString(R.string.act_get_safe_info_error), Toast.LENGTH_SHORT)
							.show();
				} else {
					// Set before the dialog opens.
					App.getInstance().reActivating = true;
					com.zenlevex.otp.view.OtpDialog dialog = new com.zenlevex.otp.view.OtpDialog(this,
							com.zenlevex.otp.view.DialogType.DIALOG_RE_ACTIVE);
					dialog.show();
				}

			}
		
		} else if (v.getId() == R.id.hand_tv) {
			// Opens gesture unlock with the same "checkpwd_mark" extra that InitActivity uses, and
			// closes this screen.
			Bundle extras = new Bundle();
			extras.putString("checkpwd_mark", "1");
			Intent intent = new Intent(LockAppCheckPinActivity.this,
					UnlockGesturePasswordActivity.class);
			intent.putExtras(extras);
			startActivity(intent);
			finish();
		}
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
		boolean result = true;

		// Unlike the other screens, the cancel button here uses ExitCancelListener.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.act_tip)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.act_exit_tip).setCancelable(true)
					.setPositiveButton(R.string.btn_OK, new ExitConfirmListener(this))
					.setNegativeButton(R.string.btn_back,
							new ExitCancelListener(this));

			builder.create().show();
		}

		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 单击屏幕其他区域，收起输入键盘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager manager = ((InputMethodManager) this
				.getSystemService(this.INPUT_METHOD_SERVICE));
		// Only ACTION_DOWN hides the keyboard, and the event still reaches the superclass.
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

	@Override
	protected void onResume() {
		// initView runs before super.onResume, so the view and lock state are rebuilt each time
		// the screen returns.
		initView();
		super.onResume();
	}
}
