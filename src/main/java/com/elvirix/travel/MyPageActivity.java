/*
 * Shows the signed-in user's profile page as a list: a header with profile fields and counts from
 * one server request, then the user's photos, fetched one per request in chains of requests.
 * onCreate reads the stored account values, checks for a network, works out row and avatar sizes
 * from the screen, builds the adapter and the scroll listener, and starts both the header request
 * and the first photo chain. The photo chain shares paging state with the scroll listener
 * (mCurrentLine, mDisplay_no, mIsFirstDownload, mEOL), so only one chain runs at a time. The
 * header's nickname and signature fields are edited in place through startChangeProfile, the
 * operation icon and closeChangeProfile. The avatar can be replaced from the camera or the gallery
 * through onActivityResult and the upload screen.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.elvirix.runaway.PhotoProcess;
import com.elvirix.runaway.image.AlbumStorageDirFactory;
import com.elvirix.runaway.image.BaseAlbumDirFactory;
import com.elvirix.runaway.image.FroyoAlbumDirFactory;
import com.elvirix.travel.util.Log;
import com.elvirix.travel.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MyPageActivity extends Activity {

	private static final String TAG = "RunawayMyPage";

	/**
	 * Request code for the photo detail screen; its result carries the row position to return to
	 * and triggers a refresh of the header's photo count.
	 */
	static final int PHOTOID_REQUEST = 1; // The request code

	/**
	 * Minimum gap in milliseconds between two end-of-list toasts; mToastStartTime holds when the
	 * last one was shown.
	 */
	private static final int TOAST_DELAY_TIME = 2000;
	private long mToastStartTime;

	/**
	 * MODE_* tells closeChangeProfile and startHttpClient_changeProfile which field is meant.
	 * STATUS_* in mButtonStatus tells the operation icon whether it opens the settings menu or
	 * confirms an edit.
	 */
	private static final int MODE_CHANGE_NICKNAME = 11;
	private static final int MODE_CHANGE_SIGNATURE = 12;
	private static final int STATUS_SETTING = 0;
	private static final int STATUS_NICKNAME = 1;
	private static final int STATUS_SIGNATURE = 2;
	private static final int STATUS_ORDERINFO = 3;
	private static final int STATUS_FEEDBACK = 4;
	private static final int STATUS_LOGOUT = 5;

	/**
	 * Screen size in pixels, read once in onCreate; the row sizing, the image-size choice and
	 * targetRect all read these.
	 */
	private Integer mDeviceWidth = 0;
	private Integer mDeviceHeight = 0;

	/**
	 * Holds only zeros here.
	 */
	private RectF mRectFUserIcon = new RectF(0, 0, 0, 0);

	Integer mPhotoID = 0;
	ListView mListview = null;

	/**
	 * Size of a photo row's image. onCreate sets a first estimate, then targetRect overwrites both
	 * values for every bitmap that loads, so each row is sized from the latest image.
	 */
	private int mImageWidthUserPhoto = 0;
	private int mImageHeightUserPhoto = 0;
	private RectF mRectFUserPhoto = new RectF(0, 0, 0, 0);

	/**
	 * Avatar size, half the first photo estimate. Computed once in onCreate and not changed by
	 * targetRect; mRectFUser carries the same size for the scaling and drawable calls.
	 */
	int mImageWidthUser = 0;
	int mImageHeightUser = 0;
	private RectF mRectFUser = new RectF(0, 0, 0, 0);

	/**
	 * Paging state for the photo requests. mCurrentLine is sent as currentPage, and mRequestSize
	 * (1) makes each request return one photo. mDisplay_no counts the responses in the running
	 * chain.
	 */
	private int mLineSize = 1;
	private int mRequestSize = 1;
	private int mCurrentLine = 0;
	/**
	 * True while a chain of photo requests is running, and at start-up. The scroll listener starts
	 * no chain while it is set.
	 */
	private boolean mIsFirstDownload = true;
	/**
	 * With 6, a chain makes 7 requests: mDisplay_no goes 0 to 6 and the chain stops when it
	 * reaches 6.
	 */
	private final int mPhotoNo_1stPage = 6;
	private final int mPhotoNo_1Page = 6;
	/**
	 * The scroll listener starts a new chain when the last visible row is within this many rows of
	 * the end.
	 */
	private final int mInadvanceDownload = 4;
	private int mDisplay_no = 0;
	/**
	 * Set from the server's "eol" flag; mErrorMsg then holds the server's message for the
	 * end-of-list toast.
	 */
	private boolean mEOL = false;
	private String mErrorMsg = "";
	/**
	 * True when the list's last row is fully on screen; the idle-scroll handler shows the
	 * end-of-list toast only then.
	 */
	private boolean mIsLastRow = false;
	private int mDownloadCount = 0;
	/**
	 * Row to return to after the detail screen. mIsGotoPosition keeps later photo responses moving
	 * the list until that row exists. mIsUpdateHeader makes the next header response update only
	 * the photo count.
	 */
	private int mPhotoPosition = 0;
	private boolean mIsGotoPosition = false;
	private boolean mIsUpdateHeader = false;

	TextView mTxtViewTitle;
	ImageButton mAppIcon;
	ImageView mImgviewOperation;
	Dialog mBuilder;

	/**
	 * Backing list of photo items, one JSON object per row. The adapter reads it directly, so
	 * changes show only after notifyDataSetChanged.
	 */
	private List<JSONObject> mListItems;
	private ArrayAdapter<JSONObject> mArrayAdapter;

	String mMyname;
	String mType;
	String mNickname;

	/**
	 * Sent as network_type with every photo request. It stays 0 unless the active network is
	 * mobile, in which case Utils picks a class.
	 */
	private int mNetworkType = 0;

	private AQuery mAQuery;
	/**
	 * mAQuery serves the list and the requests. mAQueryUser is switched to the header's AQuery on
	 * the first header load, so later avatar changes reach the header's image.
	 */
	private AQuery mAQueryUser;
	private int mButtonStatus;
	private int mChangeMode;
	private String mOriginalNickname;
	private String mOriginalSignature;
	private String mNewNickname;
	private String mNewSignature;
	private EditText mEditTextNickname;
	private EditText mEditTextSignature;
	String mUsername;

	private ProgressBar mProgressBar;

	PhotoProcess mPhotoProcess;
	private static final int REQ_CODE_TAKE_PHOTO = 100;
	private static final int REQ_CODE_SELECT_PHOTO = 101;
	private static final int REQ_CODE_UPLOAD_PHOTO = 102;
	/**
	 * Path of the image being set as avatar. The camera branch fills it before launching, and the
	 * gallery branch fills it from the returned uri.
	 */
	private String mCurPhotoPath = "";
	private AlbumStorageDirFactory mAlbumStorageDirFactory = null;
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	private static final String IMG_FILE_PREFIX = "Camera_";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "MyPage starts");
		// Process-wide AQuery limits on parallel requests, bitmap cache sizes and pixel counts,
		// set before any request starts.
		AjaxCallback.setNetworkLimit(8);
		BitmapAjaxCallback.setIconCacheLimit(20);
		BitmapAjaxCallback.setCacheLimit(40);
		BitmapAjaxCallback.setPixelLimit(720 * 960);
		BitmapAjaxCallback.setMaxPixelLimit(2000000);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypage_main);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);
		mDeviceWidth = displayMetrics.widthPixels;
		mDeviceHeight = displayMetrics.heightPixels;

		// Account values stored at login; mMyname identifies the user in every request below.
		mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
		mType = AppSharedPreferences.getStringSharedPreferences(this, "logintype");
		mNickname = AppSharedPreferences.getStringSharedPreferences(this, "nickname");
		Log.d(TAG, "Myname : " + mMyname);
		Log.d(TAG, "Type : " + mType);
		Log.d(TAG, "Nickname : " + mNickname);
		// Both start from the stored nickname; mNewNickname is what startSendFeedback passes on.
		mOriginalNickname = mNickname;
		mNewNickname = mNickname;

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// With no active network the page closes at once. The views, adapter and requests below
		// are not set up in that case.
		if (networkInfo == null) {
			Log.e(TAG, "should open network on the device");
			Toast.makeText(getApplicationContext(), getString(R.string.network_connect_request),
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Only a mobile connection gets a network class; Wi-Fi and others keep mNetworkType at
			// 0.
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				Utils utils = new Utils();
				mNetworkType = utils.getNetworkClass(this);
			}

			Log.i(TAG, "mNetworkType : " + mNetworkType);
			
			findTitleView(getString(R.string.mypage));
			mListview = (ListView) findViewById(R.id.list_view);

			// Looked up in the activity layout. The first header response replaces them with the
			// header's own fields.
			mEditTextNickname = (EditText) findViewById(R.id.editTextNickName);
			mEditTextSignature = (EditText) findViewById(R.id.editTextSignature);

			// Image width and height
			float density = displayMetrics.density;
			int densityDPI = displayMetrics.densityDpi;
			Log.d(TAG, "density ; " + density + "  densityDPI : " + densityDPI);

			LayoutInflater inflater = getLayoutInflater();
			View viewItem = inflater.inflate(R.layout.mypage_list_item, null, false);
			ImageView imgviewUserPhoto = (ImageView) viewItem.findViewById(R.id.imgviewUserPhoto);
			imgviewUserPhoto
					.setLeft(getResources().getDimensionPixelSize(R.dimen.horizontal_margin));

			// Example: a 1080 px wide screen with a 30 px margin gives 720 − 30 = 690 px width.
			// The height is the smaller of 690 × 3 / 4 = 517 and half the screen height less the
			// vertical margin, so 517 on a 1920 px screen.
			mImageWidthUserPhoto = (mDeviceWidth * 2 / 3)
					- getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
			mImageHeightUserPhoto = Math.min((mImageWidthUserPhoto * 3 / 4),
					((mDeviceHeight - getResources().getDimensionPixelSize(R.dimen.vertical_margin)) / 2));
			mRectFUserPhoto.right = mImageWidthUserPhoto;
			mRectFUserPhoto.bottom = mImageHeightUserPhoto;

			// Half the photo size: 345 × 258 in the example above.
			mImageWidthUser = mImageWidthUserPhoto / 2;
			mImageHeightUser = mImageHeightUserPhoto / 2;
			mRectFUser.right = mImageWidthUser;
			mRectFUser.bottom = mImageHeightUser;

			mAQuery = new AQuery(this);
			mAQueryUser = new AQuery(this);
			mListItems = new ArrayList<JSONObject>();
			mToastStartTime = System.currentTimeMillis();

			mArrayAdapter = new ArrayAdapter<JSONObject>(this, R.layout.mypage_list_item,
					mListItems) {
				JSONObject jsonObject;

				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					Log.v(TAG, "getView position: " + position);
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(R.layout.mypage_list_item, parent,
								false);
						// Height is first set when the row is created, from the current estimate.
						// The bitmap callbacks set it again once the real aspect is known.
						setItemHeight(convertView);
					}
					convertView.setBackgroundResource(R.drawable.list_item_bg);

					final View view = convertView;
					jsonObject = getItem(position);
					final JSONObject item = jsonObject;
					// The field holds the progress bar of whichever row was bound last.
					mProgressBar = (ProgressBar) convertView.findViewById(R.id.progress);

					// Left padding of half the image width less the thumbnail padding shifts the
					// spinner toward the middle of the image.
					mProgressBar.setPadding(mImageWidthUserPhoto / 2 - getResources()
							.getDimensionPixelSize(R.dimen.thumbnail_paddingleft), 0, 0, 0);

					// recycle points the shared AQuery at this row, so the id() lookups below
					// search inside it.
					final AQuery aq = mAQuery.recycle(convertView);
					aq.id(R.id.txtviewViewCount).text(jsonObject.optString("view"));
					aq.id(R.id.txtviewHeartCount).text(jsonObject.optString("like"));
					aq.id(R.id.txtviewFavoriteCount).text(jsonObject.optString("favorites"));

					String path;
					
					// Picks the image size to request. The basis is two thirds of the screen width
					// in portrait, or of the height in landscape. Above RESOLUTION_MIDDLE the
					// plain photo_path is used; above RESOLUTION_LOW "!w" + RESOLUTION_MIDDLE is
					// appended; otherwise "!w" + RESOLUTION_LOW is appended.
					try {
						if (getBaseContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							if ((Double.valueOf(mDeviceWidth * 2)) / 3 > GlobalAppConstant.RESOLUTION_MIDDLE) {
								path = jsonObject.get("photo_path").toString();
							} else {
								if ((Double.valueOf(mDeviceWidth * 2)) / 3 > GlobalAppConstant.RESOLUTION_LOW) {
									path = jsonObject.get("photo_path").toString() + "!w"
											+ GlobalAppConstant.RESOLUTION_MIDDLE;
								} else {
									path = jsonObject.get("photo_path").toString() + "!w"
											+ GlobalAppConstant.RESOLUTION_LOW;
								}
							}
						} else {
							if ((Double.valueOf(mDeviceHeight * 2)) / 3 > GlobalAppConstant.RESOLUTION_MIDDLE) {
								path = jsonObject.get("photo_path").toString();
							} else {
								if ((Double.valueOf(mDeviceHeight * 2)) / 3 > GlobalAppConstant.RESOLUTION_LOW) {
									path = jsonObject.get("photo_path").toString() + "!w"
											+ GlobalAppConstant.RESOLUTION_MIDDLE;
								} else {
									path = jsonObject.get("photo_path").toString() + "!w"
											+ GlobalAppConstant.RESOLUTION_LOW;
								}
							}
						}
					} catch (Exception e) {
						// get throws when the item has no photo_path, and getView then returns
						// null for that row.
						e.printStackTrace();
						return null;
					}

					// The chosen path is the cache key. A cached file skips the network and the
					// failure handling below.
					File file = aq.getCachedFile(path);
					if (file == null) {
						// Downloads with memory and file caching on, showing the row's spinner
						// meanwhile.
						aq.id(R.id.imgviewUserPhoto).progress(R.id.progress)
								.image(path, true, true, 0, 0, new BitmapAjaxCallback() {
									@Override
									public void callback(String url, ImageView iv, Bitmap bm,
											AjaxStatus status) {
										if (bm != null) {
											// targetRect resizes the shared row fields to this
											// bitmap's aspect; the row height and the scaled
											// bitmap both use the new values.
											targetRect(bm.getWidth(), bm.getHeight());
											setItemHeight(view);
											Log.d(TAG, "Download mImageWidthUserPhoto : "
													+ mImageWidthUserPhoto
													+ "  mImageHeightUserPhoto + "
													+ mImageHeightUserPhoto);

											Bitmap bmNewSize = Bitmap.createScaledBitmap(bm,
													mImageWidthUserPhoto, mImageHeightUserPhoto,
													true);
											// From Jelly Bean on the rounded drawable is the image
											// itself; older versions get it as the background with
											// the row rect.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
												iv.setImageDrawable(new ImageHelper(bmNewSize,
														GlobalAppConstant.PHOTO_ROUND_PIXEL));
											} else {
												setBackground(iv,
														new ImageHelper(bmNewSize, GlobalAppConstant.PHOTO_ROUND_PIXEL,
																mRectFUserPhoto));
											}
										} else {
											Log.v(TAG, "delete item : " + position + "   url : "
													+ url);
											// When a download fails, the row is dropped from the
											// backing list: the item bound to this view, wherever
											// it is now.
											mListItems.remove(item);
											mArrayAdapter.notifyDataSetChanged();
										}
									}
								});
					} else {
						// Use cached image
						aq.id(R.id.imgviewUserPhoto).image(file, true, 0,
								new BitmapAjaxCallback() {
									@Override
									public void callback(String url, ImageView iv, Bitmap bm,
											AjaxStatus status) {
										if (bm != null) {
											Log.v(TAG, "bmWidth : " + bm.getWidth() + " bmHeight: "
													+ bm.getHeight());
											targetRect(bm.getWidth(), bm.getHeight());
											setItemHeight(view);

											Bitmap bmNewSize = Bitmap.createScaledBitmap(bm,
													mImageWidthUserPhoto, mImageHeightUserPhoto,
													true);
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
												iv.setImageDrawable(new ImageHelper(bmNewSize,
														GlobalAppConstant.PHOTO_ROUND_PIXEL));
											} else {
												setBackground(iv,
														new ImageHelper(bmNewSize, GlobalAppConstant.PHOTO_ROUND_PIXEL,
																mRectFUserPhoto));
											}
										}
									}
								});

					}

					return convertView;
				}
			};

			mAQuery.id(R.id.list_view).scrolled(new AbsListView.OnScrollListener() {
				boolean isStartHttpClient = false;

				// On reaching idle, shows the server's end-of-list message when no more photos
				// exist and the last row is fully visible, at most once per TOAST_DELAY_TIME.
				@Override
				public void onScrollStateChanged(AbsListView absListView, int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						if (mEOL == true && mIsLastRow == true) {
							long now = System.currentTimeMillis();
							if (now - mToastStartTime > TOAST_DELAY_TIME) {
								Toast.makeText(MyPageActivity.this, mErrorMsg, Toast.LENGTH_SHORT)
										.show();
								mToastStartTime = System.currentTimeMillis();
							}
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					Log.d(TAG, "onScroll - firstVisibleItem:" + firstVisibleItem + " visibleItemCount:" + visibleItemCount
							+ " totalItemCount:" + totalItemCount);
					if (mEOL == false) {
						// Example: with 13 rows in all (header included) the chain starts once
						// first + visible ≥ 13 − 4 = 9. mIsFirstDownload is raised again right
						// after, so further scrolling adds no second chain.
						if ((!mIsFirstDownload) && (totalItemCount > 0)
								&& (firstVisibleItem + visibleItemCount) >= (totalItemCount - mInadvanceDownload)) {
							Log.d(TAG, "startHttpClient() mDisplay_no:" + mDisplay_no);
							// Moves to the next page before asking, since the last chain stopped
							// on the page it already loaded.
							mCurrentLine++;
							startHttpClient();
							isStartHttpClient = false;

							mIsFirstDownload = true;
						}
					}

					// The last row counts as visible only when the last visible index reaches the
					// total and that child's bottom is inside the list's height.
					if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0
							&& view.getChildAt(view.getChildCount() - 1).getBottom() <= view.getHeight()) {
						mIsLastRow = true;
					} else {
						mIsLastRow = false;
					}
					Log.v(TAG, "isLastRow: " + mIsLastRow);
				}
			});

			// Clicks open the detail screen for the photo.
			mAQuery.id(R.id.list_view).itemClicked(mItemOnClickListener);
			// Both requests start here. The adapter is attached only in the header callback, so
			// photos that arrive first show when that happens.
			startHttpClient_mypage();
			startHttpClient();
			// One dialog is reused for every avatar source chooser.
			mBuilder = new Dialog(this);
			mPhotoProcess = new PhotoProcess();
		}
	}

	/**
	 * Header height is twice the avatar height, about the first photo-row estimate: 2 × 258 = 516
	 * in the onCreate example.
	 */
	private void setItemHeightHeader(View view) {
		int height = mImageHeightUser * 2;
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, height);
		view.setLayoutParams(params);
	}

	/*
	 * Set the list item height to the photo height plus the vertical margins.
	 */
	private void setItemHeight(View view) {
		// Changes the existing layout params in place, so the view must already carry some; rows
		// inflated with the list as parent, as in getView, do.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = mImageHeightUserPhoto
				+ 2 * getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
		view.setLayoutParams(params);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_menu_info, menu);
		Log.d(TAG, "onCreateOptionsMenu : ");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item itself returns true with no further action; other items are handled
		// and then passed to the superclass, whose result is returned.
		boolean ret = true;
		// Handle item selection
		int id = item.getItemId();
		Log.d(TAG, "onOptionsItemSelected : " + id);
		if (id != R.id.action_settings) {
			if (id == android.R.id.home) {
				// The home item brings this page back with CLEAR_TOP, closing screens above it.
				Intent intent = new Intent(this, MyPageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

			switch (id) {
			case R.id.menu_changenickname:
				mButtonStatus = STATUS_NICKNAME;
				startChangeProfile(R.id.editTextNickName);
				break;
			case R.id.menu_changesign:
				mButtonStatus = STATUS_SIGNATURE;
				startChangeProfile(R.id.editTextSignature);
				break;
			case R.id.menu_feedback:
				mButtonStatus = STATUS_FEEDBACK;
				startSendFeedback();
				break;
			case R.id.menu_logout:
				mButtonStatus = STATUS_LOGOUT;
				setLogout();
				break;
			default:
				Toast.makeText(this, R.string.unknown_setting, Toast.LENGTH_LONG).show();
				break;
			}

			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
	 
	// When system is running low on memory, onLowMemory() method will get
	// called.
	// This method clears AQuery's image cache.
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.v(TAG, "onLowMemory");
		BitmapAjaxCallback.clearCache();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "status : onPause");
	}
 
	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "status : onResume");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "status : onStop");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v(TAG, "status : onRestart");
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		Log.v(TAG, "status : onDestroy");
		// Clear the cache to prevent OOM.
		AQUtility.cleanCacheAsync(this);
		
		// Only on KitKat exactly, asks the system to kill this package's background processes.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(getPackageName());
        } 
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult - request:" + requestCode + " result:" + resultCode);
		if (requestCode == PHOTOID_REQUEST) {
			if (resultCode == RESULT_OK) {
				int position = 0;
				// The detail screen returns the row it ended on. Example: with 10 rows and
				// position 14, the list goes to row 10 and mIsGotoPosition keeps moving it as
				// photos arrive. A position below 1 selects row 1, the first photo after the
				// header.
				mPhotoPosition = data.getIntExtra("position", 0);
				position = mPhotoPosition;

				int maxCount = mListview.getCount();
				if (mPhotoPosition < 1)
					position = 1;
				if (mPhotoPosition > maxCount) {
					mIsGotoPosition = true;
					position = maxCount;
				}
				mPhotoID = data.getIntExtra("photoID", 0);
				mListview.setSelection(position);

				// The header response then updates only the photo count, since favourites may have
				// changed on the detail screen.
				mIsUpdateHeader = true;
				startHttpClient_mypage();
				// An edit left open when the detail screen was launched is closed, and the field
				// gets back the text it had when editing began.
				if (mButtonStatus != STATUS_SETTING) {
					if (mButtonStatus == STATUS_NICKNAME) {
						mChangeMode = MODE_CHANGE_NICKNAME;
						closeChangeProfile();
						mEditTextNickname.setText(mOriginalNickname);
					} else if (mButtonStatus == STATUS_SIGNATURE) {
						mChangeMode = MODE_CHANGE_SIGNATURE;
						closeChangeProfile();
						mEditTextSignature.setText(mOriginalSignature);
					}
				}
			}
		} else if (requestCode == REQ_CODE_TAKE_PHOTO) {

			Log.i(TAG, "User Image by taking Picture");
			if (resultCode == RESULT_OK) {

				Intent intent = new Intent();
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						intent.setData(uri);
						Log.d(TAG, "uri is not null");
					}
				}

				// Closes the camera/album chooser dialog.
				mBuilder.dismiss();

				// Get current image's orientation by this file
				ExifInterface exif = null;
				try {
					exif = new ExifInterface(mCurPhotoPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If ExifInterface threw (no file, or none prepared), exif is still null here and the
				// orientation is normal. The orientation is only logged and is not applied to the image.
				int exifOrientation = exif == null ? ExifInterface.ORIENTATION_NORMAL
						: exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				int orientation = mPhotoProcess.exifOrientationToDegrees(exifOrientation);
				Log.d(TAG, "orientation :" + orientation);
				Log.d(TAG, "mCurPhotoPath : " + mCurPhotoPath);
				// Shows the new picture in the header's avatar at once, scaled to the avatar size;
				// tapping it opens the chooser again.
				mAQueryUser.id(R.id.imgviewUser).progress(R.id.progress).image(mCurPhotoPath, true,
						true, 0, 0, new BitmapAjaxCallback() {
							@Override
							public void callback(String url, ImageView iv, Bitmap bm,
									AjaxStatus status) {
								if (bm != null) {
									Bitmap bmNewSize = Bitmap.createScaledBitmap(bm,
											(int) mRectFUser.right, (int) mRectFUser.bottom, true);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										iv.setImageDrawable(new ImageHelper(bmNewSize,
												GlobalAppConstant.PHOTO_ROUND_PIXEL));
									} else {
										setBackground(iv, new ImageHelper(bmNewSize, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUser));
									}
								}
							}
						}).visible().clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showUploadPopupMenu(v);
					}
				});

				// A confirmation dialog then decides whether the picture is uploaded.
				changeUserImage();
			}
		} else if (requestCode == REQ_CODE_SELECT_PHOTO) {
			Log.i(TAG, "User Image from Gallery");
			Intent intent = new Intent();
			if (data != null) {
				Uri uri = data.getData();
				if (uri == null) {
					Log.e(TAG, "uri is null");
				} else {
					intent.setData(uri);
					mBuilder.dismiss();

					// Get information from Uri to generate real path
					mCurPhotoPath = getPathFromUri(uri);

					// Get current image orientation by this file
					ExifInterface exif = null;
					try {
						exif = new ExifInterface(mCurPhotoPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					int exifOrientation = exif == null ? ExifInterface.ORIENTATION_NORMAL
							: exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					int orientation = mPhotoProcess.exifOrientationToDegrees(exifOrientation);
					Log.d(TAG, "orientation :" + orientation);
					Log.d(TAG, "mCurPhotoPath: " + mCurPhotoPath);

					mAQueryUser.id(R.id.imgviewUser).progress(R.id.progress)
							.image(mCurPhotoPath, true, true, 0, 0, new BitmapAjaxCallback() {
								@Override
								public void callback(String url, ImageView iv, Bitmap bm,
										AjaxStatus status) {
									if (bm != null) {
										Bitmap bmNewSize = Bitmap.createScaledBitmap(bm,
												(int) mRectFUser.right, (int) mRectFUser.bottom,
												true);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
											iv.setImageDrawable(new ImageHelper(bmNewSize,
													GlobalAppConstant.PHOTO_ROUND_PIXEL));
										} else {
											setBackground(iv,
													new ImageHelper(bmNewSize, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUser));
										}
									}
								}
							}).visible().clicked(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showUploadPopupMenu(v);
						}
					});

					// A gallery pick goes straight to the upload screen without the confirmation
					// the camera path shows.
					Intent setIntent = new Intent();
					ComponentName cn = new ComponentName(getApplication().getPackageName(),
							getApplication().getPackageName() + ".PhotoUploadActivity");
					setIntent.setComponent(cn);

					Log.d(TAG, "currentPhotoPath: " + mCurPhotoPath);
					setIntent.putExtra("mode", "user");
					setIntent.putExtra("fileAbsolutePath", mCurPhotoPath);
					// without a file path the upload screen reads the picture from its uri
					setIntent.setData(uri);
					startActivityForResult(setIntent, REQ_CODE_UPLOAD_PHOTO);
				}
			} else {
				Log.e(TAG, "data is null");
			}
		}
	}

	/**
	 * Sets up the title bar: the page title, the app icon, which closes the page, and the
	 * operation icon.
	 */
	private void findTitleView(String title) {
		// 1. Title for page
		mTxtViewTitle = (TextView) findViewById(R.id.textTitle);
		mTxtViewTitle.setText(title);

		// 2. App's Icon
		mAppIcon = (ImageButton) findViewById(R.id.appIcon);
		mAppIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 3. Operation
		mImgviewOperation = (ImageView) findViewById(R.id.imgviewOperation);
		mImgviewOperation.setImageResource(R.drawable.icon_setting);
		mImgviewOperation.setVisibility(View.VISIBLE);
		// The operation icon opens the settings menu in STATUS_SETTING; in an edit state it
		// confirms the field being edited.
		mImgviewOperation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mButtonStatus == STATUS_SETTING) {
					showSettingsPopupMenu();
				} else if (mButtonStatus == STATUS_NICKNAME) {
					String nickname = mEditTextNickname.getText().toString().trim();
					// An empty or blank nickname keeps the editor open and shows a toast.
					if (!nickname.equals("")) {
						mChangeMode = MODE_CHANGE_NICKNAME;
						// Re-enables the other field, which startChangeProfile disabled.
						mEditTextSignature.setEnabled(true);

						// Unchanged text only closes the editor; changed text is stored and sent,
						// and the send also closes the editor.
						if (nickname.equals(mOriginalNickname)) {
							closeChangeProfile();
						} else {
							mNewNickname = nickname;
							startHttpClient_changeProfile();
						}
					} else {
						Toast.makeText(MyPageActivity.this, getString(R.string.nickname_notempty),
								Toast.LENGTH_SHORT).show();
					}
				} else if (mButtonStatus == STATUS_SIGNATURE) {
					String signature = mEditTextSignature.getText().toString().trim();
					if (!signature.equals("")) {
						mChangeMode = MODE_CHANGE_SIGNATURE;
						mEditTextNickname.setEnabled(true);

						if (signature.equals(mOriginalSignature)) {
							closeChangeProfile();
						} else {
							mNewSignature = signature;
							startHttpClient_changeProfile();
						}
					} else {
						Toast.makeText(MyPageActivity.this, getString(R.string.nickname_notempty),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Loads the profile header. The first response builds the header view and its click handlers,
	 * adds it to the list and attaches the adapter. A response with mIsUpdateHeader set only
	 * refreshes the favourite-photo count.
	 */
	public void startHttpClient_mypage() {

		getIntent().getExtras();

		String url = GlobalAppConstant.SERVER_MYPAGE_INFO;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// The server identifies the user only by the stored myname.
		nvps.add(new BasicNameValuePair("myname", mMyname));

		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		AQuery aq = new AQuery(this).progress(R.id.progress);

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			String longitude = "";
			String latitude = "";

			@Override
			public void callback(final String url, JSONObject json, AjaxStatus status) {

				Log.v(TAG, "json" + json);
				if (json != null) {
					// successful ajax call
					Log.d(TAG, "getJson :" + json);
					longitude = json.optString("longitude");
					latitude = json.optString("latitude");

					LayoutInflater inflater = getLayoutInflater();
					// A fresh header view is inflated on every response; on a refresh it is used
					// only for its fields' focus listeners and is not added to the list.
					View viewHeader = inflater.inflate(R.layout.mypage_list_item_header, null);
					setItemHeightHeader(viewHeader);
					final AQuery aqHeader = new AQuery(viewHeader);
					// Nickname focus function (a refresh keeps the fields on the header in the list)
					if (!mIsUpdateHeader)
						mEditTextNickname = (EditText) viewHeader.findViewById(R.id.editTextNickName);
					// Focusing either field starts editing it, the same as choosing the menu item.
					mEditTextNickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								mButtonStatus = STATUS_NICKNAME;
								startChangeProfile(R.id.editTextNickName);
							}
						}
					});

					// Signature focus function
					if (!mIsUpdateHeader)
						mEditTextSignature = (EditText) viewHeader.findViewById(R.id.editTextSignature);
					mEditTextSignature.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								mButtonStatus = STATUS_SIGNATURE;
								startChangeProfile(R.id.editTextSignature);
							}
						}
					});

					mUsername = json.optString("username");
					mNickname = json.optString("nickname");

					// On a refresh after returning from photo detail, only the favourite-photo
					// count is updated. The header is added to the list and the adapter attached
					// only in the else branch, which keeps a second header from being added.
					if (mIsUpdateHeader) {
						TextView txtviewPictureCount = (TextView) findViewById(R.id.txtviewPhotoCount);
						txtviewPictureCount.setText(json.optString("favorites_photo"));

						mIsUpdateHeader = false;
					} else {
						aqHeader.id(R.id.editTextNickName).text(json.optString("nickname"));

						TextView txtviewUserName = (TextView) viewHeader
								.findViewById(R.id.txtviewUserName);
						// Accounts whose type is "weixin" have no username line.
						if (json.optString("type").equals("weixin")) {
							txtviewUserName.setVisibility(View.GONE);
						} else {
							txtviewUserName.setText(json.optString("username"));
							txtviewUserName.setVisibility(View.VISIBLE);
						}

						aqHeader.id(R.id.txtviewUserLikeCount).text(json.optString("like"));
						aqHeader.id(R.id.txtviewUserFavoritesCount).text(
								json.optString("favorites"));
						aqHeader.id(R.id.txtviewUserCouponPrice).text(
								json.optString("coupon") + getString(R.string.yuan));
						aqHeader.id(R.id.txtviewCityCount).text(json.optString("favorites_city"));
						aqHeader.id(R.id.txtviewAttractionCount).text(
								json.optString("favorites_attraction"));
						aqHeader.id(R.id.txtviewUserCount).text(json.optString("favorites_user"));
						aqHeader.id(R.id.txtviewPhotoCount).text(json.optString("favorites_photo"));
						aqHeader.id(R.id.editTextSignature).text(json.optString("signature"));

						// Coupon
						aqHeader.id(R.id.imgviewUserCoupon).clicked(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(MyPageActivity.this,
										MyCouponActivity.class);
								startActivity(intent);
							}
						});
						// Favorite City
						aqHeader.id(R.id.imgbtnCity).clicked(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(MyPageActivity.this,
										ChinaMainActivity.class);
								intent.putExtra("mypage", "myfavorite_city");
								intent.putExtra("mode", "province");
								intent.putExtra("name", getString(R.string.favorites_city));
								startActivity(intent);
							}
						});
						// Favorite Attraction
						aqHeader.id(R.id.imgbtnAttraction).clicked(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(MyPageActivity.this,
										ChinaMainActivity.class);
								intent.putExtra("mypage", "myfavorite_attraction");
								intent.putExtra("mode", "hotplace");
								intent.putExtra("name", getString(R.string.favorites_attraction));
								startActivity(intent);
							}
						});
						// Favorite User
						aqHeader.id(R.id.imgbtnUser).clicked(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(MyPageActivity.this,
										UserFavoritesActivity.class);
								intent.putExtra("mypage", "myfavorite_user");
								intent.putExtra("mode", "province");
								intent.putExtra("name", getString(R.string.favorites_user));
								startActivity(intent);
							}
						});
						// Favorite Photo
						aqHeader.id(R.id.imgbtnPhoto).clicked(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(MyPageActivity.this,
										PhotoDisplayActivity.class);
								intent.putExtra("mode", "mypage");
								startActivity(intent);
							}
						});

						// Loads the avatar, scales it to the avatar size and rounds it; tapping
						// the avatar opens the camera/album chooser.
						aqHeader.id(R.id.imgviewUser).progress(R.id.progress).image(
								json.optString("user_img"), true, true, 0, 0,
								new BitmapAjaxCallback() {
									@Override
									public void callback(String url, ImageView iv, Bitmap bm,
											AjaxStatus status) {
										if (bm != null) {
											Bitmap bmNewSize = Bitmap.createScaledBitmap(bm,
													(int) mRectFUser.right, (int) mRectFUser.bottom,
													true);
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
												iv.setImageDrawable(new ImageHelper(bmNewSize
														,GlobalAppConstant.PHOTO_ROUND_PIXEL
														));
											} else {
												setBackground(iv,
														new ImageHelper(bmNewSize, GlobalAppConstant.PHOTO_ROUND_PIXEL,
																mRectFUser));
											}
										}
									}
								}).visible().clicked(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showUploadPopupMenu(v);
							}
						});

						// Later avatar updates from onActivityResult go through this header's
						// AQuery.
						mAQueryUser = aqHeader;
						// The header is added before the adapter is attached, since on older
						// platform versions addHeaderView must come first.
						mListview.addHeaderView(viewHeader);
						mAQuery.id(R.id.list_view).adapter(mArrayAdapter);
					}
				} else {
					// ajax error
					Log.e(TAG, "Ajax callback error : json null");
				}
			}
		});
	}

	/**
	 * Fetches one photo item, then calls itself until the chain is full. Example: starting with
	 * mDisplay_no 0 and mCurrentLine 0, pages 0 to 6 are requested. The adapter is notified once,
	 * when mDisplay_no reaches 6, so the batch of 7 rows appears together.
	 */
	public void startHttpClient() {
		String url = GlobalAppConstant.SERVER_USERPHOTO;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		nvps.add(new BasicNameValuePair("username", mMyname));
		// Sent as the page index: with requestSize 1 it selects one photo.
		nvps.add(new BasicNameValuePair("currentPage", "" + mCurrentLine));
		nvps.add(new BasicNameValuePair("requestSize", "" + mRequestSize));
		nvps.add(new BasicNameValuePair("network_type", "" + mNetworkType));

		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Uses the shared AQuery, which the adapter also retargets at rows.
		AQuery aq = mAQuery.progress(R.id.progress);

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(final String url, JSONObject json, AjaxStatus status) {
				try {
					// A null json makes get throw; the catch logs it and the null branch below
					// handles the error.
					if ((Boolean) json.get("eol")) {
						// End of the list: no further request is made, and the scroll listener
						// starts none while mEOL is set. The notify shows the rows gathered so
						// far.
						mEOL = true;
						mErrorMsg = (String) json.get("errormsg");
						mArrayAdapter.notifyDataSetChanged();
						return;
					} else {
						mEOL = false;
						mErrorMsg = "";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (json != null) {
					// Add item to adapter
					addListItem(url, json, status);
					// While mIsFirstDownload is true the scroll listener will not start a fetch.
					// That keeps a second chain from starting while this one is still running, and
					// it is cleared once the page is full (or a request fails, below).
					if (mIsFirstDownload) {
						if (mDisplay_no >= mPhotoNo_1stPage) {
							mIsFirstDownload = false;
							mDisplay_no = 0;
							mArrayAdapter.notifyDataSetChanged();
						} else {
							mCurrentLine++;
							mDisplay_no++;
							startHttpClient();
						}
					} else {
						if (mDisplay_no >= mPhotoNo_1Page) {
							mArrayAdapter.notifyDataSetChanged();
							mDisplay_no = 0;
						} else {
							mCurrentLine++;
							mDisplay_no++;
							startHttpClient();
						}
					}

					// Keeps selecting the saved row as photos arrive. While the row does not yet
					// exist the list sits at the end and the flag stays set.
					int maxCount = mListview.getCount();
					if (mIsGotoPosition) {
						if (mPhotoPosition > maxCount) {
							mListview.setSelection(maxCount);
						} else {
							mListview.setSelection(mPhotoPosition);
							mIsGotoPosition = false;
						}
					}
				} else {
					// ajax error: the next scroll asks for this line again
					Log.e(TAG, "Ajax callback error : json null");
					// Also drops the chain flag so scrolling can start a new chain.
					mCurrentLine--;
					mIsFirstDownload = false;
					Toast.makeText(getApplicationContext(), getString(R.string.network_connection_problem),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public void addListItem(String url, JSONObject jsonObject, AjaxStatus status) {
		// A null item is only logged. Items are added without notifying the adapter; the caller
		// notifies at the end of the chain.
		if (jsonObject == null) {
			Log.e(TAG, "addListItem : Null");
		} else {
			Log.d(TAG, "addListItem :" + jsonObject);
			mListItems.add(jsonObject);
		}
	}

	/**
	 * Sets the photo size to two thirds of the screen width in portrait, or height in landscape,
	 * with the bitmap's aspect. Example: an 800 × 600 bitmap on a 1080 px wide portrait screen
	 * gives 720 × 540.
	 */
	void targetRect(int orgWidth, int orgHeight) {
		Double orgRatio = Double.valueOf(orgWidth) / Double.valueOf(orgHeight);
		Log.d(TAG, "original width----------?" + orgWidth);
		Log.d(TAG, "original height----------?" + orgHeight);

		Double newWidth = Double.valueOf(0);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			newWidth = ((Double.valueOf(mDeviceWidth) * 2) / 3);
		} else {
			newWidth = ((Double.valueOf(mDeviceHeight) * 2) / 3);
		}
		Double newHeight = newWidth / orgRatio;

		Log.d(TAG, "newWidth:" + newWidth + "  newHeight:" + newHeight);

		mImageWidthUserPhoto = newWidth.intValue();
		mImageHeightUserPhoto = newHeight.intValue();
	}

	/**
	 * setBackgroundDrawable is used on versions before Jelly Bean, where setBackground is not
	 * available.
	 */
	@SuppressWarnings("deprecation")
	private void setBackground(ImageView iv, ImageHelper imageHelper) {

		Log.d(TAG, "setBackgroundDrawable");
		iv.setBackgroundDrawable(imageHelper);
	}

	public void showSettingsPopupMenu() {
		// Anchored to the operation icon, with the same items as the options menu.
		PopupMenu popupMenu = new PopupMenu(this, mImgviewOperation);
		popupMenu.getMenuInflater().inflate(R.menu.settings_menu_info, popupMenu.getMenu());
		popupMenu.show();

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean ret = true;
				switch (item.getItemId()) {
				case R.id.menu_changenickname:
					mButtonStatus = STATUS_NICKNAME;
					startChangeProfile(R.id.editTextNickName);
					break;
				case R.id.menu_changesign:
					mButtonStatus = STATUS_SIGNATURE;
					startChangeProfile(R.id.editTextSignature);
					break;
				// Items that leave this page keep STATUS_SETTING, so the operation icon still
				// opens this menu.
				case R.id.menu_orderinfo:
					mButtonStatus = STATUS_SETTING;
					showOrdering();
					break;
				case R.id.menu_couponinfo:
					mButtonStatus = STATUS_SETTING;
					showCoupon();
					break;
				case R.id.menu_feedback:
					mButtonStatus = STATUS_SETTING;
					startSendFeedback();
					break;
				case R.id.menu_logout:
					mButtonStatus = STATUS_SETTING;
					setLogout();
					break;
				default:
					Toast.makeText(MyPageActivity.this, R.string.unknown_setting,
							Toast.LENGTH_LONG).show();
					// Unknown items report not handled.
					ret = false;
					break;
				}
				return ret;
			}
		});

	}

	/**
	 * Sends the new nickname or signature, chosen by mChangeMode. The editor closes first, so the
	 * page is back in the settings state while the request runs.
	 */
	private void startHttpClient_changeProfile() {
		closeChangeProfile();
		String url = GlobalAppConstant.SERVER_MYPAGE_SETTING;

		String newNickname = mNewNickname;
		String newSignature = mNewSignature;
		try {
			// The value is percent-encoded here, and UrlEncodedFormEntity encodes it again, so the
			// server gets it double encoded. The fields keep the plain text.
			if (mChangeMode == MODE_CHANGE_NICKNAME) {
				newNickname = URLEncoder.encode(mNewNickname, "UTF-8");
			} else {
				newSignature = URLEncoder.encode(mNewSignature, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("myname", mMyname));
		// mode tells the server which field the request changes; only that field is sent.
		if (mChangeMode == MODE_CHANGE_NICKNAME) {
			nvps.add(new BasicNameValuePair("mode", "nickname"));
			nvps.add(new BasicNameValuePair("nickname", newNickname));
		} else {
			nvps.add(new BasicNameValuePair("mode", "signature"));
			nvps.add(new BasicNameValuePair("signature", newSignature));
		}

		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mAQuery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
				// The server's message is shown as a toast; with no response nothing is shown.
				if (jsonObject != null) {
					Toast.makeText(MyPageActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	/**
	 * Opens one header field for editing. The original text is saved for comparison and cancel,
	 * the other field is disabled, the clean button is shown, the operation icon becomes "ok" and
	 * the keyboard is requested.
	 */
	private void startChangeProfile(int id) {
		// Looked up by id in the activity, which finds the header field inside the list.
		final EditText editText = (EditText) findViewById(id);
		editText.setHint("");
		final ImageButton imgbtnClean;

		if (id == R.id.editTextNickName) {
			// Compared with the new text on confirm, and restored if the edit is cancelled from
			// onActivityResult.
			mOriginalNickname = editText.getText().toString().trim();
			imgbtnClean = (ImageButton) findViewById(R.id.imgbtnCleanNickname);
			mEditTextSignature.setEnabled(false);
		} else {
			mOriginalSignature = editText.getText().toString().trim();
			imgbtnClean = (ImageButton) findViewById(R.id.imgbtnCleanSignature);
			mEditTextNickname.setEnabled(false);
		}
		mImgviewOperation.setImageResource(R.drawable.icon_ok);

		imgbtnClean.setVisibility(View.VISIBLE);
		// The clean button empties the field being edited.
		imgbtnClean.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				editText.setText("");
			}
		});
		editText.setBackground(getResources().getDrawable(R.drawable.rounded_edittext_mypage));
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The toggle then flips the keyboard state that showSoftInput just set.
		inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Reverses startChangeProfile for the field named by mChangeMode, so callers set mChangeMode
	 * first. It also returns mButtonStatus to STATUS_SETTING.
	 */
	private void closeChangeProfile() {
		EditText editText;
		ImageButton imgbtnClean;

		if (mChangeMode == MODE_CHANGE_NICKNAME) {
			editText = mEditTextNickname;
			imgbtnClean = (ImageButton) findViewById(R.id.imgbtnCleanNickname);
		} else {
			editText = mEditTextSignature;
			imgbtnClean = (ImageButton) findViewById(R.id.imgbtnCleanSignature);
		}

		editText.setBackgroundColor(getResources().getColor(R.color.body_background_color));
		editText.clearFocus();
		imgbtnClean.setVisibility(View.INVISIBLE);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard using the window's token.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

		mImgviewOperation.setImageResource(R.drawable.icon_setting);
		mButtonStatus = STATUS_SETTING;
	}

	/**
	 * Asks before uploading the camera picture. OK opens the upload screen with mode "user" and
	 * the file path; cancel keeps the local preview only.
	 */
	private void changeUserImage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.hint));
		builder.setMessage(getString(R.string.userchange_notice));
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent setIntent = new Intent();
						ComponentName cn = new ComponentName(getApplication().getPackageName(),
								getApplication().getPackageName() + ".PhotoUploadActivity");
						setIntent.setComponent(cn);

						Log.d(TAG, "currentPhotoPath: " + mCurPhotoPath);
						setIntent.putExtra("mode", "user");
						setIntent.putExtra("fileAbsolutePath", mCurPhotoPath);
						startActivityForResult(setIntent, REQ_CODE_UPLOAD_PHOTO);
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		builder.show();
	}
	
	/**
	 * With no stored account name the login screen opens instead; showCoupon and startSendFeedback
	 * follow the same rule.
	 */
	private void showOrdering() {
		if (mMyname.equals("")) {
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
		} else {
			Intent setIntent = new Intent(this, MyOrderingActivity.class);
			startActivity(setIntent);
		}
	}

	private void showCoupon() {
		if (mMyname.equals("")) {
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
		} else {
			Intent setIntent = new Intent(this, MyCouponActivity.class);
			startActivity(setIntent);
		}
	}
	
	private void startSendFeedback() {
		if (mMyname.equals("")) {
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(getApplicationContext(), UserFeedbackActivity.class);
			Log.d(TAG, "startSendFeedback - nickname : " + mNewNickname);
			// Passes the last saved nickname: the stored one, or the latest sent by an edit.
			intent.putExtra("nickname", mNewNickname);
			intent.putExtra("myname", mMyname);
			startActivity(intent);
		}
	}
	
	/**
	 * After confirmation, removes the stored account values and then tells the server. The request
	 * still uses mMyname, which stays in memory.
	 */
	private void setLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.hint));
		builder.setMessage(getString(R.string.logout_notice));
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppSharedPreferences.removeStringSharedPreferences(
								MyPageActivity.this, "myname");
						AppSharedPreferences.removeStringSharedPreferences(
								MyPageActivity.this, "logintype");
						AppSharedPreferences.removeStringSharedPreferences(
								MyPageActivity.this, "nickname");

						startHttpClient_logout();
					}
				});

		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		builder.show();
	}
	/**
	 * Posts the logout. On a response with id ≥ 0 it shows the server's message, returns RESULT_OK
	 * and closes the page. A null or malformed response throws into the catch and the page stays
	 * open.
	 */
	public void startHttpClient_logout() {
		String url = GlobalAppConstant.SERVER_LOGOUT;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("myname", mMyname));

		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mAQuery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {

				try {
					if (json.getInt("id") >= 0) {
						Toast.makeText(getApplication(), json.getString("msg"),
								Toast.LENGTH_SHORT).show();
						Log.i(TAG, "Logout Success : ");
						
						Intent intent = new Intent();
						setResult(Activity.RESULT_OK, intent);  
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Opens the tapped photo in the detail screen, which returns to onActivityResult with
	 * PHOTOID_REQUEST.
	 */
	private AdapterView.OnItemClickListener mItemOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list's adapter includes the header, so positions count it and getItem(position)
			// maps to the photo item.
			Adapter ada = parent.getAdapter();

			// Position 0 is the header, which has no item (as in the other lists). The id defaults to
			// 1 when it is missing.
			if (position == 0) {
				return;
			}
			JSONObject json = (JSONObject) ada.getItem(position);
			Log.d(TAG, "onItemClick - position:" + position + " id:" + id);

			Intent intent = new Intent(MyPageActivity.this, PhotoDetailActivity.class);
			intent.putExtra("mode", "mypage");
			intent.putExtra("mode_id", json.optString("username"));
			intent.putExtra("id", json.optInt("id", 1));
			// Sent so the detail screen can return the row to select when the user comes back.
			intent.putExtra("position", position);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivityForResult(intent, PHOTOID_REQUEST);
		}
	};

	// Accepts only letters and digits
	protected InputFilter filterAlphaNum = new InputFilter() {
		// Rejects any inserted text that is not made up entirely of letters and digits, with a
		// toast. Returning "" drops the insertion and null keeps it.
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
				int dstart, int dend) {
			Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
			if (!ps.matcher(source).matches()) {
				Toast.makeText(MyPageActivity.this, getString(R.string.register_rule),
						Toast.LENGTH_SHORT).show();
				return "";
			}
			return null;
		}
	};

	/**
	 * Shows the reusable dialog as a chooser, 90% of the screen width (972 px on a 1080 px
	 * screen). Row 0 starts the camera and row 1 the gallery, following the order of mapLists.
	 */
	public void showUploadPopupMenu(View view) {
		mBuilder.setTitle(getString(R.string.choose_photo));
		mBuilder.show();

		View popupView = LayoutInflater.from(this).inflate(R.layout.upload_popup, null);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width * 90 / 100,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		mBuilder.setContentView(popupView, layoutParams);

		ListView lv = (ListView) popupView.findViewById(R.id.lv_remain_item);

		List<HashMap<String, Object>> mapLists = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", getString(R.string.camera));
		mapLists.add(map);

		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("name", getString(R.string.album));
		mapLists.add(map1);

		SimpleAdapter adapter = new SimpleAdapter(this, mapLists, R.layout.upload_popup_item,
				new String[] { "name" }, new int[] { R.id.tv_shortcut_text });

		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					startTakePhotoIntent();
				} else if (position == 1) {
					startSelectImageIntent();
				}
			}
		});
	}

	/**
	 * Returns the file path from the first row's DATA column. It is null when the query gives no
	 * cursor, no row or no such column.
	 */
	String getPathFromUri(Uri uri) {
		String path = null;
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext() && cursor.getColumnIndex(MediaStore.MediaColumns.DATA) >= 0) {
				path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Starts a gallery pick for images only when some activity can handle it; otherwise only a log
	 * line is written.
	 */
	public void startSelectImageIntent() {
		Intent selectIntent = new Intent();
		selectIntent.setAction(Intent.ACTION_PICK);
		selectIntent.setType("image/*");

		Log.d(TAG, "startSelectImageIntent()");
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(selectIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		boolean isIntentSafe = activities.size() > 0;

		if (isIntentSafe == false) {
			Log.d(TAG, "no image picker intent on this hardware");
		} else {
			startActivityForResult(selectIntent, REQ_CODE_SELECT_PHOTO);
		}
	}

	/**
	 * Launches the camera with an output file. The file's path is stored before launch because the
	 * result is read from it. With no camera app nothing happens.
	 */
	public void startTakePhotoIntent() {
		Log.d(TAG, "startTakePhotoIntent()");
		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
			try {
				File photoFile = preparePhotoFile();
				takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			} catch (IOException e) {
				Log.e(TAG, "  IOException while preparePhotoFile()");
				e.printStackTrace();
				// Without a file the camera is not launched.
				mCurPhotoPath = null;
				Toast.makeText(getApplicationContext(), getString(R.string.upload_camera_error), Toast.LENGTH_LONG).show();
				return;
			}
			startActivityForResult(takePhotoIntent, REQ_CODE_TAKE_PHOTO);
		}
	}

	/**
	 * Creates the output file and records its absolute path in mCurPhotoPath.
	 */
	private File preparePhotoFile() throws IOException {
		Log.d(TAG, "preparePhotoFile");
		File imageFile = createImageFile();
		mCurPhotoPath = imageFile.getAbsolutePath();
		Log.d(TAG, "preparePhotoFile: " + mCurPhotoPath);
		return imageFile;
	}

	/**
	 * Names the file "Camera_" plus the date and time, then the random part createTempFile adds,
	 * with a ".jpg" suffix. A null directory makes createTempFile use the system temp directory.
	 */
	private File createImageFile() throws IOException {
		Log.d(TAG, "createImageFile()");
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = IMG_FILE_PREFIX + timeStamp;
		File albumDir = getGalleryDir();
		File imageFile = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumDir);
		Log.d(TAG, "  imageFile: " + imageFile.getAbsolutePath());
		return imageFile;
	}

	private String getGalleryName() {
		return getString(R.string.gallery_name);
	}

	/**
	 * Chooses the album factory by platform version and returns the album directory under external
	 * storage. It returns null when storage is not mounted or the directory cannot be made.
	 */
	private File getGalleryDir() {
		Log.d(TAG, "getGalleryDir()");
		File storageDir = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		} else {
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getGalleryName());
			if (storageDir != null) {
				// mkdirs also returns false when the directory already exists, so existence is
				// checked before treating it as a failure.
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						Log.e(TAG, "  failed to create directory: " + storageDir.getAbsolutePath());
						return null;
					} else {
						Log.d(TAG,
								"  succeeded to create directory: " + storageDir.getAbsolutePath());
					}
				}
			}
		} else {
			Log.e(TAG, "External storage is not mounted READ/WRITE.");
		}

		return storageDir;
	}

	/**
	 * Returns the part after the last '/': "/a/b/c.jpg" gives "c.jpg", and a path with no '/' is
	 * returned whole.
	 */
	public String getFileName(String pathFile) {
		Log.d(TAG, "getFileName[pathFile: " + pathFile + "]");
		int lastIndex = pathFile.lastIndexOf("/");
		Log.d(TAG, "  lastIndex: " + lastIndex);
		String fileName = pathFile.substring(lastIndex + 1);
		Log.d(TAG, "  fileName: " + fileName);
		return fileName;
	}
}
