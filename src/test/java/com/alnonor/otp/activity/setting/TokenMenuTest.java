/*
 * Covers the settings paths behind the token screen's popup menu. These are changing the PIN
 * through SafeCheckPinActivity and then SafeModifyPinActivity, counting wrong PINs up to the app
 * lock, and the LoginTypeActivity toggles that decide where InitActivity routes. They also include
 * which create or check screen each menu item opens, depending on the passwords stored. Tests seed
 * SafeInfo rows directly with safeRow instead of going through the setup screens. They read
 * results back from the DAOs, SettingManager and the intents that TestSupport reports as started.
 */
package com.alnonor.otp.activity.setting;

import static com.alnonor.otp.TestSupport.app;
import static com.alnonor.otp.TestSupport.launch;
import static com.alnonor.otp.TestSupport.nextStarted;
import static com.alnonor.otp.TestSupport.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alnonor.otp.TestSupport;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.main.InitActivity;
import com.alnonor.otp.activity.main.LockAppCheckPinActivity;
import com.alnonor.otp.activity.main.LoginActivity;
import com.alnonor.otp.activity.main.LoginByPinActivity;
import com.alnonor.otp.activity.main.UnlockGesturePasswordActivity;
import com.alnonor.otp.activity.token.TotpGenActivity;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.widget.SecurityCodeView;
import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.dao.setting.SettingDaoFactory;
import com.zenlevex.otp.dao.token.TokenDaoFactory;
import com.zenlevex.otp.dao.user.UserDaoFactory;
import com.zenlevex.otp.entity.Setting;
import com.zenlevex.otp.model.SafeInfo;
import com.zenlevex.otp.model.TokenInfo;
import com.zenlevex.otp.model.UserInfo;
import com.zenlevex.otp.setting.SettingManager;
import com.zenlevex.otp.view.PatternUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The token menu's PIN, gesture and login type items. */
@RunWith(RobolectricTestRunner.class)
public class TokenMenuTest {

	@Before
	public void setUp() {
		TestSupport.seedDevice();
	}

	/**
	 * Writes the row with the digest from ActivityHelper.digestPassword, the same form the setup
	 * screens store, so the app's PIN and gesture checks compare like with like.
	 */
	private static void safeRow(int type, String pwd) {
		SafeInfo info = new SafeInfo();
		info.setSafeType(type);
		info.setSafeValue(ActivityHelper.digestPassword(pwd, app()));
		SafeInfoDaoFactory.getDao(app()).insert(info);
	}

	private static void enter(Activity a, String pin) {
		((SecurityCodeView) a.findViewById(R.id.pin)).setText(pin);
	}

	/**
	 * Only explicit intents carry a component; for an implicit one, getComponent returns null and
	 * this throws a NullPointerException.
	 */
	private static String className(Intent i) {
		return i.getComponent().getClassName();
	}

	@Test
	public void changedPinUnlocksTheApp() {
		safeRow(1, "1234");
		// The correct current PIN starts the modify screen and passes the plain PIN along in the
		// oldpin extra.
		enter(launch(SafeCheckPinActivity.class, new Intent()), "1234");
		Intent modify = waitStarted(SafeModifyPinActivity.class);
		assertEquals("1234", modify.getStringExtra("oldpin"));
		SafeModifyPinActivity m = launch(SafeModifyPinActivity.class, modify);
		// Two matching entries finish the modify screen and overwrite the type 1 digest. The PIN
		// login screen then accepts the new PIN and moves on to LoginActivity.
		enter(m, "5678");
		enter(m, "5678");
		assertTrue(m.isFinishing());
		assertEquals(ActivityHelper.digestPassword("5678", app()),
				SafeInfoDaoFactory.getDao(app()).query("safetype = 1").getSafeValue());
		enter(launch(LoginByPinActivity.class, new Intent()), "5678");
		waitStarted(LoginActivity.class);
	}

	@Test
	public void wrongCurrentPinCountsATry() {
		safeRow(1, "1234");
		SafeCheckPinActivity a = launch(SafeCheckPinActivity.class, new Intent());
		enter(a, "4321");
		// The error row is polled rather than checked at once. One wrong PIN leaves 4 tries, shown
		// in the login_info text, and starts no screen.
		TestSupport.waitFor(() -> a.findViewById(R.id.ll_err).getVisibility() == View.VISIBLE);
		assertEquals(4, ActivityHelper.getLockSetting(app()).getErrNumbers());
		assertEquals(a.getString(R.string.act_pwd_error_left, 4),
				((TextView) a.findViewById(R.id.login_info)).getText().toString());
		assertNull(nextStarted());
		// The last try left locks and hands over to the app-lock PIN screen.
		Setting s = ActivityHelper.getLockSetting(app());
		// Writing 1 straight into the stored setting skips the remaining wrong entries. The next
		// wrong one starts LockAppCheckPinActivity and leaves the count at 0.
		s.setErrNumbers(1);
		SettingDaoFactory.getDao(app()).update(s);
		enter(a, "4321");
		waitStarted(LockAppCheckPinActivity.class);
		assertEquals(0, ActivityHelper.getLockSetting(app()).getErrNumbers());
	}

