/*
 * Runs the app's home screen. onCreate shows the splash, pings the server and stores device,
 * network and login details in MyInfo. It then sizes two image panels from the screen width, loads
 * a recommendation carousel and picks a picture for the current location. The current location
 * comes from preferences while its lifetime holds. Otherwise it comes from the network country
 * code, which opens a map activity for China or Korea, or an IP lookup on Wi-Fi. Activity results
 * come back through onActivityResult, which uploads device info, requests the location picture
 * and, for China, starts a weather activity. AMap weather callbacks fill the temperature views,
 * and the buttons go through login first when no user name is stored.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocalDayWeatherForecast;
import com.amap.api.location.AMapLocalWeatherForecast;
import com.amap.api.location.AMapLocalWeatherListener;
import com.amap.api.location.AMapLocalWeatherLive;
import com.amap.api.location.LocationManagerProxy;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.elvirix.travel.ui.SplashActivity;
import com.elvirix.travel.util.Log;
import com.elvirix.travel.util.Utils;
import com.elvirix.travel.util.Uuid;
import com.igexin.sdk.PushManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AMapLocalWeatherListener so that the AMap proxy can call onWeatherLiveSearched and
 * onWeatherForecaseSearched after requestWeatherUpdates is issued in the China branch of onCreate.
 */
public class MainActivity extends Activity implements AMapLocalWeatherListener {

	private static final String TAG = "RunawayMain";

	ImageButton mImgbtnUpload, mImgbtnHotplace, mImgbtnMypage;
	ImageButton mImgbtnChina, mImgbtnKorea;
	ImageButton mImgbtnSearch;
	PackageReceiver mPackageReceiver;

	private LayoutInflater mInflater;
	/**
	 * Static so that the static changePoints can reach the carousel dots. The recommend callback
	 * rebuilds the array with one dot per recommended item, and it stays null until that response
	 * arrives.
	 */
	private static ImageView[] mImageViews;
	/**
	 * Row that holds the carousel dots. Its top padding is set to mPointMargin, so the dots are
	 * drawn that far down inside the top panel.
	 */
	private static ViewGroup mViewGroupPoints;
	private LinearLayout mGallery;

	/**
	 * Target image height minus activity_vertical_margin. It is used only as the top padding of
	 * the dot row.
	 */
	private Integer mPointMargin = 0;
	/**
	 * An empty mMyname means no user is stored. In that case the Upload and My page buttons route
	 * through LoginActivity first.
	 */
	String mMyname = "", mType = "", mNickname = "";
	/**
	 * Filled from cached preferences, the map activity result, the IP lookup or the AMap live
	 * weather, depending on which location path ran.
	 */
	private String mCurrentCountryName = "", mCurrentProvinceName = "",
			mCurrentCityName = "";
	/**
	 * Width of both image boxes and their heights: 16:9 for the recommendation carousel and 4:3
	 * for the current-location picture. All three are set in onCreate.
	 */
	private Integer mImageWidth = 0, mImageHeightTarget = 0,
			mImageHeightCurrent = 0;

	/**
	 * Sized in onCreate to the target and current image boxes. They are passed to ImageHelper only
	 * on versions below Jelly Bean.
	 */
	RectF mRectFTarget = new RectF(0, 0, 0, 0);
	RectF mRectFCurrent = new RectF(0, 0, 0, 0);

	/**
	 * Screen size in pixels. Portrait compares the width, and landscape the height, with the
	 * resolution thresholds to choose an image variant.
	 */
	public int mDeviceWidth;
	public int mDeviceHeight;

	/**
	 * The carousel loads through mAQueryTarget. mAQueryCurrent loads the current-location picture
	 * and also runs the IP country lookup.
	 */
	private AQuery mAQueryTarget, mAQueryCurrent;
	/**
	 * mLocationStartTime is the stored moment the current-location lifetime began, read from
	 * preferences. It is compared with mLocationCurrentTime against LOCATION_LIFETIME, which is
	 * counted in seconds.
	 */
	private long mLocationStartTime;
	private long mLocationCurrentTime;

	TextView mTxtViewArea, mTxtviewCurrentTemperature,
			mTxtViewTodayTemperature;

	/**
	 * Set only in the China branch of onCreate. onWeatherLiveSearched uses it later to ask for the
	 * forecast.
	 */
	LocationManagerProxy mLocationManagerProxy;

	/**
	 * Stays 0 unless the active network is mobile, in which case Utils.getNetworkClass supplies
	 * it. It is sent to the server with the recommend and current-location requests.
	 */
	private int mNetworkType = 0;

	/**
	 * Request codes for startActivityForResult. onActivityResult dispatches on them: 1 and 2 carry
	 * a city name from the map activities, 3 and 4 carry weather, and 101 to 103 come from the
	 * photo and login screens.
	 */
	static final int CHINA_CITY_NAME_REQUEST = 1;
	static final int GLOBAL_CITY_NAME_REQUEST = 2;
	static final int CHINA_CITY_WEATHER_REQUEST = 3;
	static final int GLOBAL_CITY_WEATHER_REQUEST = 4;
	static final int PHOTO_DISPLAY_REQUEST = 101;
	static final int PHOTO_UPLOAD_LOGIN_REQUEST = 102;
	static final int MYPAGE_LOGIN_REQUEST = 103;

	/**
	 * Copied from AjaxStatus so that callback_server can tell a failed connection apart from any
	 * HTTP status code.
	 */
	int NETWORK_ERROR = AjaxStatus.NETWORK_ERROR;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// For Splash screen activity
		// Splash is running!!!
		Intent intent = new Intent(getApplicationContext(),
				SplashActivity.class);
		// The splash activity is started before super.onCreate and setContentView, so it comes up
		// over this screen while the layout and the requests below are set up.
		startActivity(intent);
		// views should create after splash runs
		super.onCreate(savedInstanceState);

		setContentView(R.layout.coolshowyou_main);

		PackageInfo pi = null;

