package com.welsanix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.welsanix.application.WelsanixApplication;
import com.welsanix.stubs.CloudStandIn;
import com.welsanix.stubs.GatewayStandIn;

/**
 * Test helpers: starts the cloud stand-in on this machine and points the app's service hosts at it
 * through the JVM's HTTP proxy setting; drives the main looper while background work finishes.
 */
public class StandIns {
	public final CloudStandIn cloud;
	public final int cloudPort;
	public final GatewayStandIn gateway;
	public final GatewayStandIn sslGateway;
	/**
	 * One thread keeps the AsyncTasks serial; DiscardPolicy drops tasks submitted after
	 * shutdownNow instead of throwing.
	 */
	private final ExecutorService tasks = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
			new ThreadPoolExecutor.DiscardPolicy());

	/** The cloud stand-in and the plain gateway; the TLS gateway too when asked for. */
	public StandIns(boolean withTlsGateway) throws Exception {
		// Host's part: each test is a new app process, so AsyncTasks get a new serial executor
		// and do not queue behind the waits of an earlier test's screens.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// The list is static, so screens from an earlier test are dropped before this one starts.
		screens.clear();
		File data = new File("stubs/accounts.xml");
		gateway = new GatewayStandIn(data, false);
		sslGateway = withTlsGateway ? new GatewayStandIn(data, true) : null;
		// The gateways start first because the cloud needs their ports. Without a TLS gateway, a
		// port that was free a moment ago goes in its place.
		cloud = new CloudStandIn(data, "127.0.0.1", gateway.start(0), withTlsGateway ? sslGateway.start(0) : freePort());
		cloudPort = cloud.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(cloudPort));
	}

	public StandIns() throws Exception {
		this(false);
	}

	/** Ends the test's process: its background tasks and broker clients, then the stand-ins. */
	public void stop() throws Exception {
		// Newest first, as a back stack closes.
		for (int i = screens.size() - 1; i >= 0; i--) {
			try {
				screens.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already closed by the app
			}
		}
		screens.clear();
		// Brokers and tasks stop before the servers, so their last requests still find them.
		WelsanixApplication.getInstance().stopBrokers();
		tasks.shutdownNow();
		tasks.awaitTermination(5, TimeUnit.SECONDS);
		// Runs callbacks that the closing work posted, before the servers stop.
		shadowOf(Looper.getMainLooper()).idle();
		cloud.stop();
		gateway.stop();
		if (sslGateway != null)
			sslGateway.stop();
	}

	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Runs the main looper until the condition holds (at most 20 s). */
	public static void waitFor(BooleanSupplier condition) {
		waitFor(condition, 20);
	}

	public static void waitFor(BooleanSupplier condition, int seconds) {
		// 1000L keeps the product a long.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// The looper runs before each check so that posted results can make the condition
			// true.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Types the credentials into the login screen and taps Login. */
	public static void typeAndLogin(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.Username)).setText(user);
		((EditText) login.findViewById(R.id.Password)).setText(password);
		login.findViewById(R.id.LoginButton).performClick();
	}

	/** Waits for the activity that the given one starts, and brings it up as the host would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		return nextController(from, type, 20).get();
	}

	public static <T extends Activity> T next(Activity from, Class<T> type, int seconds) throws Exception {
		return nextController(from, type, seconds).get();
	}

	public static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) throws Exception {
		return nextController(from, type, 20);
	}

	static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type, int seconds) throws Exception {
		final Intent[] started = new Intent[1];
		// The array lets the lambda store the intent. getNextStartedActivity takes it off the
		// queue, so each start is seen once.
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, seconds);
		assertTrue(started[0].getComponent().getClassName(), started[0].getComponent().getClassName().equals(type.getName()));
		// Built from the started intent so its extras reach the screen. Registering it lets stop()
		// close it.
		return started(Robolectric.buildActivity(type, started[0]).setup());
	}

	/** The screens brought up in this test, which its end closes as the process's end would. */
	static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	static <T extends Activity> ActivityController<T> started(ActivityController<T> screen) {
		screens.add(screen);
		return screen;
	}
}
