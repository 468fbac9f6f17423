/*
 * Covers the home screen's start-up against the stub server: the splash screen, the carousel of
 * recommended places and its dots, the current-place card with its weather, the buttons that need
 * a sign-in first, and the update dialog. The network country ISO set before each start picks the
 * path: "cn" uses AMap weather and MultiMapMainChina, "kr" uses Android's location and geocoder
 * through MultiMapMainGlobal, "us" shows an unknown-country toast, and an empty one takes the
 * place from the server's ips data. Place lookups are started for result, so tests either run them
 * or feed their results back with callOnActivityResult, and the server's starts list records the
 * start reports it receives.
 */
package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.StreetNumber;
import com.elvirix.stub.StubServer;
import com.elvirix.travel.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private StubServer mServer;

	@Before
	public void wifi() {
		mServer = Server.up();
		Server.wifi();
	}

	@Test
	public void homeShowsSplashRecommendationsAndCurrentPlace() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent first = null;
		// Started activities are popped until none remain, and the loop keeps the last one it
		// gets, which must be the splash screen.
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
			first = next;
		}
		assertEquals(SplashActivity.class.getName(), first.getComponent().getClassName());

		final LinearLayout carousel = (LinearLayout) main.findViewById(R.id.lnrLayoutTarget);
		// Four recommended places come from the server; the dot row checked in a later test has
		// the same four.
		Server.await(() -> carousel.getChildCount() == 4);
		assertEquals("故宫", ((TextView) carousel.getChildAt(0).findViewById(R.id.txtviewTargetArea)).getText().toString());
		Server.await(() -> ((ImageView) carousel.getChildAt(0).findViewById(R.id.imgviewTarget)).getDrawable() != null);

		// The current place comes from running the activity started for result, here
		// WeatherChinaActivity; only after it has run do the area and temperature read 北京 and
		// 16~28℃.
		assertEquals(WeatherChinaActivity.class, Server.runForResult(main).getClass());
		assertEquals("北京", ((TextView) main.findViewById(R.id.txtviewCurrentArea)).getText().toString());
		assertEquals("16~28℃", ((TextView) main.findViewById(R.id.txtviewTodayTemperature)).getText().toString());
		Server.await(() -> ((ImageView) main.findViewById(R.id.imgviewCurrent)).getDrawable() != null);
	}

	private static ActivityController<MainActivity> launch(String country) {
		Application app = RuntimeEnvironment.getApplication();
		// Set before setup, because the country decides at start which place lookup runs, as the
		// tests below show.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(country);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static MainActivity start(String country) {
		return launch(country).get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the view and returns what the activity started, as "Class extra=value ...". */
	private static String tap(Activity a, View v) {
		v.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		StringBuilder s = new StringBuilder(i.getComponent().getShortClassName());
		// Extras are sorted by key so the string is stable, e.g. ".ChinaMainActivity citycode=101
		// cityname=北京 mode=city"; an intent with no extras gives just the short class name.
		for (String key : i.getExtras() == null ? new TreeSet<String>() : new TreeSet<String>(i.getExtras().keySet())) {
			s.append(' ').append(key).append('=').append(i.getExtras().get(key));
		}
		return s.toString();
	}

	/** The next activity that a was started for a result by (startActivity's come with request code -1). */
	private static ShadowActivity.IntentForResult forResult(Activity a) {
		ShadowActivity.IntentForResult started;
		do {
			started = shadowOf(a).getNextStartedActivityForResult();
		} while (started != null && started.requestCode < 0);
		return started;
	}

	@Test
	public void buttonsOpenTheirScreensSigningInFirst() {
		ActivityController<MainActivity> c = launch("us");
		MainActivity main = c.get();
		main.findViewById(R.id.imgbtnUpload).performClick();
		ShadowActivity.IntentForResult login = forResult(main);
		// Upload needs a sign-in, so the click starts LoginActivity for result and the login
		// screen is built from that very intent.
		assertEquals(LoginActivity.class, Server.activityClass(login.intent));
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
		((EditText) l.findViewById(R.id.editTxtUsername)).setText("traveler@example.com");
		((EditText) l.findViewById(R.id.editTxtPassword)).setText("secret1");
		l.findViewById(R.id.imgbtnLogin).performClick();
		Server.await(l::isFinishing);
		// Pausing before the result and resuming after matches a device, where a returning result
		// is delivered before the activity resumes.
		c.pause();
		shadowOf(main).callOnActivityResult(login.requestCode, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
		c.resume();
		assertEquals(".UploadMainActivity", shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());

		assertEquals(".MyPageActivity", tap(main, main.findViewById(R.id.imgbtnMyPage)));
		assertEquals(".PhotoDisplayActivity username=traveler@example.com", tap(main, main.findViewById(R.id.imgbtnHotPlace)));
		assertEquals(".ChinaMainActivity mode=hotplace name=" + main.getString(R.string.china),
				tap(main, main.findViewById(R.id.imgbtnChina)));
		assertEquals(".SearchActivity mode=hotplace", tap(main, main.findViewById(R.id.imgbtnSearch)));
	}

	@Test
	public void carouselAndCurrentPlaceOpenWhatTheyShow() {
		MainActivity main = start("");
		LinearLayout carousel = (LinearLayout) main.findViewById(R.id.lnrLayoutTarget);
		Server.await(() -> carousel.getChildCount() == 4);
		String[] opened = new String[3];
		for (int i = 0; i < 3; i++) {
			// Taps go to each item's image, and the three items open three kinds of target: a
			// place, a city and a province.
			opened[i] = tap(main, carousel.getChildAt(i).findViewById(R.id.imgviewTarget));
		}
		// Scrolled to the second item, the dots mark the second.
		View scroller = (View) carousel.getParent();
		scroller.scrollTo(carousel.getChildAt(1).getLeft(), 0);
		// A frame's draw reports the scroll to the tree's observers; here no surface draws frames.
		ReflectionHelpers.callInstanceMethod(scroller.getViewTreeObserver(), "dispatchOnScrollChanged");
		ViewGroup dots = main.findViewById(R.id.viewGroup);
		for (int i = 0; i < 4; i++) {
			// Only the dot of the scrolled-to item, index 1, takes the purple drawable.
			assertEquals(i == 1 ? R.drawable.scroll_dot_purple : R.drawable.scroll_dot_white,
					shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
		}
		assertEquals(Arrays.asList(".AttractionActivity id=1 name=故宫",
				".ChinaMainActivity citycode=1501 cityname=杭州 mode=city",
				".ChinaMainActivity citycode=23 mode=province provincename=四川"), Arrays.asList(opened));

		ImageView card = (ImageView) main.findViewById(R.id.imgviewCurrent);
		// The card gets its click listener once the place has loaded, so the wait is on the
		// listener rather than on the picture.
		Server.await(card::hasOnClickListeners);
		assertEquals(".ChinaMainActivity citycode=101 cityname=北京 mode=city", tap(main, card));
	}

	@Test
	public void unknownPlaceCardOpensNothingAlsoWithItsImageCached() {
		// The first IP record on the server is changed to 拉萨, a city the card then opens nothing
		// for.
		mServer.ips.get(0).put("city", "拉萨");
		ImageView first = start("").findViewById(R.id.imgviewCurrent);
		Server.await(() -> first.getDrawable() != null);
		MainActivity second = start(""); // the card's image now comes from the file cache
		ImageView card = second.findViewById(R.id.imgviewCurrent);
		Server.await(card::hasOnClickListeners);
		// Drains what start-up launched, so the null after the click reflects only the click.
		while (shadowOf(second).getNextStartedActivity() != null) {
		}
		card.performClick();
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void multiMapMainChinaTakesAFoundCityAtTheSearchSdksSuccessCode() {
		MultiMapMainChina map = Robolectric.buildActivity(MultiMapMainChina.class).setup().get();
		RegeocodeAddress found = new RegeocodeAddress();
		found.setFormatAddress("四川省成都市青羊区");
		found.setProvince("四川省");
		found.setCity("成都市");
		found.setStreetNumber(new StreetNumber());
		// The SDK's own success constant is passed, and the found province and city come back in
		// the result intent as "current_province_name" and "current_city_name".
		map.onRegeocodeSearched(new RegeocodeResult(null, found), AMapException.CODE_AMAP_SUCCESS);
		assertEquals("四川省 成都市", shadowOf(map).getResultIntent().getStringExtra("current_province_name") + " "
				+ shadowOf(map).getResultIntent().getStringExtra("current_city_name"));
	}

	@Test
	public void updateDialogOnlyForANewerAppVersion() {
		MainActivity same = start("us");
		// Waiting for the carousel first means the null below is checked after start-up has
		// loaded.
		Server.await(() -> ((LinearLayout) same.findViewById(R.id.lnrLayoutTarget)).getChildCount() == 4);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A served version of 1.1 counts as newer than the app's, so the dialog shows the server's
		// update text and its button opens the server's link.
		mServer.appVer = "1.1";
		MainActivity main = start("us");
		Server.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mServer.appUpdateContent, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A dialog button click is dispatched through the main looper, so idling it runs that work
		// before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(mServer.appLink, view.getDataString());
	}

	@Test
	public void chinaShowsAMapWeatherAndAsksMultiMapMainChinaForThePlace() {
		Application app = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.918);
		fix.setLongitude(116.397);
		// A GPS fix in Beijing is planted as the last known location for the "cn" start to read.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		MainActivity main = start("cn");
		Server.await(() -> text(main, R.id.txtviewTodayTemperature).endsWith("℃"));
		assertEquals("北京市", text(main, R.id.txtviewCurrentArea));
		// The current temperature text ends with a space, so it is compared with one.
		assertEquals("22℃ ", text(main, R.id.txtviewCurrentTemperature));
		assertEquals(R.drawable.weather_sun, shadowOf(((ImageButton) main.findViewById(R.id.imgbtnCurrentWeather))
				.getDrawable()).getCreatedFromResId());
		assertEquals("14~26℃", text(main, R.id.txtviewTodayTemperature)); // today's, not tomorrow's 13~24
		main.onWeatherLiveSearched(null); // a lookup that delivers no result changes nothing
		assertEquals("北京市", text(main, R.id.txtviewCurrentArea));

		// The served AMap search SDK can't reach its servers: its reverse geocoding answers error 1804.
		assertEquals(MultiMapMainChina.class, Server.runForResult(main).getClass());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.automap_error)));
		Server.await(() -> mServer.starts.size() == 1);
		Map<String, String> info = mServer.starts.get(0);
		// param13 is the country code and params 15 and 16 the fix's latitude and longitude,
		// giving "cn 39.918 116.397".
		assertEquals("cn 39.918 116.397", info.get("param13") + " " + info.get("param15") + " " + info.get("param16"));
	}

	@Test
	public void koreaTakesThePlaceFromAndroidLocationAndGeocoder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled so the simulated network fix below can reach
		// MultiMapMainGlobal.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		MainActivity main = start("kr");
		ShadowActivity.IntentForResult started = forResult(main);
		MultiMapMainGlobal global = Robolectric.buildActivity(MultiMapMainGlobal.class, started.intent).setup().get();
		Address seoul = new Address(java.util.Locale.getDefault());
		seoul.setAdminArea("首尔");
		seoul.setLocality("首尔");
		seoul.setLatitude(37.57);
		seoul.setLongitude(126.98);
		// The activity's private mGeocoder is read by reflection so its shadow can answer the
		// lookup with Seoul.
		shadowOf((Geocoder) ReflectionHelpers.getField(global, "mGeocoder")).setFromLocation(Arrays.asList(seoul));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(37.57);
		fix.setLongitude(126.98);
		shadowOf(lm).simulateLocation(fix);
		Server.await(global::isFinishing);
		// MultiMapMainGlobal's result is handed back as a device would, and only then does the
		// card read 首尔.
		shadowOf(main).callOnActivityResult(started.requestCode, shadowOf(global).getResultCode(),
				shadowOf(global).getResultIntent());

		assertEquals("首尔", text(main, R.id.txtviewCurrentArea));
		Server.await(() -> mServer.starts.size() == 1);
		Map<String, String> info = mServer.starts.get(0);
		// param14, the place name, arrives URL-encoded, so it is decoded as UTF-8 before
		// comparing.
		assertEquals("kr 首尔 37.57 126.98", info.get("param13") + " " + java.net.URLDecoder.decode(info.get("param14"), "UTF-8")
				+ " " + info.get("param15") + " " + info.get("param16"));
		Server.await(() -> ((ImageView) main.findViewById(R.id.imgviewCurrent)).getDrawable() != null);
	}

	@Test
	public void wifiPlaceIsCachedForTheSecondStart() throws InterruptedException {
		MainActivity first = start("");
		Server.await(() -> text(first, R.id.txtviewCurrentArea).equals("北京"));
		Server.runForResult(first);

		// The place was got 3 s short of its lifetime: the second start uses it and leaves its time as it is.
		long expiry = System.currentTimeMillis() + 3000;
		// LOCATION_LIFETIME counts seconds: setting the start time to expiry minus lifetime×1000
		// ms makes the place lifetime minus 3 s old, and the L suffix keeps the product a long.
		RuntimeEnvironment.getApplication().getSharedPreferences("location_start_time", Context.MODE_MULTI_PROCESS).edit()
				.putLong("location_start_time", expiry - GlobalAppConstant.LOCATION_LIFETIME * 1000L).commit();
		MainActivity second = start("");
		// No await: the second start shows the cached place and weather at once, and starts no
		// lookup for result.
		assertEquals("北京 24℃ 晴 16~28℃", text(second, R.id.txtviewCurrentArea) + " "
				+ text(second, R.id.txtviewCurrentTemperature) + " " + text(second, R.id.txtviewTodayTemperature));
		Server.await(() -> ((ImageView) second.findViewById(R.id.imgviewCurrent)).getDrawable() != null);
		assertNull(forResult(second));

		// Sleeps in 50 ms steps until the clock passes expiry, so the third start finds the place
		// older than its lifetime.
		while (System.currentTimeMillis() <= expiry) {
			Thread.sleep(50);
		}
		MainActivity third = start(""); // the lifetime is over: the place is got again
		Server.await(() -> text(third, R.id.txtviewCurrentArea).equals("北京"));
		assertNotNull(forResult(third));
	}

	@Test
	public void multiMapMainGlobalTakesAPlaceWithoutAdminAreaInChinese() {
		Locale locale = Locale.getDefault();
		// The default locale is JVM-wide, so the finally restores it to keep the tests after this
		// one on theirs.
		Locale.setDefault(Locale.CHINA);
		try {
			LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
			shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
			MultiMapMainGlobal global = Robolectric.buildActivity(MultiMapMainGlobal.class).setup().get();
			Address place = new Address(Locale.CHINA);
			// Only the locality is set, no admin area, and it still comes back as
			// "current_city_name".
			place.setLocality("首尔");
			place.setLatitude(37.57);
			place.setLongitude(126.98);
			shadowOf((Geocoder) ReflectionHelpers.getField(global, "mGeocoder")).setFromLocation(Arrays.asList(place));
			shadowOf(lm).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
			Server.await(global::isFinishing);
			assertEquals("首尔", shadowOf(global).getResultIntent().getStringExtra("current_city_name"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void otherCountryShowsUnknownCountry() {
		MainActivity main = start("us");
		// The toast is already up after setup, and the null from forResult shows that "us" starts
		// no place lookup.
		assertEquals(main.getString(R.string.unknown_country), ShadowToast.getTextOfLatestToast());
		assertNull(forResult(main));
	}

	@Test
	public void serverDownAtStartClosesTheApp() {
		// Stopped before start, so every start-up request fails; the finally starts the server
		// again for the tests after this one.
		mServer.stop();
		try {
			MainActivity main = start("us");
			// The screen finishes on its own, and the last toast is the network problem.
			Server.await(main::isFinishing);
			assertEquals(main.getString(R.string.network_connection_problem), ShadowToast.getTextOfLatestToast());
		} finally {
			StubServer.start();
		}
	}
}
