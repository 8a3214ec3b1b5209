package com.alnonor.otp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import com.alnonor.otp.activity.util.ActivityHelper;
import com.zenlevex.otp.dao.device.DeviceInfoDaoImpl;
import com.zenlevex.otp.model.DeviceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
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

	/** Writes the device row, as MainActivity does on first run. */
	public static String seedDevice() {
		DeviceInfo device = new DeviceInfo();
		device.setTokenSn(ActivityHelper.createTokenSn());
		DeviceInfoDaoImpl.getInstance(app()).insert(device);
		return device.getTokenSn();
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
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
