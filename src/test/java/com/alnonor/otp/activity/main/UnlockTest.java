/*
 * Tests the PIN and gesture unlock screens, the lockout after wrong tries, re-activation after a
 * forgotten PIN, and the app lock on leaving the app or turning the screen off. safeRow stores a
 * digested secret (type 1 with the PIN screen, type 2 with the gesture screen, as these tests use
 * them). The tests drive each screen's input directly and read the try count and lock time from
 * the stored Setting through lock(). The counts seen are 5 tries to begin with, one less for each
 * wrong entry, back to 5 after a right one, and a 300 s lock when they reach 0.
 */
package com.alnonor.otp.activity.main;

import static com.alnonor.otp.TestSupport.app;
import static com.alnonor.otp.TestSupport.launch;
import static com.alnonor.otp.TestSupport.waitFor;
import static com.alnonor.otp.TestSupport.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alnonor.otp.TestSupport;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.about.AboutAppActivity;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.widget.SecurityCodeView;
import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.dao.setting.SettingDaoFactory;
import com.zenlevex.otp.entity.Setting;
import com.zenlevex.otp.model.SafeInfo;
import com.zenlevex.otp.view.OtpDialog;
import com.zenlevex.otp.view.PatternUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** PIN and gesture unlock, the lockout, re-activation and the app lock. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

	@Before
	public void seed() {
		TestSupport.seedDevice();
	}

	/**
	 * Digested the same way the screens digest input, so the tests can enter plain strings.
	 */
	private static void safeRow(int type, String plain) {
		SafeInfo info = new SafeInfo();
		info.setSafeType(type);
		info.setSafeValue(ActivityHelper.digestPassword(plain, app()));
		SafeInfoDaoFactory.getDao(app()).insert(info);
	}

	/**
	 * Returns an empty Setting when no row exists yet, so its getters give defaults.
	 */
	private static Setting lock() {
		Setting s = SettingDaoFactory.getDao(app()).query("1=1");
		return s != null ? s : new Setting();
	}

	private static String tip(Activity a) {
		return ((TextView) a.findViewById(R.id.login_info)).getText().toString();
	}

	private static SecurityCodeView pin(Activity a) {
		return a.findViewById(R.id.pin);
	}

	@Test
	public void rightAndWrongPin() {
		safeRow(1, "1234");
		LoginByPinActivity a = launch(LoginByPinActivity.class, new Intent());
		pin(a).setText("1111");
		// Four digits start the check; a wrong PIN drops the tries from 5 to 4.
		waitFor(() -> lock().getErrNumbers() == 4);
		assertEquals(app().getString(R.string.act_pwd_error_left, 4), tip(a));
		// A wrong entry empties the PIN box.
		assertEquals("", pin(a).getEditContent());
		pin(a).setText("1234");
		waitStarted(LoginActivity.class);
		assertTrue(a.isFinishing());
		// A right PIN leaves its digest in App.userPin.
		assertEquals(ActivityHelper.digestPassword("1234", app()), App.getInstance().userPin);
		assertEquals(5, lock().getErrNumbers());
	}

	@Test
	public void lockoutAfterFiveWrongTriesAndItsExpiry() {
		safeRow(1, "1234");
		LoginByPinActivity a = launch(LoginByPinActivity.class, new Intent());
		// i runs from 4 down to 0, so each wrong entry must leave the count equal to i, five
		// entries in all.
		for (int i = 4; i >= 0; i--) {
			int left = i;
			pin(a).setText("1111");
			waitFor(() -> lock().getErrNumbers() == left);
		}
		Intent next = waitStarted(LockAppCheckPinActivity.class);
		assertEquals(300, lock().getLockExpiredSeconds());
		LockAppCheckPinActivity l = launch(LockAppCheckPinActivity.class, next);
		assertFalse(pin(l).isEnabled());
		TextView shown = l.findViewById(R.id.lock_time_show);
		assertTrue(shown.getText().length() > 0);
		// The screen's own countdown gives entry back when the 300 s are over.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
		assertEquals("", shown.getText().toString());
		assertTrue(pin(l).isEnabled());
		// A stored lock whose time is over is cleared when read; the right PIN then passes.
		Setting s = lock();
		// Moves the stored expiry 301 s into the past, so the lock reads as over. getLockSetting
		// then gives the count back as 5 and the lock seconds as 0.
		s.setLockExpiredTime(s.getLockExpiredTime() - 301);
		SettingDaoFactory.getDao(app()).update(s);
		assertEquals(5, ActivityHelper.getLockSetting(app()).getErrNumbers());
		assertEquals(0, lock().getLockExpiredSeconds());
		pin(l).setText("1234");
		waitFor(l::isFinishing);
		assertEquals(ActivityHelper.digestPassword("1234", app()), App.getInstance().userPin);
	}

	@Test
	public void rightAndWrongGesture() {
		List cells = PatternUtils.stringToPattern("1235");
		// The pattern is saved with the view dialog and, as a digest row, with safeRow.
		App.getInstance().getViewDialog().savePattern(cells);
		safeRow(2, "1235");
		Intent i = new Intent().putExtra("checkpwd_mark", "1");
		UnlockGesturePasswordActivity g = launch(UnlockGesturePasswordActivity.class, i);
		// The detected pattern is handed to the listener directly, without drawing.
		g.patternListener.onPatternDetected(PatternUtils.stringToPattern("9876"));
		assertEquals(app().getString(R.string.act_pwd_error_left, 4), tip(g));
		assertEquals(4, lock().getErrNumbers());
		g.patternListener.onPatternDetected(cells);
		waitStarted(LoginActivity.class);
		assertEquals(ActivityHelper.digestPassword("1235", app()), App.getInstance().userPin);
		assertEquals(5, lock().getErrNumbers());
		// Five wrong drawings restart the screen locked with mark "5".
		g = launch(UnlockGesturePasswordActivity.class, i);
		for (int n = 0; n < 5; n++) {
			g.patternListener.onPatternDetected(PatternUtils.stringToPattern("9876"));
		}
		Intent again = waitStarted(UnlockGesturePasswordActivity.class);
		assertEquals("5", again.getStringExtra("checkpwd_mark"));
		assertTrue(App.getInstance().locked);
		g = launch(UnlockGesturePasswordActivity.class, again);
		// The relaunch with mark "5" leaves drawing disabled.
		assertFalse(g.patternView.isEnabled());
	}

	@Test
	public void forgotPinReactivates() {
		safeRow(1, "1234");
		safeRow(2, "1235");
		LoginByPinActivity a = launch(LoginByPinActivity.class, new Intent());
		a.forgetLoginPin(null);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d instanceof OtpDialog);
		// Confirming clears every safe row, sets firstInit back to true and opens login.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitStarted(LoginActivity.class);
		assertTrue(SafeInfoDaoFactory.getDao(app()).queryList("1=1").isEmpty());
		assertTrue(app().getSharedPreferences("isfirst", 0).getBoolean("firstInit", false));
		assertTrue(a.isFinishing());
	}

	@Test
	public void appLockShownAfterTheAppWasLeft() {
		ActivityController<AboutAppActivity> c = Robolectric.buildActivity(AboutAppActivity.class).setup();
		// Pause and stop stand for leaving the app.
		c.pause().stop();
		// No password stored: leaving the app does not lock it.
		assertFalse(App.getInstance().locked);
		safeRow(1, "1234");
		// Coming back and leaving again, now with a PIN stored, sets the lock.
		c.restart().resume();
		c.pause().stop();
		assertTrue(App.getInstance().locked);
		c.restart().resume();
		// Returning while locked opens the PIN lock screen.
		waitStarted(LockScreenCheckPinActivity.class);
		// Screen off locks it too.
		App.getInstance().locked = false;
		// The flag was reset just before, so only this broadcast can set it again.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitFor(() -> App.getInstance().locked);
	}
}
