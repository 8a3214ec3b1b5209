/*
 * Tests how PushService handles a login pushed from the stub, and how PushLoginActivity approves
 * or refuses it. bindAlice stores alice as logged in, binds her token through BindActivity and
 * keeps the intent that started the service. Each test starts the service from that intent. push
 * waits until the service's connect thread is idle in a socket read, then has the stub push a
 * login on a background thread whose reply lands in answer. The framing test replaces the stub
 * with a local ServerSocket and writes hand-built packets split and joined. tearDown destroys the
 * service and joins its static connect thread before stopping the stub.
 */
package com.alnonor.otp.activity;

import static com.alnonor.otp.TestSupport.app;
import static com.alnonor.otp.TestSupport.launch;
import static com.alnonor.otp.TestSupport.waitFor;
import static com.alnonor.otp.TestSupport.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.alnonor.otp.TestSupport;
import com.alnonor.otp.activity.add.BindActivity;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.LockScreenCheckPinActivity;
import com.alnonor.otp.activity.main.MainActivity;
import com.alnonor.otp.activity.push.PushLoginActivity;
import com.alnonor.otp.activity.token.TotpGenActivity;
import com.zenlevex.otp.dao.token.TokenDaoFactory;
import com.zenlevex.otp.dao.user.UserDaoFactory;
import com.zenlevex.otp.model.UserInfo;
import com.zenlevex.otp.push.PacketEncoder;
import com.zenlevex.otp.push.PushService;
import com.zenlevex.otp.push.codec.MessageCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubs.OtpStubServer;

/** PushService takes a pushed web login; PushLoginActivity approves or refuses it. */
@RunWith(RobolectricTestRunner.class)
public class PushLoginTest {

	private static final String SERIAL = "1000000001";
	private OtpStubServer stub;
	/**
	 * The intent BindActivity used to start PushService, carrying the bound serial as newtoken;
	 * startService reuses it.
	 */
	private Intent serviceIntent;
	private ServiceController<PushService> service;
	/**
	 * Written by the push thread and read on the test thread by waitFor, hence atomic; null means
	 * no reply yet.
	 */
	private final AtomicReference<String> answer = new AtomicReference<>();

