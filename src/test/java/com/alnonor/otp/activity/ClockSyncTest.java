/*
 * Tests that MainActivity's clock sync stores the server clock's offset in the Setting row, and
 * that TotpGenActivity then makes codes for device time plus that offset. The stub's clock is
 * shifted before the app starts. startAndSync launches MainActivity and waits until no sync thread
 * is left, and storedOffset reads the stored offset back. With the stub stopped, an offset stored
 * earlier must be left as it was.
 */
package com.alnonor.otp.activity;

import static com.alnonor.otp.TestSupport.app;
import static com.alnonor.otp.TestSupport.bindToken;
import static com.alnonor.otp.TestSupport.launch;
import static com.alnonor.otp.TestSupport.shownOtp;
import static com.alnonor.otp.TestSupport.storeUser;
import static com.alnonor.otp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alnonor.otp.TestSupport;
import com.alnonor.otp.activity.main.MainActivity;
import com.alnonor.otp.activity.token.TotpGenActivity;
import com.zenlevex.otp.dao.setting.SettingDaoFactory;
import com.zenlevex.otp.entity.Setting;
import com.zenlevex.otp.setting.SettingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.OtpStubServer;

/** MainActivity's clock sync stores the offset and the codes follow it. */
@RunWith(RobolectricTestRunner.class)
public class ClockSyncTest {

	private OtpStubServer stub;
	/**
	 * Set only by the clock-ahead test; tearDown destroys it to end its countdown thread.
	 */
	private ActivityController<TotpGenActivity> totp;

	@Before
	public void setUp() throws Exception {
		stub = TestSupport.startStub();
		SettingManager.getInstance(app()).setSecurityMode(1); // no root warning
	}

	@After
	public void tearDown() {
		if (totp != null) {
			totp.pause().stop().destroy(); // stops its countdown thread
		}
		stub.stop();
	}

	/** Starts the app; with a network up MainActivity starts MainTimeSyncThread. Waits until it ends. */
	private static void startAndSync() {
		// Without a connected network no sync thread would start, so the wait below would end at
		// once without any sync having run.
		assertTrue(MainActivity.isNetworkConnected(app()));
		launch(MainActivity.class, new Intent());
		// Scans every live thread; the wait ends when none has the simple class name
		// MainTimeSyncThread.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getSimpleName().equals("MainTimeSyncThread")));
	}

	private static long storedOffset() {
		// Reads the single Setting row; the call fails with a null pointer if neither the sync nor
		// the test has written one.
		return SettingDaoFactory.getDao(app()).query("1=1").getTimeOffset();
	}

	@Test
	public void clockAheadSetsTheOffsetAndTheCodeFollowsIt() {
		stub.setClockOffsetSeconds(90);
		startAndSync();
		long off = storedOffset();
		// The HTTP Date header carries whole seconds: a clock 90 s ahead reads as 89 to 90 s.
		assertTrue("offset " + off, Math.abs(off - 90) <= 1);

		storeUser("alice", "10001");
		Intent next = bindToken();
		long t0 = System.currentTimeMillis() / 1000;
		totp = Robolectric.buildActivity(TotpGenActivity.class, next).setup();
		String shown = shownOtp(totp.get());
		long t1 = System.currentTimeMillis() / 1000;
		String serial = "1000000001";
		// The same two-second bracket as in the bind test, with the offset added: for t0 = 1000
		// and off = 90, the code is compared with the stub's code for second 1090.
		assertTrue(shown, shown.equals(stub.totp(serial, t0 + off)) || shown.equals(stub.totp(serial, t1 + off)));
	}

	@Test
	public void bothServersDownLeaveTheStoredOffset() {
		Setting s = new Setting();
		s.setTimeOffset(37);
		// An offset of 37 stored before the app starts, which a failed sync must not overwrite.
		SettingDaoFactory.getDao(app()).insert(s);
		// Stopping the stub closes every server it runs, the clock one included.
		stub.stop();
		startAndSync();
		assertEquals(37, storedOffset());
	}
}
