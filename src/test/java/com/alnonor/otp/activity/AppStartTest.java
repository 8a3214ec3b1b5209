/*
 * Robolectric tests that launch a screen through TestSupport.launch and then read which screen the
 * app asked for next: waitStarted for timed hand-offs, nextStarted for immediate ones. State is
 * arranged first through SettingManager, the DAOs or the ConnectivityManager shadow. Setting
 * securityMode to 1 skips the root warning; the root test leaves it unset so the warning shows.
 */
package com.alnonor.otp.activity;

import static com.alnonor.otp.TestSupport.app;
import static com.alnonor.otp.TestSupport.launch;
import static com.alnonor.otp.TestSupport.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;

import com.alnonor.otp.TestSupport;
import com.alnonor.otp.activity.main.InitActivity;
import com.alnonor.otp.activity.main.LoginActivity;
import com.alnonor.otp.activity.main.LoginByPinActivity;
import com.alnonor.otp.activity.main.MainActivity;
import com.alnonor.otp.activity.main.UnlockGesturePasswordActivity;
import com.zenlevex.otp.dao.device.DeviceInfoDaoImpl;
import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.dao.token.TokenDaoFactory;
import com.zenlevex.otp.model.SafeInfo;
import com.zenlevex.otp.model.TokenInfo;
import com.zenlevex.otp.setting.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The app's start, MainActivity then InitActivity. Prints each screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Only prints the reached screen's class name; it asserts nothing.
	 */
	private static void screen(Object activity) {
		System.out.println("screen: " + activity.getClass().getSimpleName());
	}

	@Test
	public void freshInstallStartsAtLogin() {
		// The root warning's box ticked earlier: the start goes straight on.
		SettingManager.getInstance(app()).setSecurityMode(1);
		MainActivity main = launch(MainActivity.class, new Intent());
		screen(main);
		// MainActivity finishes after handing off, so the first-run work is checked by its
		// effects: a 32-character device tokenSn and the isfirst flag turned false.
		assertTrue(main.isFinishing());
		assertTrue(DeviceInfoDaoImpl.getInstance(app()).query("1=1").getTokenSn().length() == 32);
		assertFalse(app().getSharedPreferences("isfirst", 0).getBoolean("first", true));

		// Robolectric records started activities without running them, so the requested
		// InitActivity intent is launched by hand.
		InitActivity init = launch(InitActivity.class, waitStarted(InitActivity.class));
		screen(init);
		// The 3 s countdown routes by itself.
		Intent login = waitStarted(LoginActivity.class);
		screen(launch(LoginActivity.class, login));
	}

	@Test
	public void startWithATokenOnADeviceWithoutMobileRadio() {
		SettingManager.getInstance(app()).setSecurityMode(1);
		TokenInfo token = new TokenInfo();
		token.setTokenNum("1000000001");
		TokenDaoFactory.getDao(app()).insertToken(token);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No mobile network info and a disconnected Wi-Fi give a device without a mobile radio,
		// and the start must still reach InitActivity.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		launch(MainActivity.class, new Intent());
		waitStarted(InitActivity.class);
	}

	@Test
	public void rootWarningStaysUntilContinueAndStoresItsBox() {
		// Without securityMode set, the root warning shows and holds up the start.
		MainActivity main = launch(MainActivity.class, new Intent());
		// Tests run as root here, so su answers and the warning shows.
		assertTrue(main.isRooted());
		assertFalse(main.isFinishing());
		assertNull(TestSupport.nextStarted());
		((CheckBox) main.findViewById(R.id.root_cb)).setChecked(true);
		// Ticking the box stores securityMode 1 at once, before continue is pressed.
		assertEquals(1, SettingManager.getInstance(app()).getSecurityMode());
		main.continu(null);
		waitStarted(InitActivity.class);
	}

	/**
	 * The routing under test reads how many safe rows exist and their safeType.
	 */
	private static void safeRow(int type) {
		SafeInfo info = new SafeInfo();
		info.setSafeType(type);
		info.setSafeValue("x");
		SafeInfoDaoFactory.getDao(app()).insert(info);
	}

	private static Intent routeFromInit() {
		InitActivity init = launch(InitActivity.class, new Intent());
		// slideClick routes straight away, so the choice is read with nextStarted rather than
		// waited for.
		init.slideClick(null);
		return TestSupport.nextStarted();
	}

	@Test
	public void initRoutesByStoredPasswords() {
		safeRow(1);
		assertEquals(LoginByPinActivity.class.getName(), routeFromInit().getComponent().getClassName());
		SafeInfoDaoFactory.getDao(app()).delete("1=1");
		safeRow(2);
		Intent gesture = routeFromInit();
		assertEquals(UnlockGesturePasswordActivity.class.getName(), gesture.getComponent().getClassName());
		// The gesture route from here carries checkpwd_mark "1", where StateMonitor's lock path
		// sends "5".
		assertEquals("1", gesture.getStringExtra("checkpwd_mark"));
		// With both rows present, the pinLogin switch decides, and both of its positions are
		// checked.
		safeRow(1);
		SettingManager.getInstance(app()).setPinLoginEnabled(true);
		assertEquals(LoginByPinActivity.class.getName(), routeFromInit().getComponent().getClassName());
		SettingManager.getInstance(app()).setPinLoginEnabled(false);
		assertEquals(UnlockGesturePasswordActivity.class.getName(), routeFromInit().getComponent().getClassName());
	}
}