	@Before
	public void bindAlice() throws Exception {
		stub = TestSupport.startStub();
		TestSupport.seedDevice();
		// What LoginHandler stores after alice's login.
		UserInfo user = new UserInfo();
		user.setUserName("alice");
		user.setUserId("10001");
		UserDaoFactory.getDao(app()).insert(user);
		app().getSharedPreferences("pushInfo", 0).edit().putString("puship", "token.otp-service.example")
				.putInt("pushport", OtpStubServer.PUSH_PORT).commit();
		launch(BindActivity.class, new Intent()).bind(null);
		waitStarted(TotpGenActivity.class);
		// BindActivity.pushActivate starts the service with the new token.
		waitFor(() -> (serviceIntent = shadowOf(app()).getNextStartedService()) != null);
		assertEquals(SERIAL, serviceIntent.getStringExtra("newtoken"));
		// Puts the code screen on top of the task list, where a real bind leaves it.
		topScreen(TotpGenActivity.class);
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.destroy();
			// The connect thread is static and outlives the service object; joining it for up to 5
			// s keeps it from running into the next test.
			connectThread().join(5000);
		}
		stub.stop();
	}

	private static void topScreen(Class<?> cls) {
		// Sets the one running task the shadow ActivityManager reports, with cls as its top
		// activity.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), cls);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	private void startService() {
		service = Robolectric.buildService(PushService.class, serviceIntent).create().startCommand(0, 1);
	}

	private static Thread connectThread() throws Exception {
		// Reads the private static field by reflection; get(null) works because the field is
		// static.
		Field f = PushService.class.getDeclaredField("connectThread");
		f.setAccessible(true);
		return (Thread) f.get(null);
	}

	/** The service waits in its socket read with nothing unread. */
	private static boolean idle() {
		// Idle means nothing is buffered on the socket and the connect thread's stack is inside a
		// socket read. Any exception, such as no socket yet, counts as not idle.
		try {
			return PushService.getSocket().getInputStream().available() == 0 && Arrays.stream(connectThread()
					.getStackTrace()).anyMatch(e -> e.getClassName().endsWith("SocketInputStream"));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Pushes a login for SERIAL once the service has read its register/activate replies; the
	 * stub's verdict lands in answer.
	 */
	private void push() {
		int[] quiet = {0};
		// Needs five idle checks in a row; a busy check resets the count to 0, so idle, idle, busy
		// starts over.
		waitFor(() -> (quiet[0] = idle() ? quiet[0] + 1 : 0) >= 5);
		answer.set(null);
		Thread t = new Thread(() -> {
			String r = stub.pushLogin(SERIAL, "web");
			// While the stub answers "no phone", the push is retried every 50 ms, up to 300 times
			// (about 15 s). After that, answer gets the last reply whatever it is.
			for (int i = 0; i < 300 && r.equals("no phone"); i++) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt ends the thread and leaves answer null.
					return;
				}
				r = stub.pushLogin(SERIAL, "web");
			}
			answer.set(r);
		});
		// Daemon, so a push still waiting cannot keep the JVM running.
		t.setDaemon(true);
		t.start();
	}

	private PushLoginActivity pushedScreen() {
		push();
		// waitStarted returns the intent the service started, and the screen is built from it.
		PushLoginActivity a = launch(PushLoginActivity.class, waitStarted(PushLoginActivity.class));
		assertEquals("web", ((TextView) a.findViewById(R.id.textSystem)).getText().toString());
		return a;
	}

	@Test
	public void approveSendsValidOtpAndRefuseSendsNo() {
		startService();
		PushLoginActivity a = pushedScreen();
		a.findViewById(R.id.pushok).performClick();
		waitFor(() -> answer.get() != null);
		assertEquals("y valid", answer.get());
		assertTrue(a.isFinishing());

		// The second push goes over the same service and socket as the first.
		a = pushedScreen();
		a.findViewById(R.id.pushno).performClick();
		waitFor(() -> answer.get() != null);
		assertEquals("n", answer.get());
		assertTrue(a.isFinishing());
	}

	@Test
	public void pushWithNoRunningTaskListedStillOpensTheLoginScreen() {
		// An empty task list leaves nothing on top, yet the login screen must still open.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		startService();
		pushedScreen();
	}

	@Test
	public void packetsSplitOrJoinedOnTheWireAreAllRead() throws Exception {
		// Port 0 takes a free loopback port; it is stored as the push address, so the service
		// connects here and not to the stub.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			app().getSharedPreferences("pushInfo", 0).edit().putString("puship", server.getInetAddress()
					.getHostAddress()).putInt("pushport", server.getLocalPort()).commit();
			startService();
			try (Socket phone = server.accept()) {
				Map<String, String> login = new HashMap<>();
				login.put("procode", "login");
				login.put("runid", "r1");
				login.put("token", SERIAL);
				login.put("systemdesc", "web");
				byte[] first = packet(Collections.singletonMap("procode", "repkeepalive"));
				byte[] second = packet(login);
				// For a 40-byte second packet, half is 20: the first write carries the whole first
				// packet plus 20 bytes, and the last 20 follow 200 ms later.
				int half = second.length / 2;
				// The first packet and half the second in one write, the rest later.
				byte[] start = Arrays.copyOf(first, first.length + half);
				System.arraycopy(second, 0, start, first.length, half);
				OutputStream out = phone.getOutputStream();
				out.write(start);
				out.flush();
				Thread.sleep(200);
				out.write(second, half, second.length - half);
				out.flush();
				waitStarted(PushLoginActivity.class);
				// The login's runid is stored only once the whole second packet has been read.
				assertEquals("r1", app().getSharedPreferences("runID", 0).getString("runid", null));
			}
		}
	}

	private static byte[] packet(Map<String, String> message) {
		String body = MessageCodec.encode(message);
		// Sized as the body's char count plus 6, for encodePacket to fill.
		byte[] packet = new byte[body.length() + 6];
		PacketEncoder.encodePacket(body, packet);
		return packet;
	}

	@Test
	public void pushForTokenMissingOnPhoneIsRefusedWithError12() {
		// With the local token row deleted, the service holds no token for the pushed serial.
		TokenDaoFactory.getDao(app()).deleteToken(SERIAL);
		startService();
		push();
		waitFor(() -> answer.get() != null);
		assertEquals("error 12", answer.get());
		assertNull(TestSupport.nextStarted());
	}

	@Test
	public void lockedAppGetsNotificationOrLockScreenFlag() {
		// Set straight on App, as leaving the app would set it.
		App.getInstance().locked = true;
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences flags = app().getSharedPreferences("push", 0);
		startService();
		push();
		// The service writes from = 100 to the push prefs; once it has, the notification is
		// expected to be posted.
		waitFor(() -> flags.getInt("from", 0) == 100);
		assertEquals(1, shadowOf(nm).size());
		// Notification 999's content intent must open MainActivity.
		Intent open = shadowOf(shadowOf(nm).getNotification(999).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(0, flags.getInt("isLogin", 0));

		// On the lock screen the request waits for the unlock: a flag, no notification.
		nm.cancelAll();
		// Cleared so the second wait cannot be met by values left by the first push.
		flags.edit().clear().commit();
		topScreen(LockScreenCheckPinActivity.class);
		push();
		waitFor(() -> flags.getInt("isLogin", 0) == 100);
		assertEquals(100, flags.getInt("from", 0));
		assertEquals(0, shadowOf(nm).size());
		assertNull(TestSupport.nextStarted());
	}
}
