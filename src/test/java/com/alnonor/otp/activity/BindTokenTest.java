/*
 * Robolectric tests of binding a token through BindActivity against a local OtpStubServer, then
 * opening TotpGenActivity from the intent the bind starts. The stub is both the server the app
 * talks to and the reference for results: tests compare the shown code with stub.totp for the same
 * serial and second, and check stub.isBound after binding or after the stub unbinds. setUp starts
 * the stub and seeds the device. showCodes keeps the code screen's controller in a field so
 * tearDown can take it through pause, stop and destroy before it stops the stub.
 */
package com.alnonor.otp.activity;

import static com.alnonor.otp.TestSupport.app;
import static com.alnonor.otp.TestSupport.bindToken;
import static com.alnonor.otp.TestSupport.launch;
import static com.alnonor.otp.TestSupport.shownOtp;
import static com.alnonor.otp.TestSupport.storeUser;
import static com.alnonor.otp.TestSupport.waitFor;
import static com.alnonor.otp.TestSupport.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alnonor.otp.TestSupport;
import com.alnonor.otp.activity.add.BindActivity;
import com.alnonor.otp.activity.main.LoginActivity;
import com.alnonor.otp.activity.token.TotpGenActivity;
import com.zenlevex.otp.dao.token.TokenDaoFactory;
import com.zenlevex.otp.dao.user.UserDaoFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Paths;

import stubs.OtpStubServer;

/** Bind a token through BindActivity and show its codes in TotpGenActivity. */
@RunWith(RobolectricTestRunner.class)
public class BindTokenTest {

	/**
	 * Serial of alice's token; the tests check it on the stub and in the stored token row.
	 */
	private static final String SERIAL = "1000000001";

	private OtpStubServer stub;
	/**
	 * Set only by showCodes; stays null in tests that never open the code screen, and tearDown
	 * then skips it.
	 */
	private ActivityController<TotpGenActivity> totp;

	@Before
	public void setUp() throws Exception {
		stub = TestSupport.startStub();
		TestSupport.seedDevice();
	}

	@After
	public void tearDown() {
		if (totp != null) {
			totp.pause().stop().destroy(); // stops its countdown thread
		}
		// Stops whatever stub the field holds at the end, which is the second one in
		// bindReadsAReplySplitAcrossSegments.
		stub.stop();
	}

	private TotpGenActivity showCodes(Intent intent) {
		// setup() takes the screen through create, start and resume, so its first code and
		// countdown exist when this returns.
		totp = Robolectric.buildActivity(TotpGenActivity.class, intent).setup();
		return totp.get();
	}

	/**
	 * Polls until the latest alert dialog is showing with the given string resource as its
	 * message, then returns it. A dialog with another message, or one already dismissed, keeps the
	 * wait going.
	 */
	private static AlertDialog waitDialog(int message) {
		String text = app().getString(message);
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		// Read again after the wait, because the predicate only tested the dialog and did not keep
		// it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void bindStoresTheTokenAndShowsTheServersCode() {
		storeUser("alice", "10001");
		// Taken before the launch and passed to waitThreadsEnd, together with the bind thread's
		// class name.
		long mark = TestSupport.threadMark();
		BindActivity bind = launch(BindActivity.class, new Intent());
		// Called as the bind button's handler, with no view.
		bind.bind(null);
		Intent next = waitStarted(TotpGenActivity.class);
		// The bind thread ends after its toast and closes the bind screen.
		TestSupport.waitThreadsEnd(mark, "com.alnonor.otp.activity.add.BindThread");
		assertTrue(bind.isFinishing());
		assertTrue(stub.isBound(SERIAL));
		// The token row the bind stored must carry the serial the stub bound.
		assertEquals(SERIAL, TokenDaoFactory.getDao(app()).query("1=1").getTokenNum());

		// Whole seconds read on either side of building the screen bound the second the app used
		// for its code.
		long t0 = System.currentTimeMillis() / 1000;
		TotpGenActivity a = showCodes(next);
		String shown = shownOtp(a);
		long t1 = System.currentTimeMillis() / 1000;
		// A period may turn while the screen starts: the code is the one of t0 or of t1.
		assertTrue(shown, shown.equals(stub.totp(SERIAL, t0)) || shown.equals(stub.totp(SERIAL, t1)));
		// The user line must end in the last two letters of "alice", with "***" before them.
		assertTrue(((TextView) a.findViewById(R.id.userInfo)).getText().toString().endsWith("***ce"));
	}

