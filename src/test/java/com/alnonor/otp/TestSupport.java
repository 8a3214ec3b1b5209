package com.alnonor.otp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.add.BindActivity;
import com.alnonor.otp.activity.token.TotpGenActivity;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.zenlevex.otp.dao.device.DeviceInfoDaoImpl;
import com.zenlevex.otp.dao.user.UserDaoFactory;
import com.zenlevex.otp.model.DeviceInfo;
import com.zenlevex.otp.model.UserInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.OtpStubServer;

/** Shared steps of the screen tests: the stub server, the main looper and started screens. */
public final class TestSupport {

	private TestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static OtpStubServer startStub() throws Exception {
		OtpStubServer stub = new OtpStubServer(Paths.get("stubs/users.txt"), OtpStubServer.AUTH_PORT,
				OtpStubServer.PUSH_PORT, OtpStubServer.CLOCK_PORT);
		stub.start();
		return stub;
	}

	/** Runs the main looper until cond holds, for at most 15 s. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("condition not reached");
	}

	/** Threads made after this call have higher ids. */
	public static long threadMark() {
		return new Thread().getId();
	}

	/**
	 * Waits until no thread made since mark runs code of the named class, letting the clock run on
	 * so that loopers quit that a worker keeps only for a toast.
	 */
	public static void waitThreadsEnd(long mark, String className) {
		waitFor(() -> {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			return Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey().getId() > mark
					&& Arrays.stream(t.getValue()).anyMatch(e -> e.getClassName().equals(className)));
		});
	}

	/**
	 * Relays each connection on port to target on this machine, sending the reply back in two
	 * segments 200 ms apart, as a slow network may. Closing the socket ends it.
	 */
	public static ServerSocket splitReplies(int port, int target) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread relay = new Thread(() -> {
			byte[] buf = new byte[4096];
			while (!server.isClosed()) {
				try (Socket phone = server.accept(); Socket far = new Socket(server.getInetAddress(), target)) {
					far.getOutputStream().write(buf, 0, phone.getInputStream().read(buf));
					int n = far.getInputStream().read(buf);
					OutputStream out = phone.getOutputStream();
					out.write(buf, 0, 3);
					out.flush();
					Thread.sleep(200);
					out.write(buf, 3, n - 3);
				} catch (Exception e) {
					// closed
				}
			}
		});
		relay.setDaemon(true);
		relay.start();
		return server;
	}

	/** Writes the device row, as MainActivity does on first run. */
	public static String seedDevice() {
		DeviceInfo device = new DeviceInfo();
		device.setTokenSn(ActivityHelper.createTokenSn());
		DeviceInfoDaoImpl.getInstance(app()).insert(device);
		return device.getTokenSn();
	}

	/** Stores the user row as a good login does. */
	public static void storeUser(String name, String id) {
		UserInfo user = new UserInfo();
		user.setUserName(name);
		user.setUserId(id);
		UserDaoFactory.getDao(app()).insert(user);
	}

	/** Binds the stored user's token through BindActivity.bind and returns the TotpGenActivity intent. */
	public static Intent bindToken() {
		launch(BindActivity.class, new Intent()).bind(null);
		return waitStarted(TotpGenActivity.class);
	}

	/** The six digits TotpGenActivity shows. */
	public static String shownOtp(Activity a) {
		StringBuilder b = new StringBuilder();
		for (int id : new int[] {R.id.otp1, R.id.otp2, R.id.otp3, R.id.otp4, R.id.otp5, R.id.otp6}) {
			b.append(((TextView) a.findViewById(id)).getText());
		}
		return b.toString();
	}

	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/**
	 * Destroys the launched screens, so the 60 s SMS countdown threads that outlive a test only
	 * touch detached views.
	 */
	public static void closeScreens() {
		for (ActivityController<?> controller : screens) {
			if (controller.get().getApplication() == app()) {
				controller.pause().stop().destroy();
			}
		}
		screens.clear();
	}

	/** The next screen the app started, or null. */
	public static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Waits until the app starts a screen of class cls and returns its intent. */
	public static Intent waitStarted(Class<?> cls) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i;
			while ((i = nextStarted()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}
}