	/**
	 * Calls InitActivity's slide handler and returns the class it started, so each call shows the
	 * route for the settings stored at that moment.
	 */
	private static String initRoute() {
		launch(InitActivity.class, new Intent()).slideClick(null);
		return className(nextStarted());
	}

	@Test
	public void loginTypeSwitchChangesInitRoute() {
		safeRow(1, "1234");
		safeRow(2, "1235");
		SettingManager.getInstance(app()).setPinLoginEnabled(true);
		LoginTypeActivity t = launch(LoginTypeActivity.class, new Intent());
		// With both rows stored and PIN login on, PIN is the checked choice and both toggles can
		// be changed.
		assertTrue(t.pinToggle.isChecked() && t.pinToggle.isEnabled() && t.hpwdToggle.isEnabled());
		assertFalse(t.hpwdToggle.isChecked());
		// The toggles exclude each other: checking one unchecks the other, and InitActivity then
		// routes to the unlock screen of the checked type.
		t.hpwdToggle.performClick();
		assertFalse(t.pinToggle.isChecked());
		assertEquals(UnlockGesturePasswordActivity.class.getName(), initRoute());
		t.pinToggle.performClick();
		assertFalse(t.hpwdToggle.isChecked());
		assertEquals(LoginByPinActivity.class.getName(), initRoute());
		// One password alone locks both toggles.
		SafeInfoDaoFactory.getDao(app()).delete("safetype = 2");
		t = launch(LoginTypeActivity.class, new Intent());
		assertFalse(t.pinToggle.isEnabled() || t.hpwdToggle.isEnabled());
	}

	/**
	 * Opens the settings popup by calling onClick with the setting view, clicks one item in the
	 * latest popup Robolectric recorded, and returns the intent that item started. Each call opens
	 * a new popup, so one TotpGenActivity serves several lookups.
	 */
	private static Intent menu(TotpGenActivity g, int item) {
		g.onClick(g.findViewById(R.id.setting));
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		return nextStarted();
	}

	@Test
	public void menuOpensCreateOrCheckScreens() {
		// TotpGenActivity starts with one stored token and one user, PIN login on, and no SafeInfo
		// rows yet.
		TokenInfo token = new TokenInfo();
		token.setTokenNum("1000000001");
		token.setAccessCode("00");
		token.setAccessPassword("x");
		TokenDaoFactory.getDao(app()).insertToken(token);
		UserInfo user = new UserInfo();
		user.setUserName("alice");
		user.setUserId("10001");
		UserDaoFactory.getDao(app()).insert(user);
		SettingManager.getInstance(app()).setPinLoginEnabled(true);
		TotpGenActivity g = launch(TotpGenActivity.class, new Intent());
		// With no stored PIN or gesture, both items open the create screens with flag 1.
		// getIntExtra defaults to 0, so a missing flag fails the check.
		Intent pin = menu(g, R.id.ll_popmenu_pin);
		assertEquals(SafePinCodeActivity.class.getName(), className(pin));
		assertEquals(1, pin.getIntExtra("flag", 0));
		Intent create = menu(g, R.id.ll_popmenu_hpwd);
		assertEquals(CreateGesturePasswordActivity.class.getName(), className(create));
		assertEquals(1, create.getIntExtra("flag", 0));
		// Flag 1 stores the gesture but keeps PIN login; a bound token leads back to the codes.
		CreateGesturePasswordActivity c = launch(CreateGesturePasswordActivity.class, create);
		// The listener is called directly with the parsed pattern, skipping touch input. Two equal
		// calls form a drawing and its confirmation.
		c.patternListener.onPatternDetected(PatternUtils.stringToPattern("1235"));
		c.patternListener.onPatternDetected(PatternUtils.stringToPattern("1235"));
		waitStarted(TotpGenActivity.class);
		assertTrue(SettingManager.getInstance(app()).isPinLoginEnabled());
		// Once a PIN row exists and the gesture from the create screen is stored, both items open
		// the check screens instead.
		safeRow(1, "1234");
		assertEquals(SafeCheckPinActivity.class.getName(), className(menu(g, R.id.ll_popmenu_pin)));
		Intent unlock = menu(g, R.id.ll_popmenu_hpwd);
		assertEquals(UnlockGesturePasswordActivity.class.getName(), className(unlock));
		// checkpwd_mark is read as a String extra; an int stored under that key would read as null
		// here.
		assertEquals("2", unlock.getStringExtra("checkpwd_mark"));
	}
}
