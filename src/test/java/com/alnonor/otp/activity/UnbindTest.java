/*
 * Tests UnbindActivity's SMS-code unbind. setUp goes through the real login and bind screens
 * against the stub, so the user row, token row and push prefs are the ones the app itself wrote.
 * It then opens UnbindActivity with alice's password filled in. The success test sends a code,
 * enters the stub's last one, and checks that the stub frees the token and the local login is
 * cleared. The failure test checks that an empty or wrong code changes nothing.
 */
package com.alnonor.otp.activity;

import static com.alnonor.otp.TestSupport.app;
import static com.alnonor.otp.TestSupport.launch;
import static com.alnonor.otp.TestSupport.waitFor;
import static com.alnonor.otp.TestSupport.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.alnonor.otp.TestSupport;
import com.alnonor.otp.activity.add.BindActivity;
import com.alnonor.otp.activity.main.LoginActivity;
import com.alnonor.otp.activity.main.SafePwdActivity;
import com.alnonor.otp.activity.token.TotpGenActivity;
import com.alnonor.otp.activity.token.UnbindActivity;
import com.alnonor.otp.activity.token.UnbindPageActivity;
import com.zenlevex.otp.dao.token.TokenDaoFactory;
import com.zenlevex.otp.dao.user.UserDaoFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.OtpStubServer;

/** Unbind the token with an SMS code. */
@RunWith(RobolectricTestRunner.class)
public class UnbindTest {

	private static final String SERIAL = "1000000001";

	private OtpStubServer stub;
	private UnbindActivity unbind;

	/**
	 * Static, taking the activity as an argument, so it serves both the login and the unbind
	 * screen.
	 */
	private static void fill(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String str(int id) {
		return app().getString(id);
	}

	/** Logs in as alice and binds her token through the app's screens, then opens UnbindActivity. */
	@Before
	public void setUp() throws Exception {
		TestSupport.seedDevice();
		stub = TestSupport.startStub();
		LoginActivity login = launch(LoginActivity.class, new Intent());
		fill(login, R.id.userName, "alice");
		fill(login, R.id.password, "alice123");
		login.sendCode(null);
		waitFor(() -> stub.lastSmsCode("alice") != null);
		// The code the stub recorded as sent to alice.
		fill(login, R.id.code, stub.lastSmsCode("alice"));
		login.login(null);
		waitStarted(SafePwdActivity.class);
		launch(BindActivity.class, new Intent()).bind(null);
		waitStarted(TotpGenActivity.class);
		assertTrue(stub.isBound(SERIAL));
		unbind = launch(UnbindActivity.class, new Intent());
		// The unbind screen fills the user name from the stored user.
		assertEquals("alice", ((EditText) unbind.findViewById(R.id.userName)).getText().toString());
		fill(unbind, R.id.password, "alice123");
	}

	@After
	public void tearDown() {
		stub.stop();
		TestSupport.closeScreens();
	}

	@Test
	public void codeThenUnbindReachesUnbindPageAndFreesToken() {
		unbind.sendCode(null);
		Button send = (Button) unbind.findViewById(R.id.send);
		// The countdown runs on the send button once the code is sent.
		waitFor(() -> send.getText().toString().endsWith(str(R.string.sms_code_time)));
		// The dialog on a sent code shows the server's gxerror text.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The message is the server's text as sent, not a string resource.
		assertEquals("SMS code sent to alice",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		fill(unbind, R.id.code, stub.lastSmsCode("alice"));
		unbind.unbind(null);
		waitStarted(UnbindPageActivity.class);
		// The success toast is awaited after the page starts, because it may come later.
		waitFor(() -> str(R.string.mobile_token_unbund_success).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(TokenDaoFactory.getDao(app()).query("1=1"));
		assertNull(UserDaoFactory.getDao(app()).query("1=1"));
		assertFalse(stub.isBound(SERIAL));
		// The default is false, so this passes only if firstInit was written back to true.
		assertTrue(app().getSharedPreferences("isfirst", 0).getBoolean("firstInit", false));
		// The default is -1, so this passes only if the push port was written as 0, not removed.
		assertEquals(0, app().getSharedPreferences("pushInfo", 0).getInt("pushport", -1));
	}

	@Test
	public void emptyOrWrongCodeKeepsToken() {
		// Unbind with the code box still empty.
		unbind.unbind(null);
		waitFor(() -> str(R.string.code_not_null).equals(ShadowToast.getTextOfLatestToast()));

		String last = stub.lastSmsCode("alice");
		// The same pick as in the login test: a code sure to differ from the last one sent.
		fill(unbind, R.id.code, last.equals("000000") ? "111111" : "000000");
		unbind.unbind(null);
		waitFor(() -> "Wrong SMS code".equals(ShadowToast.getTextOfLatestToast()));
		// The token row is still stored under its serial.
		assertNotNull(TokenDaoFactory.getDao(app()).query("token='" + SERIAL + "'"));
		assertNotNull(UserDaoFactory.getDao(app()).query("1=1"));
		assertTrue(stub.isBound(SERIAL));
		assertNull(TestSupport.nextStarted());
	}
}
