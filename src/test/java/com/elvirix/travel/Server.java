package com.elvirix.travel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvirix.stub.StubServer;

import java.util.function.BooleanSupplier;

/** Test helper: the stub backend for the app's jobs, and waiting for its answers on the main looper. */
public final class Server {

	private Server() {
	}

	/** The running stub server, with its seed state restored. */
	public static StubServer up() {
		StubServer server = StubServer.start();
		server.reset();
		return server;
	}

	/** Runs the main looper until the condition holds (HTTP answers land there from worker threads). */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for the app");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