		// The package info supplies versionName. It is logged, stored as MyInfo.app_ver, and
		// compared as a number with the server's version in the recommend callback.
		try {
			pi = getPackageManager()
					.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Log.i(TAG, "Elvirix " + getResources().getString(R.string.app_name)
				+ " " + pi.versionName + " starts!!!");

		// Pings the server at once. The reply arrives later in callback_server, which finishes
		// this activity on a network error even though the rest of onCreate has already run.
		startHttpClient_server();

		// Get Device Models
		Log.d(TAG, "BRAND : " + Build.BRAND);
		Log.d(TAG, "MANUFACTURER : " + Build.MANUFACTURER);
		Log.d(TAG, "MODEL : " + Build.MODEL);
		Log.d(TAG, "TYPE : " + Build.TYPE);

		Log.i(TAG, "ANDROID.VERSION.RELEASE : " + Build.VERSION.RELEASE);
		Log.i(TAG, "ANDROID.VERSION.SDK : " + Build.VERSION.SDK_INT);

		// Minimum SDK check
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.app_upgrade_request), Toast.LENGTH_LONG)
					.show();
			finish();
		} else {
			Log.d(TAG, "Serial Number : " + Build.SERIAL);
			Log.d(TAG, "ANDROID ID : " + android.provider.Settings.Secure.ANDROID_ID);
			Log.d(TAG, "UUID : " + Uuid.id(this));

			// Get Country and Language
			Configuration config = getResources().getConfiguration();

			String strLanguage, strDisplayCountry, strCountry;
			// The language code from the system locale goes into MyInfo.language and also chooses
			// the label shown for Korea further down.
			Locale systemLocale = config.locale;
			strDisplayCountry = systemLocale.getDisplayCountry();
			strCountry = systemLocale.getCountry();
			strLanguage = systemLocale.getLanguage();

			Log.d(TAG, "DisplayCountry : " + strDisplayCountry);
			Log.d(TAG, "Country : " + strCountry);
			Log.d(TAG, "Language : " + strLanguage);

			// Get Device Resolution
			DisplayMetrics displayMetrics = new DisplayMetrics();
			Display display = getWindowManager().getDefaultDisplay();
			display.getMetrics(displayMetrics);
			mDeviceWidth = displayMetrics.widthPixels;
			mDeviceHeight = displayMetrics.heightPixels;

			// Pixels divided by density give the size in density-independent units. For example,
			// 1080 px at density 3.0 gives 360. These values are only logged.
			int dpiWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
			int dpiHeight = (int) (displayMetrics.heightPixels / displayMetrics.density);

			Log.d(TAG, "displayWidth: " + mDeviceWidth + "  displayHeight: "
					+ mDeviceHeight);

			Log.d(TAG, "displayDensity: " + displayMetrics.density
					+ "  displayDensityDpi: " + displayMetrics.densityDpi);

			Log.d(TAG, "dpiWidth: " + dpiWidth + "  dpiHeight: " + dpiHeight);

			Log.d(TAG, "Window display id: " + display.getDisplayId());
			Log.d(TAG, "Window refresh rate: " + display.getRefreshRate());

			// Get Telephone Info
			TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			// Get Wifi Mac info
			WifiManager wfmanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wfmanager.getConnectionInfo();

			// Check Network
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network the screen shows a toast and finishes. Everything below,
			// including the buttons, exists only when some network is up.
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo == null) {
				Log.e(TAG, "should open network on the device");

				// device opens network connetion
				Toast.makeText(getApplicationContext(),
						getString(R.string.network_connect_request),
						Toast.LENGTH_LONG).show();

				finish();

			} else {

				Log.d(TAG, " MDN Number " + mTelephonyManager.getLine1Number());
				Log.d(TAG, " —— " + mTelephonyManager.getDeviceId());
				Log.d(TAG, " MAC Address " + info.getMacAddress());

				// The network operator's country code chooses the location path below: "cn" for
				// China, "kr" for Korea, an empty string for an unknown country, and a toast for
				// any other country.
				String countryiso = mTelephonyManager.getNetworkCountryIso();
				Log.d(TAG, " Country Code " + countryiso);
				Log.d(TAG, " SIM Country Code "
						+ mTelephonyManager.getSimCountryIso());
				Log.d(TAG, " Network Operator MCC+MNC "
						+ mTelephonyManager.getNetworkOperator());
				Log.d(TAG, " Network Operator Name "
						+ mTelephonyManager.getNetworkOperatorName());
				Log.d(TAG, " Subsriber ID "
						+ mTelephonyManager.getSubscriberId());
				Log.d(TAG, " SIM Card State " + mTelephonyManager.getSimState());
				Log.d(TAG, " Phone number "
						+ mTelephonyManager.getLine1Number());

				ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				Log.d(TAG, " Memory per process : "
						+ activityManager.getMemoryClass() + "MB");

				// Get preference - MyName, Type, Nickname
				mMyname = AppSharedPreferences.getStringSharedPreferences(this,
						"myname");
				mType = AppSharedPreferences.getStringSharedPreferences(this,
						"logintype");
				mNickname = AppSharedPreferences.getStringSharedPreferences(
						this, "nickname");
				MyInfo.myname = mMyname;
				MyInfo.app_name = getResources().getString(R.string.app_name);
				MyInfo.app_ver = pi.versionName;
				MyInfo.device_model = Build.MODEL;
				MyInfo.imei = mTelephonyManager.getDeviceId();
				MyInfo.wifi_mac = info.getMacAddress();
				MyInfo.uuid = Uuid.id(this);
				MyInfo.sim_country = mTelephonyManager.getSimCountryIso();
				MyInfo.phone_no = mTelephonyManager.getLine1Number();
				MyInfo.net_operator = mTelephonyManager.getNetworkOperator();
				MyInfo.sdk_version = String.valueOf(Build.VERSION.SDK_INT);
				MyInfo.net_type = String.valueOf(networkInfo.getType());
				MyInfo.cellular = String.valueOf(mTelephonyManager
						.getNetworkType());
				MyInfo.current_country = mTelephonyManager
						.getNetworkCountryIso();
				MyInfo.language = strLanguage;
				MyInfo.display_width = String.valueOf(mDeviceWidth);
				MyInfo.display_height = String.valueOf(mDeviceHeight);

				// Get network type
				// If Cellular network - going or coming network type
				if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					Utils utils = new Utils();
					mNetworkType = utils.getNetworkClass(this);
				}
				Log.i(TAG, "NetworkType : " + mNetworkType);

				// Adjust image sizes according to screen width
				mImageWidth = mDeviceWidth
						- getResources().getDimensionPixelSize(
								R.dimen.horizontal_margin) * 2;
				mImageHeightTarget = mImageWidth * 9 / 16;
				mImageHeightCurrent = mImageWidth * 3 / 4;
				Log.d(TAG, "imgWidth:" + mImageWidth + "  mImageHeightTarget:"
						+ mImageHeightTarget + "  mImageHeightCurrent:"
						+ mImageHeightCurrent);

				// For example, 573 minus a 16 px activity_vertical_margin gives 557 px of top
				// padding for the dot row.
				mPointMargin = mImageHeightTarget
						- getResources().getDimensionPixelSize(
								R.dimen.activity_vertical_margin);

				// The rects start at 0,0, so setting right and bottom makes them exactly the image
				// box sizes.
				mRectFTarget.right = mImageWidth;
				mRectFTarget.bottom = mImageHeightTarget;
				mRectFCurrent.right = mImageWidth;
				mRectFCurrent.bottom = mImageHeightCurrent;

				RelativeLayout firstPageTop = (RelativeLayout) findViewById(R.id.firstPageTop);
				ViewGroup.LayoutParams paramsTop = firstPageTop
						.getLayoutParams();
				// Each panel is its image height plus a vertical margin above and below. For
				// example, 573 + 2*16 gives a top panel height of 605.
				paramsTop.height = mImageHeightTarget
						+ getResources().getDimensionPixelSize(
								R.dimen.vertical_margin) * 2;
				firstPageTop.setLayoutParams(paramsTop);

				RelativeLayout firstPageBottom = (RelativeLayout) findViewById(R.id.firstPageBottom);
				ViewGroup.LayoutParams paramsBottom = firstPageBottom
						.getLayoutParams();
				paramsBottom.height = mImageHeightCurrent
						+ getResources().getDimensionPixelSize(
								R.dimen.vertical_margin) * 2;
				firstPageBottom.setLayoutParams(paramsBottom);

				// The inflater and both AQuery instances must exist before
				// startHttpClient_recommend and startHttpClient_current run, because their
				// callbacks use them.
				mInflater = LayoutInflater.from(this);
				mAQueryCurrent = new AQuery(this);
				mAQueryTarget = new AQuery(this);

				// Recommend
				startHttpClient_recommend();

				// Current
				mLocationCurrentTime = System.currentTimeMillis();
				mLocationStartTime = AppSharedPreferences
						.getLongSharedPreferences(this, "location_start_time");
				// The lifetime starts again only when the current info has expired and is got again below
				if ((mLocationCurrentTime - mLocationStartTime) > (GlobalAppConstant.LOCATION_LIFETIME * 1000)) {
					AppSharedPreferences.setLongSharedPreferences(this, "location_start_time",
							mLocationCurrentTime);
				}

				Log.d(TAG, "Current City :" + AppSharedPreferences.getStringSharedPreferences(this, "current_city_name"));
				Log.d(TAG, "Current Weather :" + AppSharedPreferences.getStringSharedPreferences(this, "current_weather"));

				// Looked up before both branches, because the cached path and every fresh path
				// write into these views.
				mTxtViewArea = (TextView) findViewById(R.id.txtviewCurrentArea);
				mTxtviewCurrentTemperature = (TextView) findViewById(R.id.txtviewCurrentTemperature);
				mTxtViewTodayTemperature = (TextView) findViewById(R.id.txtviewTodayTemperature);

				// If current countryname is saved or awhile ago -> get current
				// info again
				if (!((mLocationCurrentTime - mLocationStartTime) > (GlobalAppConstant.LOCATION_LIFETIME * 1000))) {

					Log.d(TAG, "Time for location doesn't expire");

					mCurrentCountryName = AppSharedPreferences.getStringSharedPreferences(this, "current_country_name");
					mCurrentCityName = AppSharedPreferences.getStringSharedPreferences(this, "current_city_name");

					mTxtViewArea.setText(mCurrentCityName);

					String current_city_weather = AppSharedPreferences.getStringSharedPreferences(this, "current_weather");
					String today_city_weather = AppSharedPreferences.getStringSharedPreferences(this, "today_weather");

					// Weather strings built in onActivityResult from missing extras contain the
					// text "null", since Java string concatenation turns null into that text. Such
					// strings hide both weather views instead of being shown.
					if (!(current_city_weather.contains("null") || today_city_weather.contains("null"))) {
						mTxtviewCurrentTemperature.setText(current_city_weather);
						mTxtViewTodayTemperature.setText(today_city_weather);
					} else {
						mTxtviewCurrentTemperature.setVisibility(View.GONE);
						mTxtViewTodayTemperature.setVisibility(View.GONE);
					}

					startHttpClient_current(mCurrentCountryName, mCurrentCityName);

				} else {

					Log.d(TAG, "Time expires - " + mLocationCurrentTime + " : " + mLocationStartTime);

					// Once expired, the network country code becomes the current country. It is
					// saved to preferences only in the China and Korea branches.
					mCurrentCountryName = countryiso;

					if (countryiso.equalsIgnoreCase("cn")) { // If china

						Log.d(TAG, "In China");

						AppSharedPreferences.setStringSharedPreferences(this, "current_country_name", mCurrentCountryName);

						mTxtViewArea.setText(getString(R.string.china));

						mLocationManagerProxy = LocationManagerProxy
								.getInstance(MainActivity.this);

						// Asks AMap for live weather. The answer arrives in onWeatherLiveSearched,
						// which then requests the forecast and the location picture.
						mLocationManagerProxy.requestWeatherUpdates(
								LocationManagerProxy.WEATHER_TYPE_LIVE,
								MainActivity.this);

						Intent multiMapMainChinaIntent = new Intent(
								getApplicationContext(),
								MultiMapMainChina.class);

						// With FLAG_ACTIVITY_NO_HISTORY the map activity is not kept in the back
						// stack. Its city result returns under CHINA_CITY_NAME_REQUEST.
						multiMapMainChinaIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivityForResult(multiMapMainChinaIntent,
								CHINA_CITY_NAME_REQUEST);

					} else if (countryiso.equalsIgnoreCase("kr")) { // If Korea

						Log.i(TAG, "Korea : " + countryiso);

						AppSharedPreferences.setStringSharedPreferences(this, "current_country_name",
								mCurrentCountryName);

						// Current Korea
						mTxtViewArea = (TextView) findViewById(R.id.txtviewCurrentArea);
						// The label depends on the system language: a string resource for Chinese,
						// the Korean name for Korean, and "Korea" for any other language.
						if (strLanguage.equalsIgnoreCase("zh")) {
							mTxtViewArea.setText(getString(R.string.korea));
						} else if (strLanguage.equalsIgnoreCase("ko")) {
							mTxtViewArea.setText("한국");
						} else {
							mTxtViewArea.setText("Korea");
						}

						// The global map activity opens only on Gingerbread (API 9) and later. On
						// older versions the Korea label stays, but no city or picture is looked
						// up.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

							Intent multiMapMainGlobalIntent = new Intent(
									getApplicationContext(),
									MultiMapMainGlobal.class);

							multiMapMainGlobalIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivityForResult(multiMapMainGlobalIntent,
									GLOBAL_CITY_NAME_REQUEST);

						} else {
							Log.e(TAG,
									"Since current SDK version is lower than 9, it doesn't show current location");
						}

					} else if (countryiso.equalsIgnoreCase("")) { // If unknown
																	// country
						Log.i(TAG,
								"Unknown country from Cellular Network");

						// An empty country code means the cellular network gave no country, so the
						// active network is read again. Only Wi-Fi leads to the IP lookup, while a
						// mobile network just logs.
						connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo NetworkInfo = connectivityManager
								.getActiveNetworkInfo();

						if (NetworkInfo == null) {
							Log.e(TAG, "Network is not connected");

							// device opens network connetion
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.network_connect_request),
									Toast.LENGTH_LONG).show();

						} else {
							if (NetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) { // Cellular
																							// network
							
								Log.i(TAG,
										"Cellular Network is connected");
								
							} else if (NetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) { // Wifi
																								// Network
								
								// Get current country and request weather
								startHttpClient_country();
								
							} else {

								// device opens network connetion
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.faster_network_connect_request),
										Toast.LENGTH_LONG).show();
								// This return leaves onCreate before the button listeners, the
								// shortcut check and the push initialization below are set up.
								return;

							}
						}

					} else { // If other country

						// For any other country code, only a toast is shown. No location picture
						// or weather is requested on this path.
						Toast.makeText(getApplicationContext(),
								getString(R.string.unknown_country),
								Toast.LENGTH_LONG).show();
					}

				}

				/** Upload Button -> Upload Photo **/
				mImgbtnUpload = (ImageButton) findViewById(R.id.imgbtnUpload);
				// When no user name is stored, login opens under PHOTO_UPLOAD_LOGIN_REQUEST, and
				// onActivityResult opens the upload screen on RESULT_OK. Otherwise the upload
				// screen opens directly. mMyname is read at click time, so onResume's refresh
				// applies here.
				mImgbtnUpload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mMyname.equals("")) {
							Intent loginIntent = new Intent(
									getApplicationContext(), LoginActivity.class);
							startActivityForResult(loginIntent,
									PHOTO_UPLOAD_LOGIN_REQUEST);
						} else {
							Intent uploadIntent = new Intent(
									getApplicationContext(),
									UploadMainActivity.class);
							uploadIntent
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(uploadIntent);
						}
					}
				});
				/** End **/

				/** Displays Photo **/
				mImgbtnHotplace = (ImageButton) findViewById(R.id.imgbtnHotPlace);
				// Passes the user name, which may be empty, to the photo screen. onActivityResult
				// has no branch for PHOTO_DISPLAY_REQUEST, so the return only plays the airplane
				// animation.
				mImgbtnHotplace.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent displayIntent = new Intent(
								getApplicationContext(),
								PhotoDisplayActivity.class);
						displayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						displayIntent.putExtra("username", mMyname);
						startActivityForResult(displayIntent,
								PHOTO_DISPLAY_REQUEST);
					}
				});
				/** End **/

				/** My page **/
				mImgbtnMypage = (ImageButton) findViewById(R.id.imgbtnMyPage);
				// Same login gate as the Upload button, but under MYPAGE_LOGIN_REQUEST. A
				// successful login in onActivityResult opens MyPageActivity.
				mImgbtnMypage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG, "mMyname : " + mMyname);

						if (mMyname.equals("")) {
							Log.d(TAG, "Mypage button is clicked -> LoginActivity");
							Intent loginIntent = new Intent(
									getApplicationContext(), LoginActivity.class);
							startActivityForResult(loginIntent,
									MYPAGE_LOGIN_REQUEST);
						} else {
							Log.d(TAG, "Mypage button is clicked -> MyPageActivity");
							Intent myPageIntent = new Intent(
									getApplicationContext(), MyPageActivity.class);
							myPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(myPageIntent);
						}
					}
				});
				/** End **/

				/** China Main **/
				mImgbtnChina = (ImageButton) findViewById(R.id.imgbtnChina);
				// Opens the China screen in "hotplace" mode, with the localized China name as its
				// title.
				mImgbtnChina.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent chinaMainIntent = new Intent(
								getApplicationContext(), ChinaMainActivity.class);
						chinaMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						chinaMainIntent.putExtra("mode", "hotplace");
						chinaMainIntent.putExtra("name", getString(R.string.china));
						startActivity(chinaMainIntent);
					}
				});
				/** End **/

				/** Search page **/
				mImgbtnSearch = (ImageButton) findViewById(R.id.imgbtnSearch);
				// The search button is made visible here, so it shows only when setup reaches this
				// point.
				mImgbtnSearch.setVisibility(View.VISIBLE);
				mImgbtnSearch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent searchMainIntent = new Intent(
								getApplicationContext(), SearchActivity.class);

						searchMainIntent.putExtra("mode", "hotplace");
						searchMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						startActivity(searchMainIntent);
					}
				});
				/** End **/

				/* initial value set */
				SharedPreferences shortcutpref = getApplicationContext()
						.getSharedPreferences("shortcut",
								Context.MODE_PRIVATE);

				// The "iscreated" flag defaults to false, and createDeskShortCut sets it to true.
				// The shortcut broadcast therefore goes out once per app data.
				if (shortcutpref.getBoolean("iscreated", false) == false) {
					createDeskShortCut();
				}

				// Initialize push service
				PushManager.getInstance().initialize(this.getApplicationContext());
				
			}
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		// Reloads the login on every resume, so a login or logout done in another screen is seen
		// by the button handlers. An empty user name also clears the type and nickname.
		super.onResume();

		// Get preference - Myname, Type, Nickname
		mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");

		if (!mMyname.equals("")) {
			mType = AppSharedPreferences.getStringSharedPreferences(this, "logintype");
			mNickname = AppSharedPreferences.getStringSharedPreferences(this, "nickname");
		} else {
			mType = "";
			mNickname = "";
		}

		Log.d(TAG, "mMyname : " + mMyname + "  mType : " + mType + "  mNickname : " + mNickname);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Dispatches on the request code. Whatever the code, the airplane animation at the end
		// plays after each returned result.
		Log.d(TAG, "onActivityResult - request:" + requestCode + " result:" + resultCode);

		if (requestCode == CHINA_CITY_NAME_REQUEST || requestCode == GLOBAL_CITY_NAME_REQUEST) {

			// A city name came back from a map activity. The city is shown and saved, device info
			// is uploaded, and the location picture is requested. China then chains to
			// WeatherChinaActivity for temperatures.
			if (resultCode == RESULT_OK) {

				mCurrentProvinceName = data.getStringExtra("current_province_name");
				mCurrentCityName = data.getStringExtra("current_city_name");

				Log.d(TAG, "onActivityResult - mCurrentProvinceName:" + mCurrentProvinceName + " mCurrentCityName:" + mCurrentCityName);

				mTxtViewArea.setText(mCurrentCityName);
				AppSharedPreferences.setStringSharedPreferences(this, "current_city_name", mCurrentCityName);

				MyInfo.current_city = mCurrentCityName;

				// Upload device info
				String[] params = new String[20];
				params[0] = MyInfo.myname;
				params[1] = MyInfo.app_name;
				params[2] = MyInfo.app_ver;
				params[3] = MyInfo.device_model;
				params[4] = MyInfo.imei;
				params[5] = MyInfo.wifi_mac;
				params[6] = MyInfo.uuid;
				params[7] = MyInfo.sim_country;
				params[8] = MyInfo.phone_no;
				params[9] = MyInfo.net_operator;
				params[10] = MyInfo.sdk_version;
				params[11] = MyInfo.net_type;
				params[12] = MyInfo.cellular;
				params[13] = MyInfo.current_country;
				params[14] = MyInfo.current_city;
				params[15] = MyInfo.latitude;
				params[16] = MyInfo.longitude;
				params[17] = MyInfo.language;
				params[18] = MyInfo.display_width;
				params[19] = MyInfo.display_height;
				upload_info(params);

				startHttpClient_current(MyInfo.current_country,
						MyInfo.current_city);

				if (requestCode == CHINA_CITY_NAME_REQUEST) { // If China

					// The weather activity is addressed by package plus class name. Its reply
					// comes back under CHINA_CITY_WEATHER_REQUEST with temperature extras.
					Intent weatherChinaIntent = new Intent();

					weatherChinaIntent.putExtra("current_province_name", mCurrentProvinceName);
					weatherChinaIntent.putExtra("current_city_name", mCurrentCityName);

					weatherChinaIntent.setComponent(new ComponentName(
							getApplication().getPackageName(),
							getApplication().getPackageName()
									+ ".WeatherChinaActivity"));
					startActivityForResult(weatherChinaIntent,
							CHINA_CITY_WEATHER_REQUEST);
				}

			} else if (resultCode == RESULT_CANCELED) {

				// Upload device info
				String[] params = new String[20];
				params[0] = MyInfo.myname;
				params[1] = MyInfo.app_name;
				params[2] = MyInfo.app_ver;
				params[3] = MyInfo.device_model;
				params[4] = MyInfo.imei;
				params[5] = MyInfo.wifi_mac;
				params[6] = MyInfo.uuid;
				params[7] = MyInfo.sim_country;
				params[8] = MyInfo.phone_no;
				params[9] = MyInfo.net_operator;
				params[10] = MyInfo.sdk_version;
				params[11] = MyInfo.net_type;
				params[12] = MyInfo.cellular;
				params[13] = MyInfo.current_country;
				params[14] = "";
				params[15] = "";
				params[16] = "";
				params[17] = MyInfo.language;
				params[18] = MyInfo.display_width;
				params[19] = MyInfo.display_height;
				upload_info(params);

				startHttpClient_current(MyInfo.current_country, "");
				mTxtViewArea.setVisibility(View.GONE);
			}
		} else if (requestCode == CHINA_CITY_WEATHER_REQUEST || requestCode == GLOBAL_CITY_WEATHER_REQUEST) {
			// For example, extras 25, a weather text, 18 and 27 become the lines "25℃ " plus the
			// weather text, and "18~27℃". The same strings are saved for the cached path in
			// onCreate.
			if (resultCode == RESULT_OK) {

				String current_city_temp, current_city_weather, lowest_city_temp, highest_city_temp;
				current_city_temp = data.getStringExtra("current_city_temp");
				current_city_weather = data.getStringExtra("current_city_weather");
				lowest_city_temp = data.getStringExtra("lowest_city_temp");
				highest_city_temp = data.getStringExtra("highest_city_temp");

				mTxtviewCurrentTemperature.setText(current_city_temp + "℃ "
						+ current_city_weather);
				mTxtViewTodayTemperature.setText(lowest_city_temp + "~"
						+ highest_city_temp + "℃");

				// Only the in-memory start time changes here. The stored "location_start_time"
				// keeps the value written in onCreate.
				mLocationStartTime = System.currentTimeMillis();
				Log.d(TAG, "Time is saved : " + mLocationStartTime);

				AppSharedPreferences.setStringSharedPreferences(this, "current_weather", current_city_temp
						+ "℃ " + current_city_weather);
				AppSharedPreferences.setStringSharedPreferences(this, "today_weather", lowest_city_temp + "~"
						+ highest_city_temp + "℃");

			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled weather lookup hides both temperature views rather than leaving old
				// or empty text.
				mTxtviewCurrentTemperature.setVisibility(View.GONE);
				mTxtViewTodayTemperature.setVisibility(View.GONE);
			}
		} else if (requestCode == PHOTO_UPLOAD_LOGIN_REQUEST) {
			// The login screen reports success with RESULT_OK. Only then does the upload screen
			// open, so the user lands where they first tapped.
			if (resultCode == RESULT_OK) {
				Intent uploadIntent = new Intent(getApplicationContext(), UploadMainActivity.class);
				uploadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(uploadIntent);
			}
		} else if (requestCode == MYPAGE_LOGIN_REQUEST) {
			if (resultCode == RESULT_OK) {
				Intent myPageIntent = new Intent(getApplicationContext(), MyPageActivity.class);
				myPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(myPageIntent);
			}
		}

		ImageView img = (ImageView) findViewById(R.id.imgviewAirplane);
		// Moves the airplane image from its place to one of its own widths to the right over 5000
		// ms. fillAfter is not set, so the image returns to its start when the animation ends.
		TranslateAnimation ani = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		ani.setDuration(5000);
		img.startAnimation(ani);

	}

	/**
	 * Posts the 20 strings as form fields param0 to param19 to SERVER_USER_START. Indexes 1 and 14
	 * are URL-encoded here and again by UrlEncodedFormEntity. A space in a city therefore becomes
	 * "+" and then "%2B" on the wire. The array must hold at least 20 elements.
	 */
	protected void upload_info(String[] strings) {
		String url = GlobalAppConstant.SERVER_USER_START;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		// An exception from either encode call is only printed, and the affected strings are
		// posted as they are.
		try {
			strings[1] = URLEncoder.encode(strings[1], "UTF-8");
			strings[14] = URLEncoder.encode(strings[14], "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < 20; i++) {
			nvps.add(new BasicNameValuePair("param" + i, strings[i]));
		}

		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		AQuery aQuery = new AQuery(this);

		aQuery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				Log.d(TAG, "url : " + url + "   status : " + status.getMessage());
				if (json != null) {
					// optInt returns 0 when "id" is missing, so a reply without an id is logged as
					// a success message, not as an error.
					if (json.optInt("id") >= 0) {
						Log.d(TAG, "getJson :" + json.optString("msg"));
					} else {
						Log.d(TAG, "getJson :" + json.optString("errormsg"));
					}
				} else {
					Log.e(TAG, "Ajax callback error : json null");
				}
			}

		});

	}

	/**
	 * Checking Server Alive
	 */
	private void startHttpClient_server() {

		Log.d(TAG, "startHttpClient_server");

		// A GET with no params and a 5-second timeout. weakHandler makes AQuery call
		// callback_server by its name, so renaming that method or changing its signature breaks
		// the link.
		String url = GlobalAppConstant.SERVER_HOST2;

		Map<String, Object> params = null;

		AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>();
		callback.type(JSONObject.class).weakHandler(this, "callback_server").timeout(5000);

		AQuery aQuery = new AQuery(this);
		aQuery.ajax(url, params, JSONObject.class, callback);
	}

	/**
	 * Any status other than NETWORK_ERROR counts as reachable, including HTTP error codes such as
	 * 404. Only a failed connection shows the toast and finishes the screen.
	 */
	public void callback_server(String url, JSONObject json, AjaxStatus status) {

		Log.d(TAG, "getError() ： " + status.getError());
		
		if (status.getCode() != NETWORK_ERROR) {
			Log.d(TAG, "Can connect to " + url + "  getCode : " + status.getCode());

		} else {
			Log.d(TAG, "Can not connect to " + url + "  getCode : " + status.getCode());
			Toast.makeText(getApplicationContext(), getString(R.string.network_connection_problem), Toast.LENGTH_LONG).show();
			
			finish();
		}
	}

	/**
	 * Paints the dot at position purple and every other dot white. For example, with 3 dots and
	 * position 1, dots 0 and 2 turn white. position must lie between 0 and mImageViews.length - 1,
	 * and the recommend callback must already have built mImageViews.
	 */
	public static void changePoints(int position) {
		for (int i = 0; i < mImageViews.length; i++) {
			mImageViews[position].setBackgroundResource(R.drawable.scroll_dot_purple);
			if (position != i) {
				mImageViews[i].setBackgroundResource(R.drawable.scroll_dot_white);
			}
		}
	}

	/**
	 * Posts the app name, version, user name and network type to SERVER_RECOMMEND. The reply is an
	 * array of recommended places, and its first element also carries the latest app version, link
	 * and update text.
	 */
	private void startHttpClient_recommend() {

		String url = GlobalAppConstant.SERVER_RECOMMEND;

		Log.d(TAG, "startHttpClient_recommend : " + url);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		nvps.add(new BasicNameValuePair("appName", MyInfo.app_name));
		nvps.add(new BasicNameValuePair("appVer", MyInfo.app_ver));
		nvps.add(new BasicNameValuePair("myname", mMyname));
		nvps.add(new BasicNameValuePair("network_type", "" + mNetworkType));

		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mAQueryTarget.ajax(url, params, JSONArray.class, new AjaxCallback<JSONArray>() {
			@Override
			public void callback(String url, JSONArray jsonArray, AjaxStatus status) {
				mGallery = (LinearLayout) findViewById(R.id.lnrLayoutTarget);

				if (jsonArray != null) {
					
					try {
						// Versions are compared as decimals, so "1.3" beats "1.2", but "1.10"
						// parses as 1.1. A missing or non-numeric version throws, the exception is
						// only printed, and the carousel is still built.
						double remoteVersion = Double.parseDouble(jsonArray.getJSONObject(0).optString("app_ver"));
						double localVersion = Double.parseDouble(MyInfo.app_ver);
						String appLink = jsonArray.getJSONObject(0).optString("app_link");
						String appUpdateContent = jsonArray.getJSONObject(0).optString("app_update_content");
						if (remoteVersion > localVersion) {
							UpdateManager updateManager = new UpdateManager(MainActivity.this, appLink, appUpdateContent);
							updateManager.checkUpdateInfo();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Each array element gets one dot and one inflated item view, and the first
					// dot starts purple. The carousel and the dot row are filled in the same
					// order, so child i matches dot i.
					mImageViews = new ImageView[jsonArray.length()];
					mViewGroupPoints = (ViewGroup) findViewById(R.id.viewGroup);

					for (int i = 0; i < jsonArray.length(); i++) {

						mImageViews[i] = new ImageView(MainActivity.this);
						mImageViews[i].setVisibility(View.VISIBLE);

						if (i == 0) {
							mImageViews[i].setBackgroundResource(R.drawable.scroll_dot_purple);
						} else {
							mImageViews[i].setBackgroundResource(R.drawable.scroll_dot_white);
						}

						final JSONObject json = jsonArray.optJSONObject(i);
						Log.d(TAG, "json: " + json);

						// Inflated against mGallery for its layout params but not attached. The
						// view is added at the end of the loop, after its image and click handler
						// are set.
						View view = mInflater.inflate(R.layout.coolshowyou_recommend, mGallery, false);
						view.setMinimumWidth(mImageWidth);
						view.setMinimumHeight(mImageHeightTarget);

						mAQueryTarget.id(view.findViewById(R.id.txtviewTargetArea)).text(json.optString("name"));

						String path;
						// Portrait checks the width and landscape the height. Above
						// RESOLUTION_MIDDLE the full img_main is used. Above RESOLUTION_LOW, "!w"
						// plus RESOLUTION_MIDDLE is appended. Otherwise "!w" plus RESOLUTION_LOW
						// is appended.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							if (Double.valueOf(mDeviceWidth) > GlobalAppConstant.RESOLUTION_MIDDLE) {
								path = json.optString("img_main");
							} else if (Double.valueOf(mDeviceWidth) > GlobalAppConstant.RESOLUTION_LOW) {
								path = json.optString("img_main") + "!w"
										+ Integer.toString(GlobalAppConstant.RESOLUTION_MIDDLE);
							} else {
								path = json.optString("img_main") + "!w"
										+ Integer.toString(GlobalAppConstant.RESOLUTION_LOW);
							}
						} else { // Landscape
							if (Double.valueOf(mDeviceHeight) > GlobalAppConstant.RESOLUTION_MIDDLE) {
								path = json.optString("img_main");
							} else if (Double.valueOf(mDeviceHeight) > GlobalAppConstant.RESOLUTION_LOW) {
								path = json.optString("img_main") + "!w"
										+ Integer.toString(GlobalAppConstant.RESOLUTION_MIDDLE);
							} else {
								path = json.optString("img_main") + "!w"
										+ Integer.toString(GlobalAppConstant.RESOLUTION_LOW);
							}
						}

						Log.d(TAG, "recommend path : " + path);
						// A non-null file means AQuery already cached this exact path. It is then
						// loaded from disk. Otherwise it is fetched from the URL with memory and
						// file caching on.
						File file = mAQueryTarget.getCachedFile(path);

						if (file == null) {

							mAQueryTarget.id(view
									.findViewById(R.id.imgviewTarget)).image(
									path,
									true,
									true,
									0,
									0,
									new BitmapAjaxCallback() {
										@Override
										protected void callback(String url,
												ImageView iv, Bitmap bm,
												AjaxStatus status) {
											// Only a decoded bitmap is used. It is scaled to the
											// carousel box, wrapped in a rounded ImageHelper, and
											// set as the drawable on Jelly Bean and later, or as
											// the background with the target rect before that.
											if (bm != null) {
												Bitmap bitmap = Bitmap
														.createScaledBitmap(
																bm,
																mImageWidth,
																mImageHeightTarget,
																true);
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
													iv.setImageDrawable(new ImageHelper(
															bitmap,
															GlobalAppConstant.PHOTO_ROUND_PIXEL));
												} else {
													setBackground(
															iv,
															new ImageHelper(
																	bitmap,
																	GlobalAppConstant.PHOTO_ROUND_PIXEL,
																	mRectFTarget));
												}
											}
										}
									}).visible().clicked(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									// The click reads "type" to choose a screen. "attraction" goes
									// to AttractionActivity with its code as id, while "city" and
									// "province" go to ChinaMainActivity with that mode.
									// "country", "advertise" and any other type leave intent null,
									// so nothing opens.
									String name = json.optString("name");
									String type = json.optString("type");

									Intent intent = null;
									if (type.equals("attraction")) {
										intent = new Intent(MainActivity.this,
												AttractionActivity.class);
										intent.putExtra("name", name);
										intent.putExtra("id",
												json.optString("code"));
									} else if (type.equals("city")) {
										intent = new Intent(MainActivity.this,
												ChinaMainActivity.class);
										intent.putExtra("mode", type);
										intent.putExtra("cityname", name);
										intent.putExtra("citycode",
												json.optString("code"));
									} else if (type.equals("province")) {
										intent = new Intent(MainActivity.this,
												ChinaMainActivity.class);
										intent.putExtra("mode", type);
										intent.putExtra("provincename", name);
										intent.putExtra("citycode",
												json.optString("code"));
									} else if (type.equals("country")) {
									} else if (type.equals("advertise")) {
									}

									if (intent != null) {
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}
								}
							});

						} else {
							// Same scaling, rounding and click routing as the download branch
							// above, but the bitmap comes from the cached file.
							mAQueryTarget.id(view
									.findViewById(R.id.imgviewTarget))
									.image(file, true, 0,
											new BitmapAjaxCallback() {
												@Override
												protected void callback(
														String url,
														ImageView iv, Bitmap bm,
														AjaxStatus status) {
													if (bm != null) {
														Bitmap bitmap = Bitmap
																.createScaledBitmap(
																		bm,
																		mImageWidth,
																		mImageHeightTarget,
																		true);
														if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
															iv.setImageDrawable(new ImageHelper(
																	bitmap,
																	GlobalAppConstant.PHOTO_ROUND_PIXEL));
														} else {
															setBackground(
																	iv,
																	new ImageHelper(
																			bitmap,
																			GlobalAppConstant.PHOTO_ROUND_PIXEL,
																			mRectFTarget));
														}
													}
												}
											}).visible()
									.clicked(new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											String name = json.optString("name");
											String type = json.optString("type");

											Intent intent = null;
											if (type.equals("attraction")) {
												intent = new Intent(
														MainActivity.this,
														AttractionActivity.class);
												intent.putExtra("name", name);
												intent.putExtra("id",
														json.optString("code"));
											} else if (type.equals("city")) {
												intent = new Intent(
														MainActivity.this,
														ChinaMainActivity.class);
												intent.putExtra("mode", type);
												intent.putExtra("cityname",
														name);
												intent.putExtra("citycode",
														json.optString("code"));
											} else if (type.equals("province")) {
												intent = new Intent(
														MainActivity.this,
														ChinaMainActivity.class);
												intent.putExtra("mode", type);
												intent.putExtra("provincename",
														name);
												intent.putExtra("citycode",
														json.optString("code"));
											} else if (type.equals("country")) {
											} else if (type.equals("advertise")) {
											}

											if (intent != null) {
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
											}
										}
									});
						}

						// The padding is reapplied on every pass with the same value. addView
						// appends dot i after the earlier dots.
						mViewGroupPoints.setPadding(0, mPointMargin, 0, 0);
						mViewGroupPoints.addView(mImageViews[i]);

						mGallery.addView(view);
					}

					// The dots follow the item under the middle of the carousel as it scrolls.
					final View scroller = (View) mGallery.getParent();
					scroller.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
						@Override
						public void onScrollChanged() {
							int i = 0;
							while (i < mImageViews.length - 1
									&& mGallery.getChildAt(i).getRight() <= scroller.getScrollX() + scroller.getWidth() / 2) {
								i++;
							}
							changePoints(i);
						}
					});
				} else {
					Log.e(TAG, "recommend jsonArray null");
				}
			}
		});
	}

	/**
	 * Posts the country and city to SERVER_CURRENT_CITY and shows the returned picture in the
	 * current-location box. The city is URL-encoded here and again by the form entity, while the
	 * country is sent as given.
	 */
	private void startHttpClient_current(String country, String city) {

		String url = GlobalAppConstant.SERVER_CURRENT_CITY;

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		try {
			// An encode failure is only printed, and the city is then sent unencoded.
			city = URLEncoder.encode(city, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		nvps.add(new BasicNameValuePair("country", country));
		nvps.add(new BasicNameValuePair("city", city));
		nvps.add(new BasicNameValuePair("network_type", "" + mNetworkType));

		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mAQueryCurrent.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, final JSONObject json, AjaxStatus status) {

				Log.d(TAG, "url : " + url + "   status : " + status.getMessage());
				if (json != null) {
					Log.d(TAG, "getJson :" + json.optString("msg"));

					String path;

					// Chooses the image variant exactly as the carousel does, but against the same
					// thresholds for the larger 4:3 box.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						if (Double.valueOf(mDeviceWidth) > GlobalAppConstant.RESOLUTION_MIDDLE) {
							path = json.optString("img_main").toString();
						} else if (Double.valueOf(mDeviceWidth) > GlobalAppConstant.RESOLUTION_LOW) {
							path = json.optString("img_main").toString() + "!w"
									+ Integer.toString(GlobalAppConstant.RESOLUTION_MIDDLE);
						} else {
							path = json.optString("img_main").toString() + "!w"
									+ Integer.toString(GlobalAppConstant.RESOLUTION_LOW);
						}
					} else { // ORIENTATION_LANDSCAPE
						if (Double.valueOf(mDeviceHeight) > GlobalAppConstant.RESOLUTION_MIDDLE) {
							path = json.optString("img_main").toString();
						} else if (Double.valueOf(mDeviceHeight) > GlobalAppConstant.RESOLUTION_LOW) {
							path = json.optString("img_main").toString() + "!w"
									+ Integer.toString(GlobalAppConstant.RESOLUTION_MIDDLE);
						} else {
							path = json.optString("img_main").toString() + "!w"
									+ Integer.toString(GlobalAppConstant.RESOLUTION_LOW);
						}
					}

					Log.d(TAG, "current city path:" + path);
					File file = mAQueryCurrent.getCachedFile(path);

					if (file == null) {
						mAQueryCurrent.id(R.id.imgviewCurrent).image(
								path,
								true,
								true,
								0,
								0,
								new BitmapAjaxCallback() {
									@Override
									protected void callback(String url,
											ImageView iv, Bitmap bm,
											AjaxStatus status) {
										// Scaled to the 4:3 box and rounded. Older versions use
										// mRectFCurrent rather than the target rect.
										if (bm != null) {
											Bitmap bitmap = Bitmap
													.createScaledBitmap(bm,
															mImageWidth,
															mImageHeightCurrent,
															true);
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
												iv.setImageDrawable(new ImageHelper(
														bitmap,
														GlobalAppConstant.PHOTO_ROUND_PIXEL));
											} else {
												setBackground(
														iv,
														new ImageHelper(
																bitmap,
																GlobalAppConstant.PHOTO_ROUND_PIXEL,
																mRectFCurrent));
											}
										}
									}
								}).visible().clicked(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// An "id" of "-1" makes the click do nothing. Otherwise only a
								// country of "cn" opens ChinaMainActivity in city mode, with the
								// returned name and city code.
								if( !json.optString("id").equals( "-1" ) ){
									
									String name = json.optString("name");
									String country = json.optString("country");

									Intent intent = null;

									if (country.equals("cn")) {
										intent = new Intent(MainActivity.this,
												ChinaMainActivity.class);
										intent.putExtra("mode", "city");
										intent.putExtra("cityname", name);
										intent.putExtra("citycode",
												json.optString("citycode"));
									}

									if (intent != null) {
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}
								}
							}
						});

					} else {
						mAQueryCurrent.id(R.id.imgviewCurrent).image(
								file,
								true,
								0,
								new BitmapAjaxCallback() {
									@Override
									protected void callback(String url,
											ImageView iv, Bitmap bm,
											AjaxStatus status) {
										if (bm != null) {
											Bitmap bitmap = Bitmap
													.createScaledBitmap(bm,
															mImageWidth,
															mImageHeightCurrent,
															true);
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
												iv.setImageDrawable(new ImageHelper(
														bitmap,
														GlobalAppConstant.PHOTO_ROUND_PIXEL));
											} else {
												setBackground(
														iv,
														new ImageHelper(
																bitmap,
																GlobalAppConstant.PHOTO_ROUND_PIXEL,
																mRectFCurrent));
											}
										}
									}
								}).visible()
								.clicked(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										// Same rule as the download branch: "-1" returns at once,
										// and only "cn" builds an intent.
										if (json.optString("id").equals("-1")) {
											return;
										}
										String name = json.optString("name");
										String country = json.optString("country");
										
										Intent intent = null;

										if (country.equals("cn")) {
											intent = new Intent(MainActivity.this,
													ChinaMainActivity.class);
											intent.putExtra("mode", "city");
											intent.putExtra("cityname", name);
											intent.putExtra("citycode",
													json.optString("citycode"));
										}
										
										if (intent != null) {
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
										}
									}
								});
					}
				} else {
					Log.e(TAG, "Ajax callback error : json null");
				}
			}
		});
	}

	/**
	 * Uses setBackgroundDrawable because this path runs only below Jelly Bean, where
	 * View.setBackground (API 16) does not exist.
	 */
	private void setBackground(ImageView iv, ImageHelper imageHelper) {
		Log.d(TAG, "setBackgroundDrawable");
		iv.setBackgroundDrawable(imageHelper);
	}

	/**
	 * Looks up the country, region and city by IP with a GET. A null reply only logs. Every other
	 * outcome saves names and requests the location picture.
	 */
	private void startHttpClient_country() {

		String url = GlobalAppConstant.SERVER_CURRENT_COUNTRY_IP;

		mAQueryCurrent.ajax(url, null, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {

				Log.d(TAG, "url : " + url + "   status : " + status.getMessage());
				if (json != null) {
					Log.v(TAG, "ip: " + json.optString("ip"));
					Log.v(TAG, "country id: " + json.optString("countryid"));
					Log.v(TAG, "country: " + json.optString("country"));
					Log.v(TAG, "region: " + json.optString("region"));
					Log.v(TAG, "city: " + json.optString("city"));

					mCurrentCountryName = json.optString("country");
					mCurrentProvinceName = json.optString("region");
					mCurrentCityName = json.optString("city");

					// optString gives "" for a missing key and "null" for a JSON null, so both
					// count as an unknown country. The picture is then requested with empty
					// values, and the cached names are cleared.
					if ( (mCurrentCountryName.equals("null"))
							|| (mCurrentCountryName.equals("")) ) {
						startHttpClient_current("", "");
						mCurrentCountryName = "";
						mCurrentCityName = "";
						AppSharedPreferences.setStringSharedPreferences(MainActivity.this, "current_country_name",
								mCurrentCountryName);
						AppSharedPreferences.setStringSharedPreferences(MainActivity.this, "current_city_name",
								mCurrentCityName);
					} else {
						
						mTxtViewArea.setText("" + mCurrentCityName);
						AppSharedPreferences.setStringSharedPreferences(MainActivity.this, 
								"current_country_name", mCurrentCountryName);
						AppSharedPreferences.setStringSharedPreferences(MainActivity.this, 
								"current_city_name", mCurrentCityName);

						startHttpClient_current(mCurrentCountryName,	mCurrentCityName);

						// Any known country from the IP lookup chains to WeatherChinaActivity with
						// the region as the province. Its result returns under
						// CHINA_CITY_WEATHER_REQUEST.
						Intent weatherChinaIntent = new Intent();
						
						weatherChinaIntent.putExtra("current_province_name", mCurrentProvinceName);
						weatherChinaIntent.putExtra("current_city_name", mCurrentCityName);
		
						weatherChinaIntent.setComponent(new ComponentName(
								getApplication().getPackageName(),
								getApplication().getPackageName()
								+ ".WeatherChinaActivity"));
						
						weatherChinaIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		
						startActivityForResult(weatherChinaIntent,
								CHINA_CITY_WEATHER_REQUEST);
					}
				}
			}
		});
	}

	/**
	 * Broadcasts the launcher's INSTALL_SHORTCUT action with the app name, icon and a
	 * MAIN/LAUNCHER intent for this activity. "duplicate" false asks the launcher not to add a
	 * second copy.
	 */
	public void createDeskShortCut() {

		// create shortcut on the home screen
		Intent shortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutIntent.putExtra("duplicate", false);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));

		Parcelable icon = Intent.ShortcutIconResource.fromContext(
				getApplicationContext(), R.drawable.app_icon);

		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		Intent launcherIntent = new Intent(getApplicationContext(), MainActivity.class);
		launcherIntent.setAction("android.intent.action.MAIN");
		launcherIntent.addCategory("android.intent.category.LAUNCHER");
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
		sendBroadcast(shortcutIntent);

		/* added value set */
		SharedPreferences shortcutAddedpref = getApplicationContext()
				.getSharedPreferences("shortcut", Context.MODE_PRIVATE);

		SharedPreferences.Editor shortcutAddedPrefEditor = shortcutAddedpref
				.edit();
		// commit writes the flag synchronously, so the check in onCreate sees it on the next
		// launch.
		shortcutAddedPrefEditor.putBoolean("iscreated", true);
		shortcutAddedPrefEditor.commit();

		String sdkversion = Build.VERSION.SDK;
		// The toast shows only when the SDK string is exactly "10" (Gingerbread MR1). On other
		// versions the broadcast goes out silently.
		if (sdkversion.equals("10")) {
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.shortcut_created)
							+ getString(R.string.app_name)
							+ getString(R.string.shortcut), Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onWeatherLiveSearched(AMapLocalWeatherLive aMapLocalWeatherLive) {
		Log.d(TAG, "onWeatherLiveSearched");

		// Acts only on a non-null result with error code 0. A non-zero code just logs the message,
		// and a null result does nothing.
		if (aMapLocalWeatherLive != null
				&& aMapLocalWeatherLive.getAMapException().getErrorCode() == 0) {

			// The city from AMap overrides any earlier city and is saved for the cached path. The
			// temperature is shown only when neither the temperature nor the weather text is
			// "null".
			mCurrentCityName = aMapLocalWeatherLive.getCity();
			AppSharedPreferences.setStringSharedPreferences(MainActivity.this, "current_city_name",
					mCurrentCityName);
			
			mTxtViewArea.setText(mCurrentCityName);

			String currentTemperature = aMapLocalWeatherLive
					.getTemperature();
			String currentweather = aMapLocalWeatherLive.getWeather();

			if (currentTemperature.equals("null") || currentweather.equals("null")) {

				mTxtviewCurrentTemperature.setVisibility(View.GONE);

			} else {

				mTxtviewCurrentTemperature
						.setText(aMapLocalWeatherLive.getTemperature()
								+ "℃ ");

				ImageButton imgbtnCurrentWeather = (ImageButton) findViewById(R.id.imgbtnCurrentWeather);

				// The checks run in order. The exact match for the sleet icon comes before the
				// contains checks for the rain and snow characters, which that string also holds,
				// so reordering would send it to the rain icon. Unmatched text hides the icon.
				if (currentweather.equals("晴")) {
					imgbtnCurrentWeather
							.setImageResource(R.drawable.weather_sun);
				} else if (currentweather.equals("晴")) {
					imgbtnCurrentWeather
							.setImageResource(R.drawable.weather_suncloud);
				} else if (currentweather.equals("阴")) {
					imgbtnCurrentWeather
							.setImageResource(R.drawable.weather_suncloud2);
				} else if (currentweather.equals("多云")) {
					imgbtnCurrentWeather
							.setImageResource(R.drawable.weather_cloudy);
				} else if (currentweather.contains("雷")) {
					imgbtnCurrentWeather
							.setImageResource(R.drawable.weather_lightning);
				} else if (currentweather.equals("雨夹雪")) {
					imgbtnCurrentWeather
							.setImageResource(R.drawable.weather_snowrain);
				} else if (currentweather.contains("雨")) {
					imgbtnCurrentWeather
							.setImageResource(R.drawable.weather_rain);
				} else if (currentweather.contains("雪")) {
					imgbtnCurrentWeather
							.setImageResource(R.drawable.weather_snow);
				} else if (currentweather.contains("雾")
						|| currentweather.contains("霾")) {
					imgbtnCurrentWeather
							.setImageResource(R.drawable.weather_fog);
				} else {
					imgbtnCurrentWeather.setVisibility(View.GONE);
				}

				// The forecast is requested only after valid live weather. Its answer fills the
				// today range in onWeatherForecaseSearched.
				mLocationManagerProxy.requestWeatherUpdates(
						LocationManagerProxy.WEATHER_TYPE_FORECAST,
						MainActivity.this);

			}

			Log.d(TAG, "getCity : " + aMapLocalWeatherLive.getCity());
			Log.d(TAG, "getCityCode : " + aMapLocalWeatherLive.getCityCode());
			Log.d(TAG, "getProvince : " + aMapLocalWeatherLive.getProvince());
			Log.d(TAG, "getWeather : " + aMapLocalWeatherLive.getWeather());
			Log.d(TAG,
					"getTemperature : " + aMapLocalWeatherLive.getTemperature());
			Log.d(TAG, "getWindDir : " + aMapLocalWeatherLive.getWindDir());
			Log.d(TAG,
					"getWindPower : " + aMapLocalWeatherLive.getWindPower());
			Log.d(TAG,
					"getHumidity : " + aMapLocalWeatherLive.getHumidity());
			Log.d(TAG,
					"getReportTime : " + aMapLocalWeatherLive.getReportTime());
			
			// Requests the location picture with the saved country code, "cn" on this path, and
			// the city AMap just reported.
			startHttpClient_current(mCurrentCountryName,
					mCurrentCityName);
			
		} else if (aMapLocalWeatherLive != null) {
			Log.d(TAG, "Weather Error : "
					+ aMapLocalWeatherLive.getAMapException()
							.getErrorMessage());
		}
	}

	@Override
	public void onWeatherForecaseSearched(
			AMapLocalWeatherForecast aMapLocalWeatherForecast) {
		Log.d(TAG, "onWeatherForecaseSearched");

		String todayTemperature = null, tomorrowTemperature = null;

		// Acts only on a non-null result with error code 0. Index 0 is today and is shown; indexes
		// 1 and 2 are only logged. The list must hold at least three days.
		if (aMapLocalWeatherForecast != null
				&& aMapLocalWeatherForecast.getAMapException().getErrorCode() == 0) {

			List<AMapLocalDayWeatherForecast> forcasts = aMapLocalWeatherForecast
					.getWeatherForecast();

			// Today
			AMapLocalDayWeatherForecast forcast = forcasts.get(0);
			// Night temperature first, then day. For example, night 18 and day 27 give "18~27℃",
			// the same form onActivityResult builds from its extras.
			todayTemperature = forcast.getNightTemp() + "~" + forcast.getDayTemp() + "℃";

			mTxtViewTodayTemperature.setText(todayTemperature);

			
			Log.d(TAG, "getCity : " + forcast.getCity());
			Log.d(TAG, "getDate : " + forcast.getDate());
			Log.d(TAG, "getDayWeather : " + forcast.getDayWeather());
			Log.d(TAG, "getDayTemp : " + forcast.getDayTemp());
			Log.d(TAG, "getNightTemp : " + forcast.getNightTemp());
			Log.d(TAG, "getNightWeather : " + forcast.getNightWeather());
			Log.d(TAG, "getDayWindPower : " + forcast.getDayWindPower());

			// Tomorrow
			AMapLocalDayWeatherForecast forcast1 = forcasts.get(1);
			tomorrowTemperature = forcast1.getNightTemp() + "~" + forcast1.getDayTemp() + "℃";

			
			Log.d(TAG, "1 getCity : " + forcast1.getCity());
			Log.d(TAG, "1 getDate : " + forcast1.getDate());
			Log.d(TAG, "1 getDayWeather : " + forcast1.getDayWeather());
			Log.d(TAG, "1 getDayTemp : " + forcast1.getDayTemp());
			Log.d(TAG, "1 getNightTemp : " + forcast1.getNightTemp());
			Log.d(TAG, "1 getNightWeather : " + forcast1.getNightWeather());
			Log.d(TAG, "1 getDayWindPower : " + forcast1.getDayWindPower());

			// Tomorrow + 1
			AMapLocalDayWeatherForecast forcast2 = forcasts.get(2);

			
			Log.d(TAG, "2 Tom getCity : " + forcast2.getCity());
			Log.d(TAG, "2 Tom getDate : " + forcast2.getDate());
			Log.d(TAG, "2 Tom getDayWeather : " + forcast2.getDayWeather());
			Log.d(TAG, "2 Tom getDayTemp : " + forcast2.getDayTemp());
			Log.d(TAG, "2 Tom getNightTemp : " + forcast2.getNightTemp());
			Log.d(TAG, "2 Tom getNightWeather : " + forcast2.getNightWeather());
			Log.d(TAG, "2 Tom getDayWindPower : " + forcast2.getDayWindPower());

		}
	}

}
