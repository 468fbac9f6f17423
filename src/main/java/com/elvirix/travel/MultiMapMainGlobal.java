/*
 * Finds the device's coordinate, turns it into a province and city name, and hands these back to
 * the calling activity as its result before finishing. onCreate prepares the geocoders and asks
 * the location manager for one fix. The last known GPS fix or GPSListener's callback stores the
 * coordinate in shared fields and starts searchAddresses, which hands the work to a background
 * thread running searchLocation. That method tries the platform Geocoder first and, when it yields
 * nothing or fails, starts InverseGeoCoder to query the web geocoder through getJSONfromURL. Both
 * paths adjust names for Chinese and Korean system locales and return them under the extras
 * current_province_name and current_city_name.
 */
package com.elvirix.travel;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.elvirix.travel.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiMapMainGlobal extends FragmentActivity implements
		GeocodeSearch.OnGeocodeSearchListener {

	private static final String TAG = "RunawayMultiMapMainGlobal";

	/**
	 * Shared coordinate, written by the location callbacks and read by searchAddresses, the
	 * background thread and InverseGeoCoder; it stays 0,0 until a fix arrives.
	 */
	Double latitude = Double.valueOf(0);
	Double longitude = Double.valueOf(0);

	/**
	 * Override coordinate for searchAddresses, used only when both values fall in the valid
	 * ranges; 1000.0 lies outside them, so the real fix is used.
	 */
	Double mTestLatitude = 1000.0;
	Double mTestLongitude = 1000.0;

	private static final AndroidHttpClient mAndroidHttpClient = AndroidHttpClient
			.newInstance(MultiMapMainGlobal.class.getName());

	private Geocoder mGeocoder;
	private GeocodeSearch mGeocoderSearch;
	/**
	 * Values sent back in the return intent; the province keeps this placeholder text until a
	 * geocoder path sets it.
	 */
	String mCurrentProvince = "no Addr Geocode";
	String mCurrentCity = "";
	/**
	 * Captured once in init and compared with Locale.CHINA and Locale.KOREA by equals, so both
	 * language and country must match; zh_TW, for example, matches neither and gets no name
	 * correction.
	 */
	Locale mLocale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "Global Location starts");
		// init must run before the location request, because a last known fix leads straight into
		// searchLocation, which uses mGeocoder and mLocale.
		init();
		startLocationService();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	void init() {
		mLocale = Locale.getDefault();
		Log.d(TAG, "Locale for Geocoder: " + mLocale);

		mGeocoder = new Geocoder(this, Locale.getDefault());
		// Registers this activity as the listener for GeocodeSearch callbacks, which are handled
		// in onGeocodeSearched and onRegeocodeSearched.
		mGeocoderSearch = new GeocodeSearch(this);
		mGeocoderSearch.setOnGeocodeSearchListener(this);
	}

	private void startLocationService() {
		Log.d(TAG, "startLocationService");
		// Get the location manager
		LocationManager locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		GPSListener gpsListener = new GPSListener();

		// Prefer the network provider, fall back to GPS
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// With a null looper the single update is delivered on the calling thread's looper,
			// here the main thread.
			locationManager.requestSingleUpdate(
					LocationManager.NETWORK_PROVIDER, gpsListener, null);
		} else {
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestSingleUpdate(
						LocationManager.GPS_PROVIDER, gpsListener, null);
			} else {
				// No location provider enabled, ask to open the service
				Toast.makeText(getApplicationContext(),
						getString(R.string.location_service_open_request),
						Toast.LENGTH_LONG).show();
			}
		}
		// use the last known GPS location right away, if there is one
		Location location = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// The cached GPS fix is used at once, so one lookup can start here and another when the
		// single update reaches GPSListener.
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			searchAddresses();
		} else {
			Log.d(TAG, "last location is null");
		}
	}

	private void searchAddresses() {
		Log.d(TAG, "searchAddresses()");
		// use the test coordinate instead when it is a valid one
		if (mTestLatitude >= -90.0 && mTestLatitude <= 90.0
				&& mTestLongitude >= -180.0 && mTestLongitude <= 180.0) {
			latitude = mTestLatitude;
			longitude = mTestLongitude;
		}
		Log.d(TAG, "latitude :" + latitude + " longitude :" + longitude);

		// MyInfo receives the coordinate as strings before the lookup starts, so these are set
		// even when no address is found later.
		MyInfo.latitude = String.valueOf(latitude);
		MyInfo.longitude = String.valueOf(longitude);
		// The geocoder waits on the network, so it runs off the main thread; like the web
		// lookup's task, searchLocation then sets the result and finishes from there.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The coordinate fields are read when the thread runs, not when it is created.
				searchLocation(latitude.doubleValue(), longitude.doubleValue());
			}
		}).start();
	}

	/**
	 * Callback for geocode
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		Log.d(TAG, "onGeocodeSearched()");
		// rCode 0 counts as success, and a non-empty result is not used further here; only empty
		// results and other codes produce a toast.
		if (rCode == 0) {
			if (result == null || result.getGeocodeAddressList() == null
					|| result.getGeocodeAddressList().size() <= 0) {
				Toast.makeText(getApplicationContext(), "No result", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (rCode == 27) {
			Toast.makeText(getApplicationContext(), "Network error",
					Toast.LENGTH_SHORT).show();
		} else if (rCode == 32) {
			Toast.makeText(getApplicationContext(), "Key error",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(
					getApplicationContext(),
					"Error code: " + rCode,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		Log.d(TAG, "onRegeocodeSearched()");
		// Same scheme as onGeocodeSearched, except that an empty result here means a missing
		// formatted address.
		if (rCode == 0) {
			if (result == null || result.getRegeocodeAddress() == null
					|| result.getRegeocodeAddress().getFormatAddress() == null) {
				Toast.makeText(getApplicationContext(), "No result", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (rCode == 27) {
			Toast.makeText(getApplicationContext(), "Network error",
					Toast.LENGTH_SHORT).show();
		} else if (rCode == 32) {
			Toast.makeText(getApplicationContext(), "Key error",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(
					getApplicationContext(),
					"Error code: " + rCode,
					Toast.LENGTH_SHORT).show();
		}
	}

	// Resolve the province and city for the coordinate and return them as the
	// activity result; falls back to the web geocoder when nothing is found
	private void searchLocation(double latitude, double longitude) {
		List<Address> addressList = null;
		try {
			// Asks for up to 3 addresses. The call blocks, which is why searchLocation runs off
			// the main thread, and an IOException skips straight to the web fallback below.
			addressList = mGeocoder.getFromLocation(latitude, longitude, 3);
			if (addressList != null) {
				String mAdminArea;
				String mLocality;
				// Each address overwrites mCurrentProvince and mCurrentCity at the end of its
				// pass, so with three results the third one's names are returned.
				for (int i = 0; i < addressList.size(); i++) {
					Address outAddr = addressList.get(i);
					int addrCount = outAddr.getMaxAddressLineIndex() + 1;
					StringBuffer outAddrStr = new StringBuffer();
					for (int k = 0; k < addrCount; k++) {
						Log.d(TAG, outAddr.getAddressLine(k));
						outAddrStr.append(outAddr.getAddressLine(k));
					}
					outAddrStr.append("\n\tLatitude: "
							+ outAddr.getLatitude());
					outAddrStr.append("\n\tLongitude: "
							+ outAddr.getLongitude());

					mAdminArea = outAddr.getAdminArea();
					outAddrStr.append("\n\tAdminArea: "
							+ outAddr.getAdminArea());

					outAddrStr.append("\n\tCountryCode: "
							+ outAddr.getCountryCode());
					outAddrStr.append("\n\tCountryName: "
							+ outAddr.getCountryName());
					outAddrStr.append("\n\tFeatureName: "
							+ outAddr.getFeatureName());

					outAddrStr.append("\n\tLocale: " + outAddr.getLocale());
					outAddrStr.append("\n\tLocality: "
							+ outAddr.getLocality());
					mLocality = outAddr.getLocality();

					outAddrStr.append("\n\tPostalCode: "
							+ outAddr.getPostalCode());
					outAddrStr.append("\n\tPremises: "
							+ outAddr.getPremises());
					outAddrStr.append("\n\tSubAdminArea: "
							+ outAddr.getSubAdminArea());
					outAddrStr.append("\n\tSubLocality: "
							+ outAddr.getSubLocality());
					outAddrStr.append("\n\tSubThoroughfare: "
							+ outAddr.getSubThoroughfare());
					outAddrStr.append("\n\tThoroughfare: "
							+ outAddr.getThoroughfare());

					Log.d(TAG, "\n\tAddress #" + i + " : "
							+ outAddrStr.toString());
					Log.d(TAG, "\n");

					// correct province name according to the
					// locale of the system language
					if (mAdminArea != null && mLocale.equals(Locale.CHINA)) {
						if (mAdminArea.equals("汉城")) {
							mAdminArea = "首尔";
							mLocality = "首尔";
							Log.d(TAG, "首尔");
						} else if (mAdminArea.equals("济州")) {
							mAdminArea = "济州岛";
							mLocality = "济州岛";
							Log.d(TAG, "济州岛");
						} else if (mAdminArea.equals("釜山")) {
							mLocality = "釜山";
							Log.d(TAG, "釜山");
						} else if (mAdminArea.equals("大邱")) {
							mLocality = "大邱";
							Log.d(TAG, "大邱");
						} else if (mAdminArea.equals("光州")) {
							mLocality = "光州";
							Log.d(TAG, "光州");
						} else if (mAdminArea.equals("大田")) {
							mLocality = "大田";
							Log.d(TAG, "大田");
						} else if (mAdminArea.equals("蔚山")) {
							mLocality = "蔚山";
							Log.d(TAG, "蔚山");
						} else if (mAdminArea.equals("世宗")) {
							mLocality = "世宗";
							Log.d(TAG, "世宗");
						}
					} else if (mAdminArea != null && mLocale.equals(Locale.KOREA)) {
						if (mAdminArea.equals("서울특별시")) {
							mAdminArea = "서울시";
							Log.d(TAG, "서울시");
						}
					}
					mCurrentProvince = mAdminArea;
					mCurrentCity = mLocality;
				}
				// With at least one address the result is returned and the activity finishes; the
				// fallback test below then sees a non-empty list and does nothing.
				if (addressList.size() > 0) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("current_province_name",
							mCurrentProvince);
					returnIntent.putExtra("current_city_name", mCurrentCity);
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			}
		} catch (IOException ex) {
			Log.d(TAG, "IOException: " + ex.toString());
		}
		// Reached with a null list after an IOException or a null return, or with an empty list;
		// the web lookup then owns setting the result and finishing.
		if (addressList == null || addressList.size() == 0) {
			InverseGeoCoder task = new InverseGeoCoder();
			// On API 11 and later the task runs on the shared thread pool instead of the default
			// serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}

	/**
	 * Before using this function, INTERNET permission needs to be added in
	 * AndroidMainifest.xml
	 * 
	 * Request JSON data from input URL
	 * 
	 * @return JSONObject, null if it fails
	 */
	public JSONObject getJSONfromURL(String url) {
		// Each of the three stages fails separately: connection and read errors return null at
		// once, while a body that is not JSON is logged and leaves jObject null, so callers see
		// null in all three cases.
		InputStream is = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			Log.e(TAG, "HTTP connection error " + e.toString());
			return null;
		}

		String result = null;
		try {
			// The body is decoded as UTF-8 whatever the response headers say, and each line gets
			// its newline back, which JSONObject skips as whitespace.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "Error converting result " + e.toString());
			return null;
		}
		Log.d(TAG, "result : " + result);
		// parse json data
		JSONObject jObject = null;
		try {
			jObject = new JSONObject(result);
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing data " + e.toString());
		}
		return jObject;
	}

	// Reverse geocoding through the Google geocode web service
	private class InverseGeoCoder extends AsyncTask<String, Void, String> {
		private InverseGeoCoder() {
		}

		@Override
		protected String doInBackground(String... params) {
			// Parts collected from address_components. They stay empty strings when a component
			// type is absent, in which case an empty city or province is returned.
			String mAddress1 = "";
			String mSubLocality2 = "";
			String mCity = "";
			String mState = "";
			String mLanguage;

			// The language parameter uses the same locale test as the name corrections, and every
			// other locale takes the last value.
			if (mLocale.equals(Locale.CHINA)) {
				mLanguage = "zh_CN";
			} else if (mLocale.equals(Locale.KOREA)) {
				mLanguage = "ko_KR";
			} else {
				mLanguage = "us_EN";
			}

			try {
				// request the address names in the system language
				String urlString = "http://maps.googleapis.com/maps/api/geocode/json?latlng="
						+ latitude
						+ ","
						+ longitude
						+ "&sensor=true&language=" + mLanguage;
				// latitude and longitude here are the activity's fields, joined into the URL with
				// Double's toString, so 37.57 becomes "37.57".
				JSONObject jsonObj = getJSONfromURL(urlString);
				// A null object, from any failure in getJSONfromURL, finishes the activity without
				// setResult, so the caller gets no result data.
				if (jsonObj == null) {
					Log.e(TAG, "no Address");
					finish();
				} else {
					Log.d(TAG, "Address is obtained");
					// get throws when status is missing, and the Throwable catch below turns that
					// into finish.
					String mStatus = jsonObj.get("status").toString();
					if (mStatus.equalsIgnoreCase("OK")) {
						JSONArray Results = jsonObj.getJSONArray("results");
						// Only the first result is read. An empty results array throws, and the
						// catch below finishes the activity with no result.
						JSONObject zero = Results.getJSONObject(0);
						JSONArray address_components = zero
								.getJSONArray("address_components");

						for (int i = 0; i < address_components.length(); i++) {
							JSONObject zero2 = address_components
									.getJSONObject(i);
							String long_name = zero2.getString("long_name");
							JSONArray mtypes = zero2.getJSONArray("types");
							// Only the first entry of each component's types array decides its
							// role.
							String Type = mtypes.getString(0);

							if (TextUtils.isEmpty(long_name) == false
									|| !long_name.equals(null)
									|| long_name.length() > 0
									|| long_name != "") {
								// street_number starts mAddress1 and route appends to it, so the
								// number "12" followed by the route "Main St" gives "12 Main St".
								if (Type.equalsIgnoreCase("street_number")) {
									mAddress1 = long_name + " ";
								} else if (Type.equalsIgnoreCase("route")) {
									mAddress1 = mAddress1 + long_name;
								} else if (Type
										.equalsIgnoreCase("sublocality_level_2")) {
									mSubLocality2 = long_name;
								} else if (Type
										.equalsIgnoreCase("sublocality_level_1")) {
									;
								} else if (Type.equalsIgnoreCase("locality")) {
									mCity = long_name;
								} else if (Type
										.equalsIgnoreCase("administrative_area_level_2")) {
								} else if (Type
										.equalsIgnoreCase("administrative_area_level_1")) {
									mState = long_name;
								} else if (Type.equalsIgnoreCase("country")) {
								} else if (Type.equalsIgnoreCase("postal_code")) {
								}
							}
						}

						// correct province name according to the
						// locale of the system language
						if (mLocale.equals(Locale.CHINA)) {
							// Chinese-locale corrections are keyed on the province and set the
							// city to a fixed name. In the first branch the sub-locality test and
							// the two latitude/longitude boxes only log; they change no returned
							// value.
							if (mState.equals("汉城")) {
								mCity = "首尔";
								Log.d(TAG, "首尔");

								if (mSubLocality2.startsWith("Myeongdong")) {
									Log.d(TAG, "明洞");
								} else if (latitude >= 37.5759
										&& latitude < 37.5837
										&& longitude > 126.9738
										&& longitude < 126.9802) {
									Log.d(TAG, "景福宫");
								} else if (latitude > 37.57025
										&& latitude < 37.5759
										&& longitude > 126.97625
										&& longitude < 126.9773) {
									Log.d(TAG, "光化门广场");
								}
							} else if (mState.equals("济州")) {
								mState = "济州岛";
								// The city is renamed only when both the province and the city
								// match, and Jungmun-dong narrows it further.
								if (mCity.equals("南济州")) {
									mCity = "西归浦";
									Log.d(TAG, "西归浦");

									if (mSubLocality2.equals("Jungmun-dong")) {
										mCity = "中文";
										Log.d(TAG, "中文");
									}
								}
							} else if (mState.equals("釜山")) {
								mCity = "釜山";
								Log.d(TAG, "釜山");
							} else if (mState.equals("大邱")) {
								mCity = "大邱";
								Log.d(TAG, "大邱");
							} else if (mState.equals("光州")) {
								mCity = "光州";
								Log.d(TAG, "光州");
							} else if (mState.equals("大田")) {
								mCity = "大田";
								Log.d(TAG, "大田");
							} else if (mState.equals("蔚山")) {
								mCity = "蔚山";
								Log.d(TAG, "蔚山");
							} else if (mState.equals("世宗")) {
								mCity = "世宗";
								Log.d(TAG, "世宗");
							}
						} else if (mLocale.equals(Locale.KOREA)) {
							// Unlike searchLocation, the Korean correction here tests the city
							// rather than the province.
							if (mCity.equals("서울특별시")) {
								mCity = "서울시";
								Log.d(TAG, "서울시");
							}
						}
						// Only the OK status writes a result; the other statuses just log before
						// finish.
						mCurrentProvince = mState;
						mCurrentCity = mCity;
						Intent returnIntent = new Intent();
						returnIntent.putExtra("current_province_name",
								mCurrentProvince);
						returnIntent.putExtra("current_city_name", mCurrentCity);
						setResult(RESULT_OK, returnIntent);
					} else if (mStatus.equalsIgnoreCase("ZERO_RESULTS")) {
						Log.e(TAG,
								"ZERO_RESULTS in GoogleMap API json occurs");
					} else if (mStatus.equalsIgnoreCase("OVER_QUERY_LIMIT")) {
						Log.e(TAG,
								"OVER_QUERY_LIMIT in GoogleMap API json occurs");
					} else if (mStatus.equalsIgnoreCase("REQUEST_DENIED")) {
						// error_message is read with get, which throws when the key is absent; the
						// catch below handles that.
						Log.e(TAG,
								"REQUEST_DENIED in GoogleMap API json : "
										+ jsonObj.get("error_message")
												.toString());
					} else if (mStatus.equalsIgnoreCase("INVALID_REQUEST")) {
						Log.e(TAG,
								"INVALID_REQUEST in GoogleMap API json");
					}
					// Every branch with a parsed object ends here, so the activity finishes
					// whatever the status, and setResult has run only for OK.
					finish();
				}
			} catch (Throwable t) {
				t.printStackTrace();
				finish();
			}
			return null;
		}
	}

	/**
	 * Receives the single update requested in startLocationService; provider and status events are
	 * ignored.
	 */
	class GPSListener implements LocationListener {
		// Called back when location changes
		public void onLocationChanged(Location location) {
			Log.d(TAG, "onLocationChanged()");
			// Overwrites the shared coordinate, which may replace one taken from the last known
			// fix, and then starts a new lookup.
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			searchAddresses();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
