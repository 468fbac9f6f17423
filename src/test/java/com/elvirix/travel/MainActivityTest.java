package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvirix.travel.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void wifi() {
		Server.up();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void homeShowsSplashRecommendationsAndCurrentPlace() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent first = null;
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
			first = next;
		}
		assertEquals(SplashActivity.class.getName(), first.getComponent().getClassName());

		final LinearLayout carousel = (LinearLayout) main.findViewById(R.id.lnrLayoutTarget);
		Server.await(() -> carousel.getChildCount() == 4);
		assertEquals("故宫", ((TextView) carousel.getChildAt(0).findViewById(R.id.txtviewTargetArea)).getText().toString());
		Server.await(() -> ((ImageView) carousel.getChildAt(0).findViewById(R.id.imgviewTarget)).getDrawable() != null);

		assertEquals(WeatherChinaActivity.class, Server.runForResult(main).getClass());
		assertEquals("北京", ((TextView) main.findViewById(R.id.txtviewCurrentArea)).getText().toString());
		assertEquals("16~28℃", ((TextView) main.findViewById(R.id.txtviewTodayTemperature)).getText().toString());
		Server.await(() -> ((ImageView) main.findViewById(R.id.imgviewCurrent)).getDrawable() != null);
	}
}
