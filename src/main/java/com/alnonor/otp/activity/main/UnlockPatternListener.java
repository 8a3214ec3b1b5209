/*
 * Pattern callbacks for the gesture unlock screen. When a pattern is finished, input is refused if
 * the stored lock setting has no tries left; otherwise the app's view dialog checks the pattern. A
 * match resets the lock setting, stores a digest of the digit string as the app's user PIN, clears
 * locked and opens the next screen for the mode. A miss counts the try and shows the tries-left
 * tip, and once errorCount reaches the maximum it reopens the unlock screen locked in mode "5".
 * The check runs inside a database transaction that is ended in finally.
 */
package com.alnonor.otp.activity.main;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevex.otp.dao.user.UserDaoFactory;
import com.zenlevex.otp.db.DatabaseHelper;
import com.zenlevex.otp.model.UserInfo;
import com.zenlevex.otp.entity.Setting;
import com.zenlevex.otp.util.DateUtil;
import com.zenlevex.otp.util.CheckUtil;
import com.zenlevex.otp.view.DisplayMode;
import com.zenlevex.otp.view.OnPatternListener;
import com.zenlevex.otp.view.PatternCell;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.push.PushLoginActivity;
import com.alnonor.otp.activity.setting.CreateGesturePasswordActivity;
import com.alnonor.otp.activity.token.TotpGenActivity;

import java.util.List;

class UnlockPatternListener implements OnPatternListener {
	final UnlockGesturePasswordActivity activity;

	UnlockPatternListener(UnlockGesturePasswordActivity act) {
		activity = act;
	}

	private void resetState() {
	}

	@Override
	public void onPatternStart() {
		// Cancels a pending delayed clear so it cannot wipe the pattern the user is now drawing.
		activity.patternView.removeCallbacks(activity.resetRunnable);
		resetState();
	}

	@Override
	public void onPatternCellAdded(List<PatternCell> pattern) {
	}

	@Override
	public void onPatternCleared() {
		activity.patternView.removeCallbacks(activity.resetRunnable);
	}

