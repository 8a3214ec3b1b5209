/*
 * Drives the gesture and PIN setup screens that SafePwdActivity opens. Each test launches
 * SafePwdActivity, calls its create handler with a null view, then launches the screen it started
 * with the Intent that waitStarted yields, so that screen sees the same extras. Gestures go in as
 * synthetic touch events through draw, and PINs as text set on the SecurityCodeView. Results are
 * read back from the activity's stage and hint fields, the SafeInfo table (safetype 1 for the PIN,
 * 2 for the gesture), SettingManager and the next started activity.
 */
package com.alnonor.otp.activity.setting;

import static com.alnonor.otp.TestSupport.app;
import static com.alnonor.otp.TestSupport.launch;
import static com.alnonor.otp.TestSupport.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.alnonor.otp.TestSupport;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.add.BindActivity;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.SafePwdActivity;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.widget.SecurityCodeView;
import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.model.SafeInfo;
import com.zenlevex.otp.setting.SettingManager;
import com.zenlevex.otp.view.LockPatternView;
import com.zenlevex.otp.view.PatternUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Setting the gesture or PIN password from SafePwdActivity (flag 0). */
@RunWith(RobolectricTestRunner.class)
public class SetPasswordTest {

	@Before
	public void setUp() {
		TestSupport.seedDevice();
	}

	/** Drags a finger over the dots digits (1-9, row by row) of the view, then lifts it. */
	private static void draw(LockPatternView v, String digits) {
		// s is the side of one of the nine cells: the grid is a square on the shorter view side,
		// centred along the longer one. Example: a 300x600 view gives s = 100, an x offset of 0
		// and a y offset of 150, so digit '5' (d = 4) lands at (150, 300), the centre cell. A view
		// not yet laid out gives s = 0, and every touch collapses onto one point.
		float s = Math.min(v.getWidth(), v.getHeight()) / 3f;
		long t = SystemClock.uptimeMillis();
		int n = digits.length();
		// Runs n + 1 times: DOWN on the first digit, MOVE on each following digit, and a final UP
		// that Math.min clamps back onto the last digit. For "1", that is DOWN and UP on the same
		// dot. An empty string fails at once, because charAt(-1) throws.
		for (int i = 0; i <= n; i++) {
			int d = digits.charAt(Math.min(i, n - 1)) - '1';
			float x = (v.getWidth() - 3 * s) / 2 + s * (d % 3 + 0.5f);
			float y = (v.getHeight() - 3 * s) / 2 + s * (d / 3 + 0.5f);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Every event reuses t as both its down time and its event time, with meta state 0.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		}
	}

	/**
	 * Opens the gesture screen through SafePwdActivity's createHandPwd, as a user would, rather
	 * than with a hand-built Intent.
	 */
	private static CreateGesturePasswordActivity gestureScreen() {
		launch(SafePwdActivity.class, new Intent()).createHandPwd(null);
		return launch(CreateGesturePasswordActivity.class, waitStarted(CreateGesturePasswordActivity.class));
	}

	private static String hint(CreateGesturePasswordActivity a) {
		return a.hintText.getText().toString();
	}

	@Test
	public void gestureDrawnAndConfirmedIsStoredAndOpensBind() {
		SettingManager.getInstance(app()).setPinLoginEnabled(true);
		ActivityHelper.getErrorTip(app(), 5);
		CreateGesturePasswordActivity a = gestureScreen();
		draw(a.patternView, "1235");
		assertEquals(Stage.NeedToConfirm, a.stage);
		draw(a.patternView, "1235");
		assertEquals(Stage.ChoiceConfirmed, a.stage);
		// The success panel counts down on its own thread, then saves.
		waitStarted(BindActivity.class);
		// By the time BindActivity has started, the gesture screen has finished itself.
		assertTrue(a.isFinishing());
		// Only the digest of the gesture is stored. App keeps that same digest in userPin, while
		// the view dialog still accepts the raw pattern.
		SafeInfo row = SafeInfoDaoFactory.getDao(app()).query("safetype = 2");
		assertEquals(ActivityHelper.digestPassword("1235", app()), row.getSafeValue());
		assertEquals(row.getSafeValue(), App.getInstance().userPin);
		assertTrue(SettingManager.getInstance(app()).isGestureEnabled());
		assertEquals(5, ActivityHelper.getLockSetting(app()).getErrNumbers());
		assertTrue(App.getInstance().getViewDialog().checkPattern(PatternUtils.stringToPattern("1235")));
	}

