/*
 * Provides the shared setup for the Robolectric tests: it starts an AkulaServer, points AK at it,
 * and makes the device look online or offline through the shadowed ConnectivityManager. It also
 * supplies a helper that runs the main Looper until an asynchronous result arrives. Tests call
 * startServer first, because AK.init must run before any request or session call. Recorder
 * captures the AKCallback outcome, and its await method builds on that Looper helper.
 */
package com.evrovio.akula;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evrovio.akula.callback.AKCallback;
import com.evrovio.akula.server.AkulaServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the tests share: the server stand-in, the device's connectivity (set through Robolectric's
 * shadow of ConnectivityManager), and waiting on the main Looper for asynchronous answers.
 */
public class TestSupport {

	/** Starts the server stand-in on a free port and points AK at it. */
	public static AkulaServer startServer() throws Exception {
		AkulaServer server = AkulaServer.start(0);
		// AK.init takes the base URL the server reports, so requests reach whichever port it
		// bound.
		AK.init(RuntimeEnvironment.getApplication(), server.getBaseURL(), "akula-test");
		// Every test starts online, and a test that turns connectivity off must restore it itself.
		setOnline(true);
		return server;
	}

	public static void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device appear to have no connection at all, rather than
		// a disconnected one.
		shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	public static JSONObject loginBody(String principal, String secret) throws JSONException {
		return new JSONObject().put("realm", "local").put("principal", principal).put("secret", secret);
	}

	/** Runs the main Looper until the condition holds, for ten seconds at most. */
	public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Idling the main Looper runs callbacks posted back to it, which a blocked test thread
		// would otherwise never see.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// The condition is checked once more after the loop, so a result that lands just at the
		// deadline still passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Records what an AKCallback was told, and on which thread. */
	public static class Recorder implements AKCallback {
		public boolean succeeded;
		public Throwable failure;
		public boolean done;
		public Thread thread;

		public void onSuccess() {
			succeeded = true;
			thread = Thread.currentThread();
		}

		/**
		 * Only the failure is stored, so a test that reads just succeeded cannot tell a failure
		 * from no answer yet.
		 */
		public void onFailure(Throwable throwable) {
			failure = throwable;
			thread = Thread.currentThread();
		}

		/**
		 * onDone records no thread, so thread reflects whichever of onSuccess or onFailure ran
		 * last.
		 */
		public void onDone() {
			done = true;
		}

		/** Waits for onDone. */
		public Recorder await() throws InterruptedException {
			TestSupport.await(() -> done);
			return this;
		}
	}
}
