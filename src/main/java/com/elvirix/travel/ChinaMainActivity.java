/*
 * Shows a two-column grid of places (hot places, provinces, cities of a province, attractions of a
 * city), pulling one JSON object per server request through AQuery and adding each one to
 * mListItems, which backs mArrayAdapter. mChinaMainMode picks the endpoint in startHttpClient, the
 * reply "mode" that is accepted, what a tap on an item does and where Back goes. startHttpClient
 * calls itself from its callback until a batch is full; after that the scroll listener starts the
 * next batch when the user nears the end of the grid, and an "eol" reply stops paging. Heart and
 * favorites counts for a city are fetched separately. The heart, favorites, upload and my-page
 * buttons send a user with no stored name to LoginActivity, and onActivityResult repeats the
 * action after a successful login.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.elvirix.travel.util.Log;
import com.elvirix.travel.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener for the bottom menu buttons in findBottomMenu, and dispatches
 * them in onClick.
 */
public class ChinaMainActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes for login round trips. ChinaMainProvince (21) and ChinaMainCity (22) also
	 * serve as request codes for SearchActivity, so these values must stay clear of those two.
	 */
	static final int HEART_LOGIN_REQUEST = 104;
	static final int FAVORITES_LOGIN_REQUEST = 105;

	static final int MYPAGE_LOGIN_REQUEST = 103;
	static final int PHOTO_UPLOAD_LOGIN_REQUEST = 102;

	private static final String TAG = "RunawayChinaMain";

	/**
	 * Values for mChinaMainMode. The province, city and attraction modes all highlight the City
	 * tab, and the city and attraction modes can show the heart and favorites bar.
	 */
	final int ChinaMainHotplace = 0;
	final int ChinaMainSeason = 1;
	final int ChinaMainProvince = 21;
	final int ChinaMainCity = 22;
	final int ChinaMainCityAttraction = 23;
	final int ChinaMainNature = 3;

	ImageButton mAppIcon;

	ImageButton mImgbtnHotplace;
	ImageButton mImgbtnCity;
	ImageButton mImgbtnSeason;
	ImageButton mImgbtnNature;
	ImageButton mImgbtnKorea;
	ImageButton mImgbtnMypage;
	RelativeLayout mRltvlayoutFavorites;
	ImageButton mImgbtnFavorites;
	RelativeLayout mRltvlayoutHeart;
	ImageButton mImgbtnHeart;
	ImageButton mImgbtnUpload;
	ImageButton mImgbtnNear;
	ImageButton mImgbtnSearch;

	String mMyname = "";
	String mType = "";
	String mNickname = "";

	private TextView mTxtviewFavoritesCount;
	private TextView mTxtviewHeartCount;

	TextView mTxtViewTitle;

	/**
	 * Current list level. The field starts at 0, which equals ChinaMainHotplace, so an intent
	 * "mode" that matches none of the branches in onCreate behaves as hot places.
	 */
	int mChinaMainMode;

	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	int mDeviceWidth = 0;
	int mDeviceHeight = 0;
	float mDensity = 0;

	HeaderGridView mHeaderGridView = null;

	/**
	 * Pixel size that every thumbnail bitmap is scaled to, set once in onCreate from the screen
	 * size at creation.
	 */
	int mImageWidth = 0;
	int mImageHeight = 0;

	/**
	 * Paging state sent as "currentLine" and "requestSize". mRequestSize is set to 1 wherever
	 * paging is reset, and mCurrentLine goes up by one for each reply and for each
	 * scroll-triggered load.
	 */
	private int mLineSize = 2;
	private int mRequestSize = 1;
	private int mCurrentLine = 0;
	/**
	 * True while a batch of chained requests is running. The scroll listener starts a load only
	 * when this is false, so it cannot stack loads on a batch that is still running.
	 */
	private boolean mIsFirstDownload = true;
	/**
	 * Length of a batch: the chain in startHttpClient stops once mDisplay_no reaches this count of
	 * 12.
	 */
	private final int mPhotoNo_1stPage = 2 * 6;
	private final int mPhotoNo_1Page = 2 * 6;
	/**
	 * The scroll listener loads more once the last visible item comes within this many items of
	 * totalItemCount.
	 */
	private final int mInadvanceDownload = 2 * 4;
	/**
	 * Replies counted in the current batch. It is reset only when a batch completes, not when the
	 * list changes, so a list started in the middle of a batch begins with the count already
	 * raised.
	 */
	private int mDisplay_no = 0;
	/**
	 * Set by an "eol" reply and cleared by any other reply. While it is set, scroll loads stop and
	 * the end-of-list toast can show mErrorMsg.
	 */
	private boolean mEOL = false;
	private String mErrorMsg = "";
	/**
	 * Whether the last grid row is fully on screen, recomputed on every onScroll call.
	 */
	private boolean mIsLastRow = false;
	private int mDownloadCount = 0;
	private double mPxToDp = 0;

	/**
	 * Wraps mListItems itself, so direct adds and removes on that list are what the grid shows
	 * after the next notifyDataSetChanged.
	 */
	private ArrayAdapter<JSONObject> mArrayAdapter;
	protected AQuery mListAq;
	/**
	 * Minimum gap between two end-of-list toasts; mToastStartTime holds the time of the last one.
	 */
	private static final int TOAST_DELAY_TIME = 2000; // millisecond
	private long mToastStartTime;

	private List<JSONObject> mListItems;

	private AQuery mAQuery;
	/**
	 * The callback of the most recent startHttpClient request. Replies to any other callback
	 * instance are ignored by an identity check.
	 */
	private AjaxCallback<JSONObject> mAjaxCallback;

	/**
	 * Heart and favorites counts as shown, or an empty string when the server count is 0.
	 */
	public String mFavouriteCount;
	public String mHeartCount;

	/**
	 * Code of the province or city reached by tapping or by Back. It is empty for a list opened
	 * from the intent or from a search result, and then Back closes the activity.
	 */
	String mHttpClientParam = "";

	/**
	 * Code of the city whose attractions are shown. It is posted by the heart and favorites
	 * requests, and Back drops its last two characters to get the province code.
	 */
	String mCitycode = "";
	String mProvincename = "";
	String mCityname = "";

	/**
	 * Stays 0 unless the active network is mobile. It is sent as "network_type" with every list
	 * request.
	 */
	private int mNetworkType = 0;

	protected void onCreate(Bundle savedInstanceState) {

		// These AQuery limits are static and apply to the whole process. They are set before the
		// first request so that they take effect for it.
		AjaxCallback.setNetworkLimit(8);

		BitmapAjaxCallback.setIconCacheLimit(20);
		BitmapAjaxCallback.setCacheLimit(40);
		BitmapAjaxCallback.setPixelLimit(960 * 720);
		BitmapAjaxCallback.setMaxPixelLimit(2000000);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.china_main);

		// The intent must carry extras with "mode"; when the bundle or its mode is absent, the
		// dereferences below throw.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		String citycode = "";
		String mode = bundle.getString("mode");
		String mypage = bundle.getString("mypage");
		String name = bundle.getString("name"); 
		
		// For "hotplace" citycode stays "", and that empty code becomes the first strID. The
		// "province" mode opens the city list of that province, and "city" opens the attraction
		// list of that city.
		if(mode.equals("hotplace")){
			mChinaMainMode = ChinaMainHotplace;
		} else if(mode.equals("province")){
			citycode = bundle.getString("citycode");
			mProvincename = bundle.getString("provincename");
			mChinaMainMode = ChinaMainCity;
		} else if(mode.equals("city")){
			citycode = bundle.getString("citycode");
			mCityname = bundle.getString("cityname");
			mChinaMainMode = ChinaMainCityAttraction;
		}
		mCitycode = citycode;

		Log.d(TAG, "cityname : " + mCityname);
		
		// An empty "myname" means no login; onClick tests for exactly that before it opens the
		// login screen.
		mMyname = AppSharedPreferences.getStringSharedPreferences(this,
				"myname");

		mType = AppSharedPreferences.getStringSharedPreferences(this,
				"logintype");

		mNickname = AppSharedPreferences.getStringSharedPreferences(this,
				"nickname");

		// Width and height are in pixels for the orientation at creation, and both the thumbnail
		// size and the image resolution choice depend on them.
		DisplayMetrics dm = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);

		mDeviceWidth = dm.widthPixels;
		mDeviceHeight = dm.heightPixels;
		mDensity = dm.density;

		ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();

		// With no active network the activity shows a toast and finishes. Nothing below runs, so
		// the views, adapter and AQuery instance are never set up.
		if (networkInfo == null) {
			
			Log.e(TAG, "should open network on the device");
			Toast.makeText(getApplicationContext(), getString(R.string.network_connect_request), Toast.LENGTH_LONG).show();
			finish();
			
		} else {

			// Determine network bandwidth
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				Utils utils = new Utils();
				mNetworkType = utils.getNetworkClass(this);
			}

			// A list opened from the favorites of my page is titled with the "name" extra; every
			// other list takes its title from its mode.
			if (mChinaMainMode == ChinaMainCity){
				if (TextUtils.isEmpty(mypage) || ( !mypage.equals("myfavorite_city")) ) {
					findTitleView(mProvincename);
				} else {
					findTitleView(name);
				}
			} else if (mChinaMainMode == ChinaMainCityAttraction) {
				findTitleView(mCityname);
			} else if (mChinaMainMode == ChinaMainHotplace) {
				if (TextUtils.isEmpty(mypage) || ( !mypage.equals("myfavorite_attraction")) ) {
					findTitleView(getString(R.string.china));
				} else {
					findTitleView(name);
				}
			} else {
				findTitleView(getString(R.string.china));
			}
			
			mAQuery = new AQuery(this);
			mAjaxCallback = new AjaxCallback<JSONObject>();

			// Two columns per row, less a horizontal margin on each side. Example: a screen 1080
			// pixels wide with a 16-pixel margin gives 540 − 32 = 508.
			mImageWidth = (mDeviceWidth / 2)
					- (getResources()
							.getDimensionPixelSize(R.dimen.horizontal_margin) * 2);
			// Height is 3/4 of the width, capped at half the screen height less the vertical
			// margin. Example: 508 wide on a 1920-pixel screen with a 32-pixel margin gives
			// min(381, 944) = 381.
			mImageHeight = Math
					.min((int) (mImageWidth * ((double) 3 / (double) 4)),
							(mDeviceHeight - getResources().getDimensionPixelSize(R.dimen.vertical_margin)) / 2);

			Log.d(TAG, "mImageWidth : " + mImageWidth + "   : "
					+ getResources().getDimensionPixelSize(R.dimen.horizontal_margin)
					+ "   mImageHeight : " + mImageHeight);

			mHeaderGridView = (HeaderGridView) findViewById(R.id.headerGridview);

			mListItems = new ArrayList<JSONObject>();
			// Starting the clock now keeps an end-of-list toast from showing in the first
			// TOAST_DELAY_TIME after creation.
			mToastStartTime = System.currentTimeMillis();

			mArrayAdapter = new ArrayAdapter<JSONObject>(this,
					R.layout.china_list_item, mListItems) {

				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					Log.v(TAG, "getView position: " + position + "  ChinaMainMode : " + mChinaMainMode);

					// The row height is set only when a view is inflated; a recycled view keeps
					// the height it already has.
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(
								R.layout.china_list_item, parent, false);
						setItemHeight(convertView);
					} 

					convertView.setBackgroundResource(R.drawable.list_item_bg);
					
					final View convertViewTemp = convertView;

					final JSONObject jsonObject = getItem(position);

					
					if (jsonObject == null) {
						Log.e(TAG, "getView jsonObject null");
					}
					
					// "eol" is read here only for logging; if the key is absent the exception is
					// caught and binding continues.
					try {
						boolean eol = (Boolean) jsonObject.get("eol");
						if (eol) {
							Log.e(TAG, "getView eol");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Binds AQuery to this row so that the id() calls below find the views inside
					// it and not elsewhere in the activity.
					AQuery aq = mAQuery.recycle(convertViewTemp);

					aq.id(R.id.thumbnailName).text(
							jsonObject.optString("name", ""));
					Log.d(TAG, "name : " + jsonObject.optString("name", ""));

					String url;
					try {

						// Pick the image resolution from the screen size along the current orientation.
						if (ChinaMainActivity.this.getBaseContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

							// mDeviceWidth * 2 / 2 is integer arithmetic equal to mDeviceWidth, so
							// a 1080-pixel width gives 360.0. Above RESOLUTION_MIDDLE the plain
							// img_main URL is used; otherwise "!w" plus the MIDDLE or LOW constant
							// is appended.
							if (Double.valueOf(mDeviceWidth * 2 / 2) / 3.0 > GlobalAppConstant.RESOLUTION_MIDDLE) {
								url = jsonObject.get("img_main").toString();
							} else if (Double.valueOf(mDeviceWidth * 2 / 2) / 3.0 > GlobalAppConstant.RESOLUTION_LOW){
								url = jsonObject.get("img_main").toString()
										+ "!w" + GlobalAppConstant.RESOLUTION_MIDDLE;

							} else {
								url = jsonObject.get("img_main").toString()
										+ "!w" + GlobalAppConstant.RESOLUTION_LOW;
							}
						} else {
							// In landscape the same thresholds are applied to the screen height
							// instead of the width.
							if (Double.valueOf(mDeviceHeight * 2 / 2) / 3.0 > GlobalAppConstant.RESOLUTION_MIDDLE) {
								url = jsonObject.get("img_main").toString();
							} else if (Double.valueOf(mDeviceHeight * 2 / 2) / 3.0 > GlobalAppConstant.RESOLUTION_LOW){
								url = jsonObject.get("img_main").toString()
										+ "!w" + GlobalAppConstant.RESOLUTION_MIDDLE;
							} else {
								url = jsonObject.get("img_main").toString()
										+ "!w" + GlobalAppConstant.RESOLUTION_LOW;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// An item without "img_main" keeps its row: its name, no image.
						aq.id(R.id.thumbnailChina).clear().id(R.id.progressChina).gone();
						return convertViewTemp;
					}

					Log.d(TAG, "path:" + url);

					// AQuery returns null when the URL is not in its file cache, and that null
					// decides between downloading and loading the file.
					File file = aq.getCachedFile(url);
					Log.d(TAG, "file: " + file);
					
					if (file == null) {
						// Downloads with both memory and file caching and a target width of 0.
						// Because a custom callback is given, the callback itself has to put the
						// bitmap into the ImageView.
						aq.id(R.id.thumbnailChina).progress(R.id.progressChina).image(url, true, true, 0, 0,
								new BitmapAjaxCallback() {
									@Override
									public void callback(String url,
											ImageView iv, Bitmap bm,
											AjaxStatus status) {

										if (bm != null) {
											Log.d(TAG, "Download mImageWidth : " + mImageWidth +
													"  mImageHeight : " + mImageHeight);
												// Each bitmap is stretched to exactly mImageWidth ×
												// mImageHeight, whatever its own aspect ratio, and
												// then wrapped in an ImageHelper with
												// PHOTO_ROUND_PIXEL.
												Bitmap bitmap = Bitmap.createScaledBitmap(bm,
														mImageWidth,
														mImageHeight, true);
												// From API 16 the wrapped bitmap becomes the image
												// drawable; older versions set it as the view
												// background through setBackground.
												if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ){
													iv.setImageDrawable(new ImageHelper(bitmap, GlobalAppConstant.PHOTO_ROUND_PIXEL));
												}else{
													setBackground(iv, new ImageHelper(bitmap, GlobalAppConstant.PHOTO_ROUND_PIXEL));
												}
												
										} else {
											// delete photo
											Log.v(TAG, "delete item : " + position + "   url : " + url);
											// A failed download removes the item the view was
											// bound to, if the list still holds it.
											mListItems.remove(jsonObject);
											
											// Rebinds the grid without the removed item, so every
											// item after it moves up one position.
											mArrayAdapter.notifyDataSetChanged();
										}
									}
								});
					} else { // Call from cache
						// A bitmap loaded from the file cache is scaled the same way as a
						// download. A null result here leaves the item in the list, unlike the
						// download path.
						aq.id(R.id.thumbnailChina).image(file, true, 0,
								new BitmapAjaxCallback() {
									@Override
									public void callback(String url,
											ImageView iv, Bitmap bm,
											AjaxStatus status) {
										if (bm != null) {
											Log.d(TAG, "Cache mImageWidth : " + mImageWidth +
															"  mImageHeight + " + mImageHeight);
												Bitmap bitmap = Bitmap.createScaledBitmap(bm,
														mImageWidth,
														mImageHeight, true);
												if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ){
													iv.setImageDrawable(new ImageHelper(bitmap, GlobalAppConstant.PHOTO_ROUND_PIXEL));
												}else{
													setBackground(iv, new ImageHelper(bitmap, GlobalAppConstant.PHOTO_ROUND_PIXEL));
												}
										}
									}
								});
					}

					return convertViewTemp;
				};
			};

					// Scroll handling: an end-of-list toast when scrolling stops, and the loading
					// of the next batch as the user nears the end.
					mAQuery.id(R.id.headerGridview)
							.scrolled( new AbsListView.OnScrollListener() {
								boolean isStartHttpClient = false;

								@Override
								public void onScrollStateChanged(
										AbsListView view, int scrollState) {
									// The toast shows only when scrolling has stopped at the last
									// row after an "eol" reply, and at most once per
									// TOAST_DELAY_TIME.
									if (scrollState == SCROLL_STATE_IDLE) {
										if (mEOL
												&& mIsLastRow
												&& (System.currentTimeMillis() - mToastStartTime) > TOAST_DELAY_TIME) { // Don't repeat the toast
																										// within
																										// TOAST_DELAY_TIME

											Toast.makeText(
													ChinaMainActivity.this,
													mErrorMsg,
													Toast.LENGTH_SHORT).show();
											mToastStartTime = System
													.currentTimeMillis();
										}
									}
								}

								@Override
								public void onScroll(AbsListView view,
										int firstVisibleItem,
										int visibleItemCount, int totalItemCount) {
									// Example for the load check below: totalItemCount 20,
									// firstVisibleItem 10 and 4 visible gives 14 ≥ 20 − 8 = 12, so
									// another batch starts. It needs a finished first batch and no
									// "eol" so far.
									Log
									.d(TAG,
									"onScroll - firstVisibleItem:"
									+ firstVisibleItem
									+ " visibleItemCount:"
									+ visibleItemCount
									+ " totalItemCount:"
									+ totalItemCount);
		
									// Load more data when the visible items reach
									// the last mInadvanceDownload items.
									if (!mEOL
											&& !mIsFirstDownload
											&& (totalItemCount > 0)
											&& (firstVisibleItem
													+ visibleItemCount >= totalItemCount
													- mInadvanceDownload)) {
										Log.d(TAG,
												"startHttpClient() mDisplay_no:"
														+ mDisplay_no);

										// Moves the server line forward before the request, on top
										// of the one step that each reply already adds.
										mCurrentLine += 1;
		
										// A list opened from the intent or a search result has no
										// mHttpClientParam (see onBackPressed); its code is in mCitycode.
										startHttpClient(mHttpClientParam.equals("") ? mCitycode : mHttpClientParam);
		
										isStartHttpClient = false;
										// Marks a batch as running so that further scroll events
										// do nothing until the chain in startHttpClient sets the
										// flag back to false.
										mIsFirstDownload = true;
		
									}
									// The last row counts as reached only when the last item is
									// among those visible and the bottom of the last child view
									// sits within the list's height.
									if ((firstVisibleItem + visibleItemCount == totalItemCount)
											&& (totalItemCount != 0)
											&& (view.getChildAt(view
													.getChildCount() - 1)
													.getBottom() <= view
													.getHeight())) {
										mIsLastRow = true;
		
									} else {
										mIsLastRow = false;
									}
		
									Log.v(TAG, "isLastRow: " + mIsLastRow);
								}
					});
			
					
			
			
			// The tab header is added to the grid first, then the adapter and item click listener
			// are attached, and the first request is made last.
			findTopMenu();
			findBottomMenu();

			mAQuery.id(R.id.headerGridview)
					.adapter(mArrayAdapter);

			mAQuery.id(R.id.headerGridview)
					.itemClicked(mItemOnClickListener);

			// First request of the list, with the code from the intent ("" for hot places).
			startHttpClient(citycode);
		}
	}

	/**
	 * Sets the title and makes the app icon clear the list and close the activity. Called once
	 * from onCreate after the network check.
	 */
	private void findTitleView(String name) {
		Log.d(TAG, "findTitleView ： " + name);

		mTxtViewTitle = (TextView) findViewById(R.id.textTitle);
		mTxtViewTitle.setText(name);
		
		mAppIcon = (ImageButton) findViewById(R.id.appIcon);
		mAppIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListItems.clear();
				finish();
			}
		});
	}

	/**
	 * Inflates the four-tab header and adds it to the grid. The hot place and city tabs clear the
	 * list, reset paging and start a new chain with an empty code.
	 */
	private void findTopMenu() {
		View headerView = getLayoutInflater().inflate(R.layout.china_list_item_header, null, false);

		mImgbtnHotplace = (ImageButton) headerView.findViewById(R.id.imgbtnHotPlace);
		mImgbtnCity = (ImageButton) headerView.findViewById(R.id.imgbtnCity);
		mImgbtnSeason = (ImageButton) headerView.findViewById(R.id.imgbtnSeason);
		mImgbtnNature = (ImageButton) headerView.findViewById(R.id.imgbtnNature);

		// Only the hot place mode and the three city-level modes get a highlighted tab; any other
		// mode leaves all four tabs unselected.
		if(mChinaMainMode == ChinaMainHotplace){
			mImgbtnHotplace.setSelected(true);
			mImgbtnCity.setSelected(false);
			mImgbtnSeason.setSelected(false);
			mImgbtnNature.setSelected(false);
			
		} else if((mChinaMainMode == ChinaMainProvince) || (mChinaMainMode == ChinaMainCity) 
				|| (mChinaMainMode == ChinaMainCityAttraction) ) {
			
			mImgbtnHotplace.setSelected(false);
			mImgbtnCity.setSelected(true);
			mImgbtnSeason.setSelected(false);
			mImgbtnNature.setSelected(false);
		}
		
		mImgbtnHotplace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "HotPlace Button is clicked");
				mListItems.clear();

				// The title depends on how the activity was first opened, so a my-page favorites
				// list keeps its title after the user switches back to hot places.
				Intent intent = getIntent();
				String mypage = intent.getStringExtra("mypage");		
				if (!TextUtils.isEmpty(mypage) && mypage.equals("myfavorite_attraction")) {
					mTxtViewTitle.setText(getString(R.string.favorites_attraction));					
				} else if (!TextUtils.isEmpty(mypage) && mypage.equals("myfavorite_city")) {
					mTxtViewTitle.setText(getString(R.string.favorites_city));
				} else {
					mTxtViewTitle.setText(getString(R.string.china));
				}
				
				mImgbtnHotplace.setSelected(true);
				mImgbtnCity.setSelected(false);
				mImgbtnSeason.setSelected(false);
				mImgbtnNature.setSelected(false);
				
				mChinaMainMode = ChinaMainHotplace;
				mCurrentLine = 0;
				mRequestSize = 1;
				// The hot place endpoint takes no code, so the empty string is only passed
				// through.
				startHttpClient("");
			}
		});

		mImgbtnCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "City Button is clicked");
				mListItems.clear();
				mTxtViewTitle.setText(getString(R.string.china));
				
				mImgbtnHotplace.setSelected(false);
				mImgbtnCity.setSelected(true);
				mImgbtnSeason.setSelected(false);
				mImgbtnNature.setSelected(false);
				
				// The City tab shows the province list first; the user reaches cities by tapping a
				// province.
				mChinaMainMode = ChinaMainProvince;
				mCurrentLine = 0;
				mRequestSize = 1;				
				startHttpClient("");
			}
		});

		// Calendar.MONTH is zero-based, hence the +1. Example: December is 11, so 11 + 1 = 12
		// gives the winter icon.
		Calendar cal = Calendar.getInstance();
		switch (cal.get(Calendar.MONTH) + 1) {
		case 3:
		case 4:
		case 5:
			mImgbtnSeason.setImageResource(R.drawable.sub_spring);
			break;
		case 6:
		case 7:
		case 8:
			mImgbtnSeason.setImageResource(R.drawable.sub_summer);
			break;
		case 9:
		case 10:
		case 11:
			mImgbtnSeason.setImageResource(R.drawable.sub_autumn);
			break;
		case 12:
		case 1:
		case 2:
			mImgbtnSeason.setImageResource(R.drawable.sub_winter);
			break;
		}

		// The header is part of the grid, so it scrolls together with the items.
		mHeaderGridView.addHeaderView(headerView);

	}

	/**
	 * Finds the bottom menu views and routes their clicks to onClick. The heart and favorites
	 * count views are kept for the count requests to update.
	 */
	private void findBottomMenu() {
		mImgbtnKorea = (ImageButton) findViewById(R.id.imgbtnKorea);
		mImgbtnKorea.setOnClickListener(this);

		mImgbtnMypage = (ImageButton) findViewById(R.id.imgbtnMyPage);
		mImgbtnMypage.setOnClickListener(this);

		mRltvlayoutHeart = (RelativeLayout) findViewById(R.id.rltvlayoutHeart);
		mImgbtnHeart = (ImageButton) findViewById(R.id.imgbtnHeart);
		mImgbtnHeart.setOnClickListener(this);

		mTxtviewHeartCount = (TextView) findViewById(R.id.txtviewHeartCount);

		// *********************************************************************
		// Menu Upload
		// *********************************************************************
		mImgbtnUpload = (ImageButton) findViewById(R.id.imgbtnUpload);
		mImgbtnUpload.setOnClickListener(this);

		// *********************************************************************
		// Menu Favorites
		// *********************************************************************
		mRltvlayoutFavorites = (RelativeLayout) findViewById(R.id.rltvlayoutFavorites);
		mImgbtnFavorites = (ImageButton) findViewById(R.id.imgbtnFavorites);
		mImgbtnFavorites.setOnClickListener(this);
		mTxtviewFavoritesCount = (TextView) findViewById(R.id.txtviewFavoritesCount);

		mImgbtnSearch = (ImageButton) findViewById(R.id.imgbtnSearch);
		mImgbtnSearch.setOnClickListener(this);
	}

	/**
	 * Handle click event
	 */
	public void onClick(View v) {

		// Heart, favorites, my page and upload all check mMyname first. With no login they start
		// LoginActivity with their own request code, and onActivityResult repeats the action once
		// login succeeds.
		switch (v.getId()) {

		case R.id.imgbtnNear:
			mImgbtnNear.setSelected(true);
			break;
		case R.id.imgbtnHeart:
			mImgbtnHeart.setSelected(true);
			if (mMyname.equals("")) {
				Intent intent = new Intent(getApplicationContext(),
						LoginActivity.class);
				startActivityForResult(intent, HEART_LOGIN_REQUEST);
			} else {
				startHttpClient_like(mMyname);
				mImgbtnHeart.setSelected(true);
			}
			break;
		case R.id.imgbtnFavorites:
			mImgbtnFavorites.setSelected(true);
			if (mMyname.equals("")) {
				Intent intent = new Intent(getApplicationContext(),
						LoginActivity.class);
				startActivityForResult(intent, FAVORITES_LOGIN_REQUEST);
			} else {
				startHttpClient_favorites(mMyname);
				mImgbtnFavorites.setSelected(true);
			}
			break;
		case R.id.imgbtnKorea:
			mImgbtnKorea.setSelected(true);
			Intent koreaMainIntent = new Intent(getApplicationContext(),
					KoreaMainActivity.class);
			startActivity(koreaMainIntent);

			break;

		case R.id.imgbtnMyPage:
			mImgbtnMypage.setSelected(true);
			if (mMyname.equals("")) {
				Log.i(TAG, "Mypage button is clicked -> Login");
				Intent intent = new Intent(getApplicationContext(),
						LoginActivity.class);
				startActivityForResult(intent, MYPAGE_LOGIN_REQUEST);
			} else {
				Log.i(TAG, "Mypage button is clicked -> MyPage");

				Intent myPageIntent = new Intent(getApplicationContext(),
						MyPageActivity.class);
				myPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(myPageIntent);
			}
			break;

		case R.id.imgbtnUpload:
			mImgbtnUpload.setSelected(true);
			if (mMyname.equals("")) {
				Intent intent = new Intent(getApplicationContext(),
						LoginActivity.class);
				startActivityForResult(intent, PHOTO_UPLOAD_LOGIN_REQUEST);
			} else {
				Intent intent = new Intent(getApplicationContext(),
						UploadMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;

		case R.id.imgbtnSearch:
			mImgbtnSearch.setSelected(true);
			
			Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
			Log.i(TAG, "Mode : " + mChinaMainMode );
			// Search from hot places expects no result. From the city levels the request code is
			// the mode, and the attraction mode uses ChinaMainCity, so onActivityResult treats
			// both the same.
			if(mChinaMainMode == ChinaMainHotplace){
				intent.putExtra("mode", "hotplace");
				startActivity(intent);
			} else {
				if(mChinaMainMode == ChinaMainProvince){
					intent.putExtra("mode", "province");
					startActivityForResult(intent, ChinaMainProvince);
				} else if (mChinaMainMode == ChinaMainCity){
					intent.putExtra("mode", "city");
					startActivityForResult(intent, ChinaMainCity);
				} else if (mChinaMainMode == ChinaMainCityAttraction){
					intent.putExtra("mode", "cityattraction");
					startActivityForResult(intent, ChinaMainCity);
				}
			}
			break;

		default:
			break;
		}
	}

	// **************************
	// クリックイベントを処理
	// **************************
	private AdapterView.OnItemClickListener mItemOnClickListener = new AdapterView.OnItemClickListener() {

		// The item id, not the position, is used as the index into mListItems.
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Log.d(TAG, "onItemClick - position:" + position
					+ " id:" + id);

			if(mChinaMainMode == ChinaMainHotplace){
				Intent intent = new Intent(ChinaMainActivity.this,
						AttractionActivity.class);

				Bundle bundle = new Bundle();
				try {
					String country;
					// getLocalClassName gives "ChinaMainActivity" for this class, and the text
					// before "Main" is "China", which is sent as the country. The class name must
					// contain "Main".
					String localClassName = getLocalClassName();
					country = localClassName.substring(0,
							localClassName.indexOf("Main"));
					bundle.putString("country", country);
					bundle.putString(
							"id",
							mListItems.get((int) id).get("id")
									.toString());
					bundle.putString(
							"name",
							mListItems.get((int) id).get("name")
									.toString());
				} catch (JSONException e) {
					Log
							.e(TAG, " onItemClick : id or name exception");
				}
				// The heart and favorites bar is hidden while browsing hot places.
				setHeartFavoriteVisible(View.GONE);

				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if(mChinaMainMode == ChinaMainProvince){
				// A province tap resets paging and loads the next level for the tapped code; if
				// reading the code fails, the previous mHttpClientParam is reused.
				mCurrentLine = 0;
				mRequestSize = 1;
				
				try {
					mHttpClientParam = mListItems.get((int) id)
							.get("citycode").toString();
					mProvincename = mListItems.get((int) id)
					.get("name").toString();
					mTxtViewTitle.setText(mProvincename);
					
				} catch (JSONException e) {
					Log
					.e(TAG, " onItemClick : citycode exception");
				}
				// The list is cleared before the new request, so items from the old level are not
				// mixed into the new one.
				mListItems.clear();
				
				setHeartFavoriteVisible(View.GONE);
				
				// These province codes go straight to the attractions of their "01" city.
				if(((Integer.parseInt(mHttpClientParam) > 0) && (Integer.parseInt(mHttpClientParam) < 5))
							|| (((Integer.parseInt(mHttpClientParam) == 32) || (Integer.parseInt(mHttpClientParam) == 33)))){
					mChinaMainMode = ChinaMainCityAttraction;
					mHttpClientParam = mHttpClientParam + "01";
					mCitycode = mHttpClientParam;
					setHeartFavoriteVisible(View.VISIBLE);
					startHttpClient_like_favorites(mCitycode);
				} else {
					mChinaMainMode = ChinaMainCity;
				}
				// Example: code "5" stays in city mode and requests SERVER_CHINACITY with
				// provinceCode "5". Code "3" becomes "301" in attraction mode, and its heart and
				// favorites counts are fetched as well.
				startHttpClient(mHttpClientParam);
			}
			else if(mChinaMainMode == ChinaMainCity){
				// A city tap moves straight to that city's attraction list, with paging reset.
				mChinaMainMode = ChinaMainCityAttraction;
				mCurrentLine = 0;
				mRequestSize = 1;
				
				try {
					mHttpClientParam = mListItems.get((int) id)
							.get("citycode").toString();
					mTxtViewTitle.setText(mListItems.get((int) id)
							.get("name").toString());
				} catch (JSONException e) {
					Log
							.e(TAG, " onItemClick : citycode exception");
				}
				mCitycode = mHttpClientParam;
				mListItems.clear();
				
				
				// The bar is shown before the counts arrive; startHttpClient_like_favorites fills
				// it in only while the mode is still the attraction list.
				setHeartFavoriteVisible(View.VISIBLE);
				startHttpClient(mHttpClientParam);
				startHttpClient_like_favorites(mCitycode);
				
			}
			else if(mChinaMainMode == ChinaMainCityAttraction){
				// An attraction tap opens its details and leaves the mode unchanged, so returning
				// shows the same list.
				Intent intent = new Intent(ChinaMainActivity.this,AttractionActivity.class);

				Bundle bundle = new Bundle();
				try {
					String country;
					String localClassName = getLocalClassName();
					country = localClassName.substring(0,
							localClassName.indexOf("Main"));
					bundle.putString("country", country);
					bundle.putString("id",mListItems.get((int) id).get("id").toString());
					bundle.putString("name",mListItems.get((int) id).get("name").toString());
				} catch (JSONException e) {
					Log.e(TAG, " onItemClick : id or name exception");
				}
				
				setHeartFavoriteVisible(View.VISIBLE);				
				intent.putExtras(bundle);
				startActivity(intent);
				
			}
			
		}
	};

	// ******************************************************
	// Set item height
	// ******************************************************
	private void setItemHeight(View v) {

		// Needs layout params on the view, which inflating with a parent and attach set to false
		// provides. Row height = thumbnail height + activity_vertical_margin.
		ViewGroup.LayoutParams params = v.getLayoutParams();

		params.height = mImageHeight
				+ getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

		Log.d(TAG, "params.height : " + params.height + "  mImageHeight : " + mImageHeight );
		v.setLayoutParams(params);
	}
	
	/**
	 * In case the package is low memory, step to release cache data.
	 */
	@Override
	public void onLowMemory(){
		super.onLowMemory();
	
		Log.v(TAG, "onLowMemory");
		// Frees AQuery's bitmap memory cache; images are then loaded again from the file cache or
		// the network.
		BitmapAjaxCallback.clearCache();

	}
	
	
	protected void onDestroy(){
		super.onDestroy();
		Log.v(TAG, "status : onDestroy");
	
		// Only on API 19 (KitKat) does this kill the background processes of its own package as
		// the activity is destroyed.
		if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT){
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			am.killBackgroundProcesses(getPackageName());
		}
		
		finish();
	}

	
	/**
	 * Heart and favorites are always shown or hidden together.
	 */
	private void setHeartFavoriteVisible(int visibility) {
		mRltvlayoutHeart.setVisibility(visibility);
		mRltvlayoutFavorites.setVisibility(visibility);
	}

	// *********************************************************
	// Favorites Button - Start HTTP Client
	// *********************************************************
	public void startHttpClient_favorites(String myname) {

		// Posts country, user name and the current mCitycode. A reply with id 1 shows
		// "favorites_count", any other reply toasts its "errormsg", and no reply toasts a network
		// problem.
		String url = GlobalAppConstant.SERVER_FAVORITES_CITY;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		String country;
		String localClassName = getLocalClassName();
		country = localClassName
				.substring(0, localClassName.indexOf("Main"));
		nvps.add(new BasicNameValuePair("country", country));
		nvps.add(new BasicNameValuePair("myname", myname));
		nvps.add(new BasicNameValuePair("citycode", mCitycode));

		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Uses the progress view R.id.progress, not the grid's R.id.progressChina.
		mAQuery.progress(R.id.progress).ajax(url, params,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						Log.d(TAG,
								"startHttpClient_favorites callback json : "
										+ json);

						// A null json means the request itself failed, as opposed to a reply that
						// refuses the action.
						if (json == null) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.network_connection_problem),
									Toast.LENGTH_LONG).show();
						} else if (json.optInt("id") == 1) {
							mTxtviewFavoritesCount.setText(json.optString(
									"favorites_count", ""));
							mTxtviewFavoritesCount.setVisibility(View.VISIBLE);
						} else {
							Toast.makeText(getApplicationContext(),
									json.optString("errormsg"),
									Toast.LENGTH_SHORT).show();
						}

					}
				});
	}

	// *********************************************************
	// Heart Button - Start HTTP Client
	// *********************************************************
	public void startHttpClient_like(String myname) {

		// Same flow as startHttpClient_favorites, but against the like endpoint, and it shows
		// "like_count" in the heart badge.
		String url = GlobalAppConstant.SERVER_LIKE_CITY;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		String country;
		String localClassName = getLocalClassName();
		country = localClassName
				.substring(0, localClassName.indexOf("Main"));
		nvps.add(new BasicNameValuePair("country", country));
		nvps.add(new BasicNameValuePair("myname", myname));
		nvps.add(new BasicNameValuePair("citycode", mCitycode));

		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mAQuery.progress(R.id.progress).ajax(url, params,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						Log
								.d(TAG,"startHttpClient_like callback json : " + json);

						if (json == null) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.network_connection_problem),
									Toast.LENGTH_LONG).show();
						} else if (json.optInt("id") == 1) {
							mTxtviewHeartCount.setText(json.optString(
									"like_count", ""));
							mTxtviewHeartCount.setVisibility(View.VISIBLE);
						} else {
							Toast.makeText(getApplicationContext(),
									json.optString("errormsg"),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	// ******************************************************
	// Start HTTP Client
	// ******************************************************
	public synchronized void startHttpClient(String strID) {

		// Builds the endpoint and form fields for the current mode. In hot place and province mode
		// strID is never sent; only the paging fields go out.
		String url = "";

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		
		Intent intent = getIntent();
		String mypage = intent.getStringExtra("mypage");
		
		// Opened from my-page favorites, the hot place mode lists the user's favorite attractions
		// instead, identified by country and name.
		if(mChinaMainMode == ChinaMainHotplace){
			if (TextUtils.isEmpty(mypage) || ( !mypage.equals("myfavorite_attraction")) ) {
				url = GlobalAppConstant.SERVER_CHINA_HOTPLACE;
			} else {
				url = GlobalAppConstant.SERVER_MYPAGE_FAVORITES_ATTRACTION;			
				String country;
				String localClassName = getLocalClassName();
				country = localClassName.substring(0,
						localClassName.indexOf("Main"));
				nvps.add(new BasicNameValuePair("country", "" + country));
				nvps.add(new BasicNameValuePair("myname", "" + mMyname));
				Log.d(TAG, "mMyname : " + mMyname);
			}					
		} else if(mChinaMainMode == ChinaMainProvince){
			url = GlobalAppConstant.SERVER_CHINAPROVINCE;
		} else if (mChinaMainMode == ChinaMainCity){
			if (TextUtils.isEmpty(mypage) || ( !mypage.equals("myfavorite_city"))) {
				url = GlobalAppConstant.SERVER_CHINACITY;				

				// A null code falls back to the province name, provided one is known. An empty
				// string is not null and is sent as the code.
				if (strID != null) {
					nvps.add(new BasicNameValuePair("provinceCode", "" + strID));
				} else if (!mProvincename.equals("")) {
					try {
						String province_name = URLEncoder.encode(mProvincename,
								"UTF-8");
						nvps.add(new BasicNameValuePair("provinceName",
								province_name));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	
			} else {
				url = GlobalAppConstant.SERVER_MYPAGE_FAVORITES_CITY;
				nvps.add(new BasicNameValuePair("myname", "" + mMyname));
				Log.d(TAG, "mMyname : " + mMyname);
			}			
		} else if(mChinaMainMode == ChinaMainCityAttraction){
			url = GlobalAppConstant.SERVER_CHINACITYATTRACTION;
			
			// A null code falls back to the city name, which is how a list opened by name without
			// a code is requested.
			if (strID != null) {
				nvps.add(new BasicNameValuePair("citycode", "" + strID));
			} else {
				try {
					String city_name = URLEncoder.encode(mCityname, "UTF-8");
					nvps.add(new BasicNameValuePair("cityname", city_name));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Paging fields are appended in every mode, including after the my-page fields.
		nvps.add(new BasicNameValuePair("currentLine", "" + mCurrentLine));
		nvps.add(new BasicNameValuePair("requestSize", "" + mRequestSize));
		nvps.add(new BasicNameValuePair("network_type", "" + mNetworkType));

		Log.d(TAG, "url : " + url);
		Log.d(TAG, "getImage strID : " + strID + "  currentLine : "
				+ mCurrentLine + "  requestSize : " + mRequestSize);

		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The latest request is the current one: a reply to an older one (a batch still running
		// when the tab or list changed) is dropped, and its chain ends there.
		mAQuery.progress(R.id.progressChina).ajax(url, params,
				JSONObject.class, mAjaxCallback = new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						Log.d(TAG, "ajax callback");
						// Every new request replaces mAjaxCallback, so only the latest chain goes
						// on. An older reply returns here without adding items or requesting more.
						if (this != mAjaxCallback) {
							return;
						}
						try {
							// A null reply throws here; the exception is caught, and the null
							// check below then ends the chain without refreshing the grid.
							boolean eol = (Boolean) json.get("eol");
							if (eol) {
								Log.e(TAG,
										"ajax callback : eol");

								// End of list: refresh the grid and return before the chaining
								// step, so no more requests follow and mIsFirstDownload keeps its
								// value.
								mEOL = true;
								mErrorMsg = (String) json.get("errormsg");
								mArrayAdapter.notifyDataSetChanged();

								return;
							} else {
								mEOL = false;
								mErrorMsg = "";
								
								// A reply is added only when its "mode" matches the current list,
								// so a reply meant for another level cannot mix into this one.
								if (mChinaMainMode == ChinaMainHotplace) {
									if (json.get("mode").equals("hotplace")) {
										addListItem(url, json, status);
									}
								} else if (mChinaMainMode == ChinaMainProvince) {
									if (json.get("mode").equals("china_province")) {
										addListItem(url, json, status);
									}
								} else if (mChinaMainMode == ChinaMainCity) {
									if (json.get("mode").equals("china_city")) {
										addListItem(url, json, status);
									}
								} else if (mChinaMainMode == ChinaMainCityAttraction) {
									if (json.get("mode").equals("china_city_attraction")) {
										addListItem(url, json, status);
										// A city opened by its name learns its code from its list,
										// for the hearts.
										if (TextUtils.isEmpty(mCitycode)) {
											mCitycode = json.optString("citycode");
										}
									}
								} else {
									// Modes with no branch of their own add every reply without
									// checking its "mode".
									addListItem(url, json, status);
								}
							} 
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Each reply with mDisplay_no below 12 advances the counters and requests
						// the next line. Counting from 0, the reply that finds 12 ends the batch,
						// so a batch is 13 replies, and only then is the grid refreshed and scroll
						// loading allowed.
						if (json != null) {
							// A reply whose "mode" did not match still counts toward the batch
							// even though it added no item.
							if (mDisplay_no >= mPhotoNo_1stPage) {
								mIsFirstDownload = false;
								mDisplay_no = 0;
								mArrayAdapter.notifyDataSetChanged();

							} else {
								mIsFirstDownload = true;
								Log.d(TAG, "callback() mDisplay_no :"
												+ mDisplay_no);
								// The next line is requested with the same strID, so one chain
								// stays on one province or city code.
								mDownloadCount += 1;
								mCurrentLine += 1;
								mDisplay_no += 1;
								
								startHttpClient(strID);
							}
						} else {
							Log
									.e(TAG, "Ajax callback error : json null");
						}
					} // End of AjaxCallback
				});
	}

	// **********************************************
	// Add JSON data to list
	// **********************************************
	public void addListItem(String url, JSONObject jsonObject, AjaxStatus status) {
		// Appends to the backing list without a refresh; the item shows only after a later
		// notifyDataSetChanged.
		if (jsonObject == null) {
			Log.e(TAG, "addListItem : Null");
		} else {
			Log.d(TAG, "addListItem :" + jsonObject);

			mListItems.add(jsonObject);
		}
	}

	/**
	 * Fetches the heart and favorites totals for a city code and updates the bottom badges. Unlike
	 * the login-gated requests, it needs no user name.
	 */
	public synchronized void startHttpClient_like_favorites(String citycode) {
		Log.d(TAG, "startHttpClient_like_favorites : " + citycode);
		
		String url = GlobalAppConstant.SERVER_CITY_LIKE_FAVORITES;

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		nvps.add(new BasicNameValuePair("citycode", "" + citycode));
		
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mAQuery.progress(R.id.progressChina).ajax(url, params,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						Log.d(TAG, "ajax callback");
						// Counts are applied only while still on an attraction list, so a reply
						// arriving after back navigation does not update a hidden bar; a failed
						// request (null json) leaves the bar as it is.
						if(mChinaMainMode == ChinaMainCityAttraction && json != null){
							
							// Example: "like" of "3" shows "3" and makes the badge visible. "0",
							// or no "like" key, gives "" and hides the badge.
							mHeartCount = Integer.parseInt(json.optString("like", "0")) > 0 ? json.optString("like", "0") : "";
							mFavouriteCount = Integer.parseInt(json.optString("favorites", "0")) > 0 ? json.optString("favorites", "0") : "";
							mTxtviewHeartCount.setText(mHeartCount);
							mTxtviewFavoritesCount.setText(mFavouriteCount);

							if(Integer.parseInt(json.optString("like", "0")) > 0)					
								mTxtviewHeartCount.setVisibility(View.VISIBLE);
							else
								mTxtviewHeartCount.setVisibility(View.GONE);

							if(Integer.parseInt(json.optString("favorites", "0")) > 0)					
								mTxtviewFavoritesCount.setVisibility(View.VISIBLE);
							else
								mTxtviewFavoritesCount.setVisibility(View.GONE);
							
							Log.d(TAG, "heart count : " + mHeartCount + "  favorites count : " + mFavouriteCount);
						}
					} // End of AjaxCallback
				});
	}
	
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
	
		Log.i(TAG, "onActivityResult - request:" + request + " result:" + result);
	
		// A search result opens the attraction list of the returned city with paging reset; a
		// cancelled search changes nothing.
		if(request == ChinaMainProvince || request == ChinaMainCity){
			if(result == Activity.RESULT_OK) {

				mListItems.clear();
				
				mChinaMainMode = ChinaMainCityAttraction;
				mCurrentLine = 0;
				mRequestSize = 1;
				
				String cityname = data.getStringExtra("cityname");
				String citycode = data.getStringExtra("citycode");
	
				mTxtViewTitle.setText(cityname);
				mCitycode = citycode;
				// Emptying this field makes Back close the activity from this list instead of
				// climbing to a province.
				mHttpClientParam = "";
	
				setHeartFavoriteVisible(View.VISIBLE);
				startHttpClient(citycode);				
				startHttpClient_like_favorites(citycode);

			}
		} else if (request == HEART_LOGIN_REQUEST) {
			// After a successful login the stored identity is read again and the action that
			// needed it is repeated; a cancelled login does nothing.
			if (result == Activity.RESULT_OK) {
				mMyname = AppSharedPreferences.getStringSharedPreferences(this,
						"myname");
				mType = AppSharedPreferences.getStringSharedPreferences(this,
						"logintype");
				mNickname = AppSharedPreferences.getStringSharedPreferences(
						this, "nickname");
				startHttpClient_like(mMyname);
				mImgbtnHeart.setSelected(true);
			}
		} else if (request == FAVORITES_LOGIN_REQUEST) {
			if (result == Activity.RESULT_OK) {
				mMyname = AppSharedPreferences.getStringSharedPreferences(this,
						"myname");
				mType = AppSharedPreferences.getStringSharedPreferences(this,
						"logintype");
				mNickname = AppSharedPreferences.getStringSharedPreferences(
						this, "nickname");

				startHttpClient_favorites(mMyname);

				mImgbtnFavorites.setSelected(true);
			}
		} else if (request == PHOTO_UPLOAD_LOGIN_REQUEST) {
			// Only the name is reloaded before the upload screen opens.
			if (result == Activity.RESULT_OK) {
				mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
				Intent intent = new Intent(getApplicationContext(),
						UploadMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} else if (request == MYPAGE_LOGIN_REQUEST) {
			if (result == Activity.RESULT_OK) {
				mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
				Intent myPageIntent = new Intent(getApplicationContext(),
						MyPageActivity.class);
				myPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(myPageIntent);
			}
		}
	}

    @Override
    public void onBackPressed() {
		Log.d(TAG, "onBackPressed");

		// At the top level, or on a list with no tap path behind it, Back closes the activity
		// instead of climbing.
		if(mChinaMainMode == ChinaMainHotplace || mChinaMainMode == ChinaMainProvince || (mHttpClientParam.equals("")) ){
			Log.d(TAG, "onBackPressed mChinaMainMode:" + mChinaMainMode);

			finish();
		} else if(mChinaMainMode == ChinaMainCity){
			mListItems.clear();
			
			mChinaMainMode = ChinaMainProvince;
			mCurrentLine = 0;
			mRequestSize = 1;
			
			mTxtViewTitle.setText(getString(R.string.china));
			
			mImgbtnHotplace.setSelected(false);
			mImgbtnCity.setSelected(true);
			mImgbtnSeason.setSelected(false);
			mImgbtnNature.setSelected(false);
			
			//Heart, Favorite -> Gone
			setHeartFavoriteVisible(View.GONE);			
			startHttpClient("");
		} else if(mChinaMainMode == ChinaMainCityAttraction){
			// Example: mCitycode "1203" gives "12", which goes to the city list titled
			// mProvincename. "301" gives "3", which goes to the province list.
			mCurrentLine = 0;
			mRequestSize = 1;
			// Strip the two-digit city suffix to get the province code
			mHttpClientParam = mCitycode.substring(0, mCitycode.length() - 2);
			
			// These provinces have no city list, so go back to the province list
			if(((Integer.parseInt(mHttpClientParam) > 0) && (Integer.parseInt(mHttpClientParam) < 5))
					|| ((Integer.parseInt(mHttpClientParam) == 32) || (Integer.parseInt(mHttpClientParam) == 33))){
				// In province mode the code passed below is not sent, because the province
				// endpoint takes none.
				mChinaMainMode = ChinaMainProvince;
	
				mTxtViewTitle.setText(getString(R.string.china));
			} else {
				mChinaMainMode = ChinaMainCity;
	
				mTxtViewTitle.setText(mProvincename);
			}
			
			mListItems.clear();
			
			//Heart, Favorite -> Gone
			setHeartFavoriteVisible(View.GONE);
			// The attraction list's heart and favorites bar was hidden above, and the chain
			// restarts for the parent level.
			startHttpClient(mHttpClientParam);
		}
	}

	/**
	 * Path for versions below API 16, which set the rounded bitmap as the view background through
	 * the deprecated setter.
	 */
	@SuppressWarnings("deprecation")
	private void setBackground(ImageView iv, ImageHelper imageHelper){
		Log.d(TAG, "setBackgroundDrawable");
		iv.setBackgroundDrawable(imageHelper);

}
}