	@Override
	public void onPatternDetected(List<PatternCell> pattern) {
		Setting dbLock = ActivityHelper.getLockSetting(activity);
		int errNumbers = dbLock.getErrNumbers();
		// An errNumbers of 0 means no tries remain; the end time shown is formatted from (expiry
		// time + lock seconds) * 1000, e.g. 1000 + 300 gives 1300000 ms.
		if (errNumbers == 0) {
			long lockExpiredTime = dbLock.getLockExpiredTime();
			int lockExpiredSeconds = dbLock.getLockExpiredSeconds();
			String endTime = DateUtil.formatTime((lockExpiredTime + lockExpiredSeconds) * 1000L);
			activity.showToast(activity.getResources().getString(R.string.act_error_pwd_exceeded_limit) + endTime);
			return;
		}
		// A null pattern skips every check and leaves the screen unchanged.
		if (pattern != null) {
			UserInfo userInfo = null;
			SQLiteDatabase db = DatabaseHelper.getInstance(activity).getReadableDatabase();
			try {
				db.beginTransaction();
				if (App.getInstance().getViewDialog().checkPattern(pattern)) {
					ActivityHelper.resetLockSetting(activity, dbLock);
					activity.patternView.setDisplayMode(DisplayMode.Correct);
					String inputPwd = activity.patternToString(pattern);
					// Only the digest of the digit string is kept in userPin, never the raw
					// pattern.
					App.getInstance().userPin = ActivityHelper.digestPassword(
							inputPwd, activity);
					App.getInstance().locked = false;
					Intent intent;
					// For mark "5", a push "from" of 100 opens PushLoginActivity. Otherwise
					// needsUnlock is cleared, and the token screen opens only if both tokens and an
					// account exist; if not, the login screen opens.
					if ("5".equals(activity.checkMark)) {
						int from = activity
								.getSharedPreferences("push", Context.MODE_PRIVATE)
								.getInt("from", 0);
						if (from == 100) {
							intent = new Intent(activity,
									PushLoginActivity.class);
							activity.startActivity(intent);
						} else {
							App.getInstance().needsUnlock = false;
							List<String> tokens = ActivityHelper.getTokenList(activity);
							userInfo = UserDaoFactory.getDao(activity).query("1=1");
							if (CheckUtil.isNotEmpty(tokens) && CheckUtil.isNotEmpty(userInfo)) {
								intent = new Intent(activity,
										TotpGenActivity.class);
								activity.startActivity(intent);
							} else {
								intent = new Intent(activity, LoginActivity.class);
								activity.startActivity(intent);
							}
						}
						activity.finish();
					} else {
						intent = new Intent();
						int from = activity
								.getSharedPreferences("push", Context.MODE_PRIVATE)
								.getInt("from", 0);
						// Mode "1" picks its target with the same push and token/account rules as
						// mode "5" and also shows a success toast.
						if ("1".equals(activity.checkMark)) {
							App.getInstance().needsUnlock = false;
							if (from == 100) {
								intent.setClass(activity, PushLoginActivity.class);
							} else {
								List<String> tokens = ActivityHelper.getTokenList(activity);
								 userInfo = UserDaoFactory.getDao(activity)
										.query("1=1");
								if (CheckUtil.isNotEmpty(tokens)
										&& CheckUtil.isNotEmpty(userInfo)) {
									intent.setClass(activity, TotpGenActivity.class);
								} else {
									intent.setClass(activity, LoginActivity.class);
								}

							}
							activity.showToast(activity.getResources().getString(R.string.act_unlock_success));
						} else if ("2".equals(activity.checkMark)) {
							Bundle bundle = new Bundle();
							bundle.putInt("flag", activity.flag);
							intent = new Intent(
									activity,
									CreateGesturePasswordActivity.class);
							intent.putExtras(bundle);
						}
						activity.startActivity(intent);
						activity.finish();
					}
				} else {
					activity.patternView.setDisplayMode(DisplayMode.Wrong);
					// Only patterns of 4 or more cells count as failures; shorter ones get a
					// length warning and leave errorCount unchanged.
					if (pattern.size() >= 4) {
						activity.errorCount++;
						int triesLeft = dbLock.getErrNumbers();
						String msg = ActivityHelper.getErrorTip(activity, triesLeft);
						LinearLayout layout = (LinearLayout) activity
								.findViewById(R.id.ll_err);
						layout.setVisibility(View.VISIBLE);
						TextView infoTv = (TextView) activity
								.findViewById(R.id.login_info);
						infoTv.setText(msg);
						infoTv.setTextColor(Color.RED);
					} else {
						activity.showToast(activity.getResources()
								.getString(R.string.act_hpwd_length_error));
					}
					// At the maximum, the app is marked locked and this screen is replaced by a
					// new one in mode "5"; its checklock_mark lets the lock check hide the PIN
					// option.
					if (activity.errorCount >= dbLock.getMaxErrorCount()) {
						activity.forgetView.setClickable(false);
						App.getInstance().locked = true;
						Bundle bundle = new Bundle();
						bundle.putString("checkpwd_mark", "5");
						bundle.putString("checklock_mark", "1");
						Intent intent = new Intent(activity,
								UnlockGesturePasswordActivity.class);
						intent.putExtras(bundle);
						activity.startActivity(intent);
						activity.finish();
					} else {
						activity.forgetView.setClickable(true);
						// Below the maximum, the wrong pattern stays on screen for one second
						// before resetRunnable clears it.
						activity.patternView.postDelayed(activity.resetRunnable, 1000L);
					}
				}
				// Reached only if nothing above threw; after an exception, a generic error toast
				// is shown and the transaction ends without being marked successful.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				activity.showToast(activity.getResources().getString(R.string.act_app_is_exception));
			} finally {
				db.endTransaction();
			}
		}
	}
}
