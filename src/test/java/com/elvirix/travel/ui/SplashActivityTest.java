/*
 * Tests SplashActivity. With a network, it shows its content view and finishes only once the main
 * looper has been advanced past its delay. Without an active network, it shows the
 * network_connect_request toast and is already finishing right after setup.
 */
package com.elvirix.travel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.elvirix.travel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void showsSplashAndClosesAfterItsDelay() {
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity splash = c.get();
		assertNotNull(shadowOf(splash).getContentView());
		assertFalse(splash.isFinishing());
		// idleFor moves the main looper's clock forward by 5 seconds and runs the delayed tasks
		// due in that time, so a finish posted within 5 seconds takes effect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withoutNetworkShowsToastAndCloses() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With null active network info, the activity sees no network.
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// No looper time is advanced here, so the finish happens during setup itself.
		assertTrue(splash.isFinishing());
		assertEquals(splash.getString(R.string.network_connect_request), ShadowToast.getTextOfLatestToast());
	}
}
