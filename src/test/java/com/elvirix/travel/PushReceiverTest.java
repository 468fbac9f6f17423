/*
 * Checks the app's two broadcast receivers. Push broadcasts go out through the application with a
 * client id and an optional byte payload; after the main looper runs, the test reads the activity
 * the receiver started and, for screen payloads, builds it with its own intent to check what it
 * shows. Package added and replaced intents go straight to PackageReceiver, and the test compares
 * the lines it logs.
 */
package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

	private Application mApp;

	@Before
	public void wifi() {
		Server.up();
		mApp = RuntimeEnvironment.getApplication();
		Server.wifi();
	}

	/** Sends what the push service sends and returns the activity the app then starts (null: none). */
	private Intent push(int action, String payload) {
		Intent push = new Intent("com.igexin.sdk.action.runaway").putExtra("action", action)
				.putExtra("clientid", "cid-1");
		// A null payload leaves the extra out entirely, which is how the receiver is shown a push
		// with no payload.
		if (payload != null) {
			push.putExtra("payload", payload.getBytes());
		}
		mApp.sendBroadcast(push);
		// The broadcast is delivered on the main looper, so the looper must be idled before the
		// started activity can be read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(mApp).getNextStartedActivity();
	}

	private static Activity open(Intent i) {
		// Builds whatever class the receiver's intent names, so the test follows the receiver's
		// own choice.
		return Robolectric.buildActivity(Server.activityClass(i), i).setup().get();
	}

	private static String title(Intent i) {
		return ((TextView) open(i).findViewById(R.id.textTitle)).getText().toString();
	}

	@Test
	public void payloadsOpenTheirScreens() {
		Intent attraction = push(10001, "attraction:故宫");
		Activity a = open(attraction);
		assertEquals(AttractionActivity.class, a.getClass());
		Server.await(() -> a.findViewById(R.id.txtviewCityName) != null
				&& "北京".contentEquals(((TextView) a.findViewById(R.id.txtviewCityName)).getText()));
		Intent city = push(10001, "city:杭州");
		assertEquals("city 杭州", city.getStringExtra("mode") + " " + title(city));
		Intent province = push(10001, "province:浙江");
		assertEquals("province 浙江", province.getStringExtra("mode") + " " + title(province));

		// An unknown prefix, a payload with no prefix and no payload at all each fall back to
		// MainActivity; the payload doubles as the assertion message.
		for (String other : new String[] { "photo:1", "故宫", null }) {
			assertEquals(other, MainActivity.class.getName(), push(10001, other).getComponent().getClassName());
		}
		assertNull(push(10002, null));
		// The reduce keeps only the entry logged last.
		assertEquals("ClientId: cid-1", ShadowLog.getLogsForTag("RunawayPushReceiver").stream()
				.reduce((x, y) -> y).get().msg);
	}

	@Test
	public void packageEventsAreLogged() {
		// Robolectric's manifest receivers ignore <data>, so the system's package intents are handed over directly.
		for (String action : new String[] { Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED }) {
			new PackageReceiver().onReceive(mApp, new Intent(action, Uri.parse("package:com.example.app")));
		}
		assertEquals("[package is installed, package is updated]", ShadowLog.getLogsForTag("RunawayPackageReceiver")
				.stream().map(l -> l.msg).collect(Collectors.toList()).toString());
	}
}
