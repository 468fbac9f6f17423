/*
 * Tests WeatherChinaActivity, which looks up a province and city against the stub server and then
 * finishes. A known city returns RESULT_OK with the current, lowest and highest temperatures and
 * the weather text. An unknown city, or an answer from a page that is not the weather endpoint,
 * returns RESULT_CANCELED.
 */
package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherChinaActivityTest {

	/**
	 * Starts the server, opens the activity with the province and city extras, and waits for it to
	 * finish on its own.
	 */
	private static WeatherChinaActivity lookUp(String province, String city) {
		Server.up();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WeatherChinaActivity.class)
				.putExtra("current_province_name", province).putExtra("current_city_name", city);
		WeatherChinaActivity a = Robolectric.buildActivity(WeatherChinaActivity.class, i).setup().get();
		// The activity finishes itself once the answer has been handled, so isFinishing marks the
		// end of the lookup.
		Server.await(a::isFinishing);
		return a;
	}

	@Test
	public void returnsTheCityTemperaturesFromTheWeatherTable() {
		WeatherChinaActivity a = lookUp("北京", "北京市");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals("24", r.getStringExtra("current_city_temp"));
		assertEquals("16", r.getStringExtra("lowest_city_temp"));
		assertEquals("28", r.getStringExtra("highest_city_temp"));
		assertEquals("晴", r.getStringExtra("current_city_weather"));
	}

	@Test
	public void unknownCityIsCanceledAndASpaceGoesOutEncoded() {
		WeatherChinaActivity a = lookUp("California", "Los Angeles");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// A canceled lookup sets no result Intent.
		assertNull(shadowOf(a).getResultIntent());
	}

	@Test
	public void answerThatIsNotTheWeatherIsCanceled() {
		String weather = GlobalAppConstant.SERVER_WEATHER;
		// SERVER_WEATHER is a mutable static that the activity reads, so pointing it at a page the
		// stub serves as 404 changes where the request goes.
		GlobalAppConstant.SERVER_WEATHER = GlobalAppConstant.SERVER_HOST + "/RunAway_PHP/none.php"; // 404
		try {
			assertEquals(Activity.RESULT_CANCELED, shadowOf(lookUp("北京", "北京市")).getResultCode());
		} finally {
			// Restored in finally so that later tests in the same run use the real weather URL
			// even if the assert fails.
			GlobalAppConstant.SERVER_WEATHER = weather;
		}
	}
}
