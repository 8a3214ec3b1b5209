/*
 * Tests LoginActivity's SMS-code login against the stub server. setUp seeds the device, starts the
 * stub and launches the screen; tearDown stops the stub and closes the screens. The success test
 * reads the code the stub sent, logs in, and checks the stored user, the push address and the
 * first-run flag. The error test goes through an empty password, a wrong password, a wrong SMS
 * code and a stopped server, and checks the message each one produces.
 */
package com.alnonor.otp.activity;

import static com.alnonor.otp.TestSupport.app;
import static com.alnonor.otp.TestSupport.launch;
import static com.alnonor.otp.TestSupport.waitFor;
import static com.alnonor.otp.TestSupport.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import com.alnonor.otp.TestSupport;
import com.alnonor.otp.activity.main.LoginActivity;
import com.alnonor.otp.activity.main.SafePwdActivity;
import com.zenlevex.otp.dao.user.UserDaoFactory;
import com.zenlevex.otp.model.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.OtpStubServer;

/** Log in with an SMS code against the stub auth server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private OtpStubServer stub;
	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		TestSupport.seedDevice();
		stub = TestSupport.startStub();
		login = launch(LoginActivity.class, new Intent());
	}

	@After
	public void tearDown() {
		stub.stop();
		TestSupport.closeScreens();
	}

	/**
	 * Writes straight into the screen's EditText by id, as typing would.
	 */
	private void fill(int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	private static String str(int id) {
		return app().getString(id);
	}

	/** Logs in with the given values and waits for the toast with text expected. */
	private void loginExpectToast(String user, String password, String code, int expected) {
		// Reset first, so an older toast with the same text cannot end the wait.
		ShadowToast.reset();
		fill(R.id.userName, user);
		fill(R.id.password, password);
		fill(R.id.code, code);
		// Called as the login button's handler, with no view.
		login.login(null);
		waitFor(() -> str(expected).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void codeThenLoginReachesSafePwdAndStoresUser() {
		fill(R.id.userName, "alice");
		fill(R.id.password, "alice123");
		login.sendCode(null);
		Button send = (Button) login.findViewById(R.id.send);
		// The countdown runs on the send button once the code is sent.
		waitFor(() -> send.getText().toString().endsWith(str(R.string.sms_code_time)));
		assertEquals(str(R.string.sms_code_sent), ShadowToast.getTextOfLatestToast());
		// The send button stays unclickable while its countdown runs.
		assertFalse(send.isClickable());
		// The stub keeps the last code it sent to each user, so the test reads it instead of
		// receiving an SMS.
		String code = stub.lastSmsCode("alice");

		fill(R.id.code, code);
		login.login(null);
		waitStarted(SafePwdActivity.class);
		assertTrue(login.isFinishing());
		UserInfo user = UserDaoFactory.getDao(app()).query("1=1");
		assertEquals("alice", user.getUserName());
		assertEquals("10001", user.getUserId());
		SharedPreferences push = app().getSharedPreferences("pushInfo", 0);
		// The stored push host and port are the ones the stub hands out on login.
		assertEquals("token.otp-service.example", push.getString("puship", null));
		assertEquals(OtpStubServer.PUSH_PORT, push.getInt("pushport", 0));
		// The default is true, so the check passes only if login wrote firstInit as false.
		assertFalse(app().getSharedPreferences("isfirst", 0).getBoolean("firstInit", true));
	}

	@Test
	public void loginErrorsShowTheirMessages() {
		loginExpectToast("alice", "", "123456", R.string.password_not_null);
		loginExpectToast("alice", "wrong", "123456", R.string.userid_or_password_error);

		// A wrong SMS code: error 126, whose gxerror text shows in a dialog.
		fill(R.id.password, "alice123");
		login.sendCode(null);
		waitFor(() -> stub.lastSmsCode("alice") != null);
		// Picks a code that cannot match the one sent: "000000", unless that is the real code, in
		// which case "111111".
		fill(R.id.code, stub.lastSmsCode("alice").equals("000000") ? "111111" : "000000");
		login.login(null);
		// A progress dialog shows while the request runs; the wait ends when another alert has
		// replaced it.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Wrong SMS code", shadowOf(dialog).getMessage().toString());

		// With the stub stopped the login cannot connect. Nothing is stored and no screen is
		// started.
		stub.stop();
		loginExpectToast("alice", "alice123", "123456", R.string.push_server_conn_err);
		assertNull(UserDaoFactory.getDao(app()).query("1=1"));
		assertNull(TestSupport.nextStarted());
	}
}
