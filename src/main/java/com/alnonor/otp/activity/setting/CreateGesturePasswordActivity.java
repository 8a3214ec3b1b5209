/*
 * Lets the user draw a gesture on a 3x3 LockPatternView, confirm it, and store its digest as the
 * type-2 safe item. The Stage value drives the hint text, input enabling and display mode.
 * setStage turns FirstChoiceValid directly into NeedToConfirm, and ChoiceConfirmed shows a success
 * panel and starts a SuccessTask thread. The listener, handler and clear runnable are separate
 * objects built with this activity. savePassword turns the cells into digits 1-9, digests them,
 * saves the row and the in-memory PIN, then opens the token or binding screen. step decides
 * whether Back restarts or closes, and stage and pattern survive recreation.
 */
package com.alnonor.otp.activity.setting;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevex.otp.dao.safe.SafeInfoDao;
import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.db.DatabaseHelper;
import com.zenlevex.otp.setting.SettingManager;
import com.zenlevex.otp.model.SafeInfo;
import com.zenlevex.otp.util.CheckUtil;
import com.zenlevex.otp.view.DisplayMode;
import com.zenlevex.otp.view.LockPatternView;
import com.zenlevex.otp.view.OnPatternListener;
import com.zenlevex.otp.view.PatternCell;
import com.zenlevex.otp.view.PatternUtils;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.add.BindActivity;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.BaseActivity;
import com.alnonor.otp.activity.token.TotpGenActivity;
import com.alnonor.otp.activity.util.ActivityHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateGesturePasswordActivity extends BaseActivity {

	/**
	 * Chosen cells; read by savePassword, written to the saved state, and rebuilt from it in
	 * initView.
	 */
	protected List<PatternCell> pattern = null;

	protected TextView hintText;

	LockPatternView patternView;

	/**
	 * Its ordinal is what onSaveInstanceState stores.
	 */
	Stage stage = Stage.ChoiceTooShort;

	/**
	 * Kept only until initView has restored from it once.
	 */
	private Bundle savedState;



	TextView timeText;

	private SuccessTask successTask;
	/**
	 * 0 while drawing the first choice, 1 once a valid first choice moved to confirmation; Back
	 * uses it.
	 */
	private int step;
	/**
	 * Taken from the "flag" extra; 0 turns gesture login on when the pattern is saved.
	 */
	private int mode;
	private Toast toast;
	private View[][] cells = new View[3][3];

	private final List<PatternCell> pendingCells = new ArrayList<PatternCell>();

	// maps "row" + "column" of a pattern cell to its digit 1-9
	private static Map<String, String> patternCodes = new HashMap<String, String>();
	static {
		patternCodes.put("00", "1");
		patternCodes.put("01", "2");
		patternCodes.put("02", "3");
		patternCodes.put("10", "4");
		patternCodes.put("11", "5");
		patternCodes.put("12", "6");
		patternCodes.put("20", "7");
		patternCodes.put("21", "8");
		patternCodes.put("22", "9");
	}

	int minSize = 2;
	int maxSize = 2;

	Runnable clearTask = new ClearPatternRunnable(this);

	final Handler handler = new GestureSaveHandler(this);


	/**
	 * Builds the digit string cell by cell, e.g. cells (0,0),(1,1),(2,2) give "159". Returns null
	 * when CheckUtil.isNotEmpty rejects the list.
	 */
	private String encodePattern(List<PatternCell> pattern) {
		if (!CheckUtil.isNotEmpty(pattern)) {
			return null;
		}

		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < pattern.size(); i++) {
			PatternCell cell = pattern.get(i);
			// Row then column as text, e.g. row 1 column 2 gives key "12", which maps to "6".
			String key = String.valueOf(cell.getRow())
					+ String.valueOf(cell.getColumn());
			stringBuffer.append(patternCodes.get(key));
		}
		return stringBuffer.toString();
	}



	protected OnPatternListener patternListener = new GesturePatternListener(this);




	void setStage(Stage newStage) {
		stage = newStage;
		if (newStage == Stage.ChoiceTooShort) {
			// Only this stage's message takes an argument, filled with 4.
			hintText.setText(getResources().getString(newStage.headerMessage, 4));
		} else {
			hintText.setText(newStage.headerMessage);
		}

		if (newStage.patternEnabled) {
			patternView.enableInput();
		} else {
			patternView.disableInput();
		}
		// Reset to Correct first, so only the two wrong stages below end up showing Wrong.
		patternView.setDisplayMode(DisplayMode.Correct);
		switch (stage) {
		case ConfirmWrong:
			patternView.setDisplayMode(DisplayMode.Wrong);
			clearWithDelay();
			break;
		case NeedToConfirm:
			patternView.clearPattern();
			break;
		case ChoiceTooShort:
			patternView.setDisplayMode(DisplayMode.Wrong);
			clearWithDelay();
			break;
		case FirstChoiceValid:
			// Marks the first choice as done before recursing into the confirm stage.
			step = 1;
			setStage(Stage.NeedToConfirm);
			break;
		case ChoiceConfirmed:
			// Shows the success panel and hands the countdown to a background SuccessTask.
			LinearLayout div=(LinearLayout) findViewById(R.id.ll_succ);
			div.setVisibility(View.VISIBLE);
			this.timeText = ((TextView) findViewById(R.id.textTime));
			this.successTask = new SuccessTask(this);
			new Thread(this.successTask).start();
			break;
		default:
			break;
		}
	}

	private void showToast(CharSequence message) {
		// One Toast is reused, so a new message replaces the shown text instead of queuing another
		// popup.
		if (this.toast == null) {
			this.toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		} else {
			this.toast.setText(message);
		}
		this.toast.show();
	}

	private void clearWithDelay() {
		// Removing first keeps at most one pending clear, which runs 2000 ms after the latest
		// wrong stage.
		this.patternView.removeCallbacks(this.clearTask);
		this.patternView.postDelayed(this.clearTask, 2000L);
	}

	final void savePassword() {
		App.getInstance().getViewDialog().savePattern(this.pattern);
		String patternString = encodePattern(this.pattern);
		final SafeInfoDao dao = SafeInfoDaoFactory.getDao(this);
		SafeInfo newItem = new SafeInfo();
		newItem.setSafeType(2);
		// The presence of an existing type-2 row decides between insert and update.
		SafeInfo storedItem = dao.query("safetype = 2");
		// The transaction is marked successful only after every step has run, including navigation
		// and finish(). If any step throws, the user sees the error toast and endTransaction
		// closes it unmarked.
		SQLiteDatabase db = DatabaseHelper.getInstance(this)
				.getReadableDatabase();
		try {
			db.beginTransaction();
			if (!CheckUtil.isNotEmpty(storedItem)) {
				newItem.setSafeValue(ActivityHelper.digestPassword(patternString, this));
				App.getInstance().userPin = ActivityHelper.digestPassword(patternString, this);
				dao.insert(newItem);
				ActivityHelper.resetLockSetting(this, null);
				showToast(getResources().getString(R.string.act_set_hpwd_success));
			} else {
				App.getInstance().userPin = ActivityHelper.digestPassword(patternString, this);
				storedItem.setSafeValue(ActivityHelper.digestPassword(patternString, this));
				dao.update(storedItem);
				showToast(getResources().getString(R.string.act_modify_hpwd_success));
				ActivityHelper.resetLockSetting(this, null);
				showToast(getResources().getString(R.string.act_modify_hpwd_success));
			}

			// mode 0 also switches gesture login on; other modes leave that setting as it is.
			if (mode == 0) {
				SettingManager.getInstance(this).setGestureEnabled(true);
			}
			// With any bound token the user goes to the password screen; otherwise to binding.
			if (CheckUtil.isNotEmpty(ActivityHelper.getTokenList(this))) {
				Intent intent = new Intent(this, TotpGenActivity.class);
				startActivity(intent);
			}else{
				Intent intent = new Intent(this, BindActivity.class);
				startActivity(intent);
			}
			finish();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			showToast(getResources().getString(R.string.act_modify_hpwd_error));
		} finally {
			db.endTransaction();
		}


	}

	public void initView() {
		// The launching intent must carry extras; a missing "flag" reads as 0.
		mode=getIntent().getExtras().getInt("flag");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeightPx = dm.heightPixels;
		float density = dm.density;
		int screenDensity = dm.densityDpi;
		// Low-density screens (scale 0.75 or 120 dpi) get the compact layout.
		if (density == 0.75 || screenDensity == 120) {
			setContentView(R.layout.gesturepassword_create_low);
		} else {
			setContentView(R.layout.gesturepassword_create);

		}
		patternView = ((LockPatternView) findViewById(R.id.gesturepwd_create_lockview));
		hintText = (TextView) findViewById(R.id.gesturepwd_create_text);
		patternView.setOnPatternListener(patternListener);
		patternView.setTactileFeedbackEnabled(true);
		// A recreated screen restores its saved stage once; later calls from Back start fresh.
		if (this.savedState == null)
		{
			patternView.clearPattern();
			this.patternView.setDisplayMode(DisplayMode.Correct);
			setStage(Stage.ChoiceTooShort);
		}else {
			String paintString = this.savedState.getString("chosenPattern");
			if (paintString != null) {
				this.pattern = PatternUtils.stringToPattern(paintString);
			}
			// The stage is restored by ordinal, so reordering Stage constants changes what saved
			// values mean.
			setStage(Stage.values()[this.savedState.getInt("uiStage")]);
			this.savedState = null;
		}
	}

	@Override
	public void back(View view) {
		// After the first choice, Back rebuilds the view to start over instead of leaving.
		if (step==0) {
			finish();
		}else{
			step=0;
			initView();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		// Stored before initView so that it can restore the saved stage and pattern.
		this.savedState = savedInstanceState;
		initView();

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled the same way as back().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (step==0) {
				this.finish();
			}else{
				step=0;
				initView();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("uiStage", this.stage.ordinal());
		if (this.pattern != null)
			outState.putString("chosenPattern", PatternUtils.patternToString(this.pattern));
	}
}