	@Test
	public void shortOrMismatchedGestureIsRefused() {
		CreateGesturePasswordActivity a = gestureScreen();
		// Three dots are below the minimum of four named in the hint, so the drawing is dropped:
		// pattern stays null and the stage does not advance.
		draw(a.patternView, "123");
		assertNull(a.pattern);
		assertEquals(a.getString(R.string.gesture_too_short, 4), hint(a));
		draw(a.patternView, "1235");
		// 1236 differs from the first drawing only in its last dot, and that is enough for
		// ConfirmWrong.
		draw(a.patternView, "1236");
		assertEquals(Stage.ConfirmWrong, a.stage);
		assertEquals(a.getString(R.string.gesture_confirm_wrong), hint(a));
		// Back at the confirming step returns to the first drawing.
		a.back(null);
		assertFalse(a.isFinishing());
		// draw needs a non-zero width, or all its touches collapse onto one point, so the test
		// polls for layout before drawing again.
		TestSupport.waitFor(() -> a.patternView.getWidth() > 0);
		// 7531 is taken as a new first drawing and is not compared with the earlier 1235.
		draw(a.patternView, "7531");
		assertEquals(Stage.NeedToConfirm, a.stage);
		assertEquals("7531", PatternUtils.patternToString(a.pattern));
		// Neither the refused attempts nor the unconfirmed redraw wrote a gesture row or started
		// another screen.
		assertNull(SafeInfoDaoFactory.getDao(app()).query("safetype = 2"));
		assertNull(TestSupport.nextStarted());
	}

	/**
	 * Same path as gestureScreen, through createPinPwd.
	 */
	private static SafePinCodeActivity pinScreen() {
		launch(SafePwdActivity.class, new Intent()).createPinPwd(null);
		return launch(SafePinCodeActivity.class, waitStarted(SafePinCodeActivity.class));
	}

	/**
	 * An entry is submitted by setting the whole PIN as text at once, with no key events.
	 */
	private static void enter(Activity a, String pin) {
		((SecurityCodeView) a.findViewById(R.id.pin)).setText(pin);
	}

	private static String tip(Activity a) {
		return ((TextView) a.findViewById(R.id.pin_tip)).getText().toString();
	}

	@Test
	public void pinEnteredTwiceIsStored() {
		SafePinCodeActivity a = pinScreen();
		// The first entry is only held, and the tip asks for confirmation. Only a matching second
		// entry writes the safetype 1 row and turns on PIN login.
		enter(a, "2468");
		assertEquals(a.getString(R.string.pin_confirm), tip(a));
		enter(a, "2468");
		waitStarted(BindActivity.class);
		assertEquals(ActivityHelper.digestPassword("2468", app()),
				SafeInfoDaoFactory.getDao(app()).query("safetype = 1").getSafeValue());
		assertTrue(SettingManager.getInstance(app()).isPinLoginEnabled());
	}

	@Test
	public void mismatchedPinIsRefused() {
		SafePinCodeActivity a = pinScreen();
		enter(a, "2468");
		enter(a, "1357");
		// A mismatch shows a toast and puts the tip back to the first prompt, discarding the first
		// entry.
		assertEquals(a.getString(R.string.pin_mismatch), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.pin_input), tip(a));
		assertNull(SafeInfoDaoFactory.getDao(app()).query("safetype = 1"));
		assertFalse(a.isFinishing());
		// The next entry starts over as the first one.
		enter(a, "1357");
		assertEquals(a.getString(R.string.pin_confirm), tip(a));
	}
}
