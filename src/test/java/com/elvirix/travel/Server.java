package com.elvirix.travel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.elvirix.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

/** Test helper: the stub backend for the app's jobs, and waiting for its answers on the main looper. */
public final class Server {

	private Server() {
	}

	/**
	 * The running stub server, with its seed state restored, and the app as a fresh process finds it: no image
	 * fetches or images left by other tests, and the device's language among its settings.
	 */
	public static StubServer up() {
		// reset() restores the seed state, even on a server left running by another test.
		StubServer server = StubServer.start();
		server.reset();
		// Keeps fetches left over from earlier tests from answering into this one.
		AjaxCallback.cancel();
		// Without this, a test that checks the image cache would find images fetched by others.
		BitmapAjaxCallback.clearCache();
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "system_locales", "zh-CN");
		return server;
	}

	/** Puts the device on Wi-Fi. */
	public static void wifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Signs the seed user traveler@example.com (小明) in, as the app keeps it: one preferences file per key. */
	public static void signIn() {
		// Each value goes into a preferences file named after its key, which is the layout the app
		// reads.
		for (String[] kv : new String[][] { { "myname", "traveler@example.com" }, { "nickname", "小明" }, { "logintype", "email" } }) {
			RuntimeEnvironment.getApplication().getSharedPreferences(kv[0], Context.MODE_MULTI_PROCESS).edit()
					.putString(kv[0], kv[1]).commit();
		}
	}

	/** Runs the main looper until the condition holds (HTTP answers land there from worker threads). */
	public static void await(BooleanSupplier done) {
		// After 15 s, fail() throws and ends the wait.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for the app");
			}
			// Runs what worker threads posted. The sleep gives them time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Plays the host for the activity that the caller started for a result: runs it, and those that it starts
	 * for a result in turn, until it finishes and hands its result back to the caller, as Android would.
	 * Returns the activity, or null if none was started.
	 */
	public static Activity runForResult(Activity caller) {
		ShadowActivity.IntentForResult started;
		do {
			started = shadowOf(caller).getNextStartedActivityForResult();
			if (started == null) {
				return null;
			}
		} while (started.requestCode < 0);
		final Activity callee = Robolectric.buildActivity(activityClass(started.intent), started.intent).setup().get();
		await(() -> {
			// Peeking leaves the entry in place for the nested call, which consumes it.
			if (shadowOf(callee).peekNextStartedActivityForResult() != null) {
				runForResult(callee);
			}
			return callee.isFinishing();
		});
		// Delivered to the caller the way Android would deliver it once the callee has finished.
		shadowOf(caller).callOnActivityResult(started.requestCode, shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
		return callee;
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// Needs an explicit component. Without one, getComponent() is null.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