	@Test
	public void bindReadsAReplySplitAcrossSegments() throws Exception {
		// The first stub is replaced by one whose auth, push and clock ports are all 100 higher,
		// which leaves the default auth port free for the relay.
		stub.stop();
		int farPort = OtpStubServer.AUTH_PORT + 100;
		stub = new OtpStubServer(Paths.get("stubs/users.txt"), farPort, OtpStubServer.PUSH_PORT + 100,
				OtpStubServer.CLOCK_PORT + 100);
		stub.start();
		// The relay listens on the auth port the app uses and forwards to the far stub;
		// try-with-resources closes it when the test ends.
		try (ServerSocket relay = TestSupport.splitReplies(OtpStubServer.AUTH_PORT, farPort)) {
			storeUser("alice", "10001");
			bindToken();
			assertTrue(stub.isBound(SERIAL));
		}
	}

	@Test
	public void countdownGoesOnAfterAKeyThatLeavesTheScreenOpen() throws Exception {
		storeUser("alice", "10001");
		TotpGenActivity a = showCodes(bindToken());
		TextView left = (TextView) a.findViewById(R.id.otptime);
		// Volume up is a key the screen takes without finishing.
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// A tick posted before the key may still come; then the shown count must go on changing.
		Thread.sleep(1500);
		// Runs the ticks queued on the main looper, so the count read next already includes them.
		shadowOf(Looper.getMainLooper()).idle();
		String shown = left.getText().toString();
		// Passes only once the shown count differs from the one read after the idle, so a
		// countdown that stopped after the key makes the wait fail.
		waitFor(() -> !left.getText().toString().equals(shown));
	}

	@Test
	public void bindStateCheckEndsItsThreadWhenTheServerIsDown() {
		storeUser("alice", "10001");
		Intent next = bindToken();
		// The stub stops after the bind and before the code screen opens, so the screen's bind
		// state check finds no server.
		stub.stop();
		long mark = TestSupport.threadMark();
		showCodes(next);
		// The connection toast shows the check ran and failed; the thread is awaited only after
		// it.
		waitFor(() -> app().getString(R.string.push_server_conn_err).equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.waitThreadsEnd(mark, "com.alnonor.otp.activity.token.BindStateThread");
	}

	@Test
	public void userWithoutTokenGetsTheNoTokenDialog() {
		storeUser("carol", "10003");
		launch(BindActivity.class, new Intent()).bind(null);
		waitDialog(R.string.act_token_no_exist);
		// No token row and no screen started: the refusal comes before anything is stored.
		assertNull(TokenDaoFactory.getDao(app()).query("1=1"));
		assertNull(TestSupport.nextStarted());
	}

	@Test
	public void serverSideUnbindLogsOut() {
		storeUser("alice", "10001");
		// The push address is set here so that the end of the test can see the logout remove it.
		app().getSharedPreferences("pushInfo", 0).edit().putString("puship", "token.otp-service.example")
				.putInt("pushport", OtpStubServer.PUSH_PORT).commit();
		Intent next = bindToken();
		// The stub drops the binding before the code screen opens, so the screen's state check
		// finds it unbound.
		stub.unbindToken(SERIAL);
		showCodes(next);
		// BindStateThread hears the token is no longer bound; the alert's OK logs out.
		waitDialog(R.string.unbind_tip).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitStarted(LoginActivity.class);
		assertNull(TokenDaoFactory.getDao(app()).query("1=1"));
		assertNull(UserDaoFactory.getDao(app()).query("1=1"));
		SharedPreferences push = app().getSharedPreferences("pushInfo", 0);
		// A removed key reads as the default, so null and 0 here mean the push host and push port
		// were both cleared.
		assertNull(push.getString("puship", null));
		assertEquals(0, push.getInt("pushport", 0));
	}
}
