package com.elvirix.travel.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.elvirix.travel.AppSharedPreferences;
import com.elvirix.travel.GlobalAppConstant;
import com.elvirix.travel.ImageHelper;
import com.elvirix.travel.LoginActivity;
import com.elvirix.travel.R;
import com.elvirix.travel.UserMainActivity;
import com.elvirix.travel.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CommentActivity extends Activity implements OnClickListener {
	private static final String TAG = "RunawayComment";
	private static final int TOAST_DELAY_TIME = 2000; // ms

	// various objects
	private AQuery mAQuery;
	private List<JSONObject> mListItems;
	private ArrayAdapter<JSONObject> mArrayAdapter;

	// Information of login user
	String mMode;
	String mCountry;
	private int mId;
	private int mCommentCount;
	String mMyname, mNickname, mType;

	// screen size
	private Integer mDeviceWidth = 0;
	private Integer mDeviceHeight = 0;

	// photo size for user thumbnail
	private int mImageWidthUser = 0;
	private int mImageHeightUser = 0;

	// for checking the end of the list
	private int mRequestSize = 1;
	private int mCurrentLine = 0;

	// for round image view
	private RectF mRectFUser = new RectF(0, 0, 0, 0);

	private ListView mListview = null;
	private boolean mEOL = false;
	private String mErrorMsg = "";
	private boolean mIsLastRow = false;

	// Flag for checking if the first display is running.
	private boolean mIsFirstDownload = true;
	/**
	 * Row budget for the first screen. startHttpClient lowers it to mCommentCount when fewer
	 * comments exist.
	 */
	private int mPhotoNo_1stPage = 4 * 3;
	/**
	 * Derived once from the initial value 4 * 3 = 12, so later pages hold 6 rows even after the
	 * first-page size is clamped down.
	 */
	private final int mPhotoNo_1Page = mPhotoNo_1stPage >> 1;
	private final int mInadvanceDownload = 4;
	private int mDisplay_no = 0;

	private long mToastStartTime;// for controlling toast message display time
									// gap

	private EditText mEditTxtComment;
	private Button mBtnComment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// for limiting the mem usage
		AjaxCallback.setNetworkLimit(8);
		BitmapAjaxCallback.setIconCacheLimit(20);
		BitmapAjaxCallback.setCacheLimit(40);
		BitmapAjaxCallback.setPixelLimit(691200);
		BitmapAjaxCallback.setMaxPixelLimit(2000000);

		// connect with resource of R class
		setContentView(R.layout.comment);

		// get the preference info about login user from SharedPreferences
		mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
		// An empty name means no login. mType and mNickname are then left unset, possibly null.
		if (!mMyname.equals("")) {
			mType = AppSharedPreferences.getStringSharedPreferences(this, "logintype");
			mNickname = AppSharedPreferences.getStringSharedPreferences(this, "nickname");
		}
		Log.d(TAG, "Username : " + mMyname);
		Log.d(TAG, "Type : " + mType);
		Log.d(TAG, "Nickname : " + mNickname);

		mListview = (ListView) findViewById(R.id.list_view);

		// view initialization
		findView();

		// get full device size
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display mDisplay = getWindowManager().getDefaultDisplay();
		mDisplay.getMetrics(displayMetrics);
		mDeviceWidth = displayMetrics.widthPixels;
		mDeviceHeight = displayMetrics.heightPixels;

		// Example: a 1080x1920 screen gives a 270x384 thumbnail and a rounding rect of 540x360.
		// targetRect later overwrites the thumbnail size per bitmap.
		mImageWidthUser = mDeviceWidth.intValue() / 4;
		mImageHeightUser = mDeviceHeight.intValue() / 5;
		mRectFUser.right = mDeviceWidth.intValue() / 2;
		mRectFUser.bottom = mDeviceWidth.intValue() / 3;

		mAQuery = new AQuery(this);
		mListItems = new ArrayList<JSONObject>();

		// for checking errorMsg
		mToastStartTime = System.currentTimeMillis();

		// for handling list content lines
		mArrayAdapter = new ArrayAdapter<JSONObject>(this, R.layout.comment_list_item, mListItems) {
			JSONObject jsonObject;

			/*
			 * [Adapter]
			 * 
			 * Responsible for how each row in your data set gets transformed
			 * into a row in the list. Each row is displayed with
			 * R.layout.comment_list_item.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Log.v(TAG, "getView position: " + position);

				// handle for recycling view.
				// If the converted view is already been created, we can improve
				// performance by reusing the already created view
				if (convertView == null) {
					/*
					 * LayoutInflater instantiates a layout XML file into its
					 * corresponding View objects. In other words, it takes an
					 * XML file and builds the View objects from it, but
					 * doesn't place them into a ViewGroup. You save the view
					 * using the layoutDrawer. You then assign parent, false to
					 * the view. The second parameter to inflate(...) is the
					 * parent view - the already existing ListView on which the
					 * created view will be attached.
					 */
					// set initial view of list line
					LayoutInflater layoutDrawer = getLayoutInflater();
					convertView = layoutDrawer.inflate(R.layout.comment_list_item, parent, false);
				}

				// set background color of line content
				convertView.setBackgroundResource(R.drawable.list_item_bg);

				// designate item
				jsonObject = getItem(position);

				AQuery aq = mAQuery.recycle(convertView);

				// 1.comment writer
				// 1.set nickname, username
				String nickname = jsonObject.optString("nickname", "");
				String username = jsonObject.optString("username", "");
				// Name shown is the nickname. Otherwise it is the username cut before '@', never
				// longer than 10 characters. For example, "abcdefghijklm@x" shows "abcdefghij".
				if (!nickname.equals("")) {
					aq.id(R.id.txtviewNickName).text(nickname).clicked(this, "clickUser");
				} else {
					if (username.indexOf('@') < 0) {
						aq.id(R.id.txtviewNickName).text(username.substring(0, Math.min(10, username.length()))).clicked(this, "clickUser");
					} else {
						if (username.indexOf('@') <= 10) {
							aq.id(R.id.txtviewNickName).text(username.substring(0, username.indexOf('@'))).clicked(this, "clickUser");
						} else if (username.indexOf('@') > 10) {
							aq.id(R.id.txtviewNickName).text(username.substring(0, 10)).clicked(this, "clickUser");
						}
					}
				}

				// 2.set comment content
				aq.id(R.id.txtviewComments).text(jsonObject.optString("comment", ""));

				String path = jsonObject.optString("img_main");
				File file = aq.getCachedFile(path);

				// if the image do not exist on the local disk
				if (file == null) {
					// 3. set image from the url
					Log.v(TAG, "Image from Path");

					aq.id(R.id.imgviewUser).image(path, true, true, 0, 0, new BitmapAjaxCallback() {
						/*
						 * This method is called when download is done or
						 * cached.
						 */
						@Override
						public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
							if (bm != null) {
								// make & set round image
								targetRect(bm.getWidth(), bm.getHeight());
								Bitmap b = Bitmap.createScaledBitmap(bm, mImageWidthUser, mImageHeightUser, true);

								// below API 16, set the round image as background
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									iv.setImageDrawable(new ImageHelper(b, GlobalAppConstant.PHOTO_ROUND_PIXEL));
								} else {
									setBackground(iv, new ImageHelper(b, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUser));
								}
							}
						}
					}).visible().clicked(new OnClickListener() {
						public void onClick(View v) {
							jsonObject = getItem(position);
							Intent intent = new Intent(CommentActivity.this, UserMainActivity.class);
							intent.putExtra("username", username);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
				} else {
					// Image from CacheFile
					Log.v(TAG, "Image from CacheFile");
					aq.id(R.id.imgviewUser).image(file, true, 0, new BitmapAjaxCallback() {
						@Override
						public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {

							if (bm != null) {
								Log.v(TAG, "bmWidth : " + bm.getWidth() + " bmHeight: " + bm.getHeight());
								targetRect(bm.getWidth(), bm.getHeight());
								Bitmap b = Bitmap.createScaledBitmap(bm, mImageWidthUser, mImageHeightUser, true);

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									iv.setImageDrawable(new ImageHelper(b, GlobalAppConstant.PHOTO_ROUND_PIXEL));
								} else {
									setBackground(iv, new ImageHelper(b, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUser));
								}
							}
						}
					}).visible().clicked(new OnClickListener() {
						public void onClick(View v) {
							jsonObject = getItem(position);
							Intent intent = new Intent(CommentActivity.this, UserMainActivity.class);
							intent.putExtra("username", username);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
				}

				// return the converted view for row
				return convertView;
			}
		};

		// Communication with listView
		mAQuery.id(R.id.list_view).adapter(mArrayAdapter);
		mAQuery.id(R.id.list_view).scrolled(new OnScrollListener() {
			// http client start flag
			boolean isStartHttpClient = false;

			@Override
			public void onScrollStateChanged(AbsListView l, int scrollState) {
				// We take action when the scrolling stops
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					// Shows the end-of-list message only once the last row is fully on screen
					// after scrolling stops. It repeats at most every TOAST_DELAY_TIME ms.
					if (mEOL && mIsLastRow) { // last item is nearly draw
						if (System.currentTimeMillis() - mToastStartTime > TOAST_DELAY_TIME) {
							// Show error msg
							Toast.makeText(CommentActivity.this, mErrorMsg, Toast.LENGTH_SHORT).show();
							mToastStartTime = System.currentTimeMillis();
						}
					}
				}
			}

			// called when the scroll positon changes
			@Override
			public void onScroll(AbsListView l, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				Log.d(TAG, "onScroll - firstVisibleItem:" + firstVisibleItem + " visibleItemCount:" + visibleItemCount + " totalItemCount:"
						+ totalItemCount);

				/*
				 * Request the next items when the remaining items are only
				 * mInadvanceDownload, unless the end of the list was reached
				 * or a download is still running.
				 */
				if (!mEOL && !mIsFirstDownload && (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount - mInadvanceDownload)) {
					Log.d(TAG, "startHttpClient() mDisplay_no:" + mDisplay_no);
					// Advances past the last fetched row before requesting, so the same row is not
					// asked for twice.
					++mCurrentLine;
					startHttpClient();
					isStartHttpClient = false;
					mIsFirstDownload = true;
				}

				// To find if the last item is nearly draw.
				if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
					int lastItemVisibleHeight = l.getChildAt(l.getChildCount() - 1).getBottom();
					if (lastItemVisibleHeight <= l.getHeight()) {
						mIsLastRow = true;
					} else {
						mIsLastRow = false;
					}
				} else {
					mIsLastRow = false;
				}
				Log.v(TAG, "isLastRow: " + mIsLastRow);
			}
		});

		// call display method at the start point
		startHttpClient();
	}

	/*
	 * Reload the login user info whenever the activity is resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Reloads the login data, so a login started from the comment box takes effect on return.
		mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");

		if (!mMyname.equals("")) {
			mType = AppSharedPreferences.getStringSharedPreferences(this, "logintype");
			mNickname = AppSharedPreferences.getStringSharedPreferences(this, "nickname");
		}
	}

	private void findView() {
		Bundle bundle = getIntent().getExtras();
		// Requires the launching intent to carry extras. Missing extras would fail here, before
		// any view is set up.
		mMode = bundle.getString("mode");
		mCountry = bundle.getString("country");
		mId = bundle.getInt("id");
		mCommentCount = bundle.getInt("commentcount");

		mEditTxtComment = (EditText) findViewById(R.id.editTxtComment);
		mEditTxtComment.setOnClickListener(this);

		mBtnComment = (Button) findViewById(R.id.btnComment);
		mBtnComment.setOnClickListener(this);

	}

	// **************************************************************************
	// *** //Event listener
	// **************************************************************************
	@Override
	public void onClick(View v) {
		String comments;

		switch (v.getId()) {
		case R.id.editTxtComment:
			// Tapping the input without a login opens the login screen instead of allowing typing.
			if (mMyname.equals("")){
				Intent itn = new Intent(getApplicationContext(), LoginActivity.class);        
				startActivity(itn);
			}
			
			break;

		case R.id.btnComment:
			comments = mEditTxtComment.getText().toString().trim();

			if (!comments.equals("")) {
				// The request is sent before the field is cleared. The reply is inserted at row 0,
				// so the list then scrolls to the top to show it.
				startHttpClient_writeComment(comments);
				
				mEditTxtComment.setText("");
				
				// hide kb
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

				// 맨위로 스크롤
				mListview.setSelection(0);
			}
			break;
		}
	}

	/**
	 * Post a new comment to the server
	 */
	public void startHttpClient_writeComment(String comments) {
		String url = GlobalAppConstant.SERVER_COMMENT;

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("ac", "add"));
		nvps.add(new BasicNameValuePair("mode", mMode));
		nvps.add(new BasicNameValuePair("myname", mMyname));
		nvps.add(new BasicNameValuePair("country", mCountry));
		nvps.add(new BasicNameValuePair("id", "" + mId));

		try {
			// If encoding fails, the raw text is posted unchanged.
			comments = URLEncoder.encode(comments, "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		nvps.add(new BasicNameValuePair("comment", comments));

		Map<String, Object> params = new HashMap<String, Object>();
		try {
			// for POST method
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Execute the actual Web service call.
		// 1.$.progress(R.id.progress) - Inform AQuery that the progress view is
		// used
		// 2.$.ajax(String url, Map<String, Object> params, Class<JSONObject>
		// type, AjaxCallback<JSONObject> cb)
		mAQuery.progress(R.id.progress).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				addListItemWrite(url, json, status);
				mArrayAdapter.notifyDataSetChanged();
			}
		});
	}

	// Asynchronous way of querying the comment list from the server
	public void startHttpClient() {
		String url = GlobalAppConstant.SERVER_COMMENT;

		// Example: 5 comments turn the first page from 12 into 5, so the request chain does not
		// wait for rows that don't exist.
		mPhotoNo_1stPage = (mCommentCount < mPhotoNo_1stPage) ? mCommentCount : mPhotoNo_1stPage;

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("ac", "list"));
		nvps.add(new BasicNameValuePair("mode", mMode));
		nvps.add(new BasicNameValuePair("country", mCountry));
		nvps.add(new BasicNameValuePair("id", "" + mId));
		nvps.add(new BasicNameValuePair("currentLine", "" + mCurrentLine));
		nvps.add(new BasicNameValuePair("requestSize", "" + mRequestSize));

		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Execute the actual Web service call.
		// 1.$.progress(R.id.progress) - Inform AQuery that the progress view is
		// used
		// 2.$.ajax(String url, Map<String, Object> params, Class<JSONObject>
		// type, AjaxCallback<JSONObject> cb)
		mAQuery.progress(R.id.progress).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				boolean eol = true;
				try {
					// The server marks the end of the list with "eol". In that case it returns
					// before adding anything. A null reply throws here, which is caught, and is
					// then logged below.
					eol = (Boolean) json.get("eol"); // Error checking
					if (eol == true) {
						mEOL = true;
						mErrorMsg = json.getString("errormsg");
						mArrayAdapter.notifyDataSetChanged();
						return; // end of list, do not request more
					} else {
						mEOL = false;
						mErrorMsg = "";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (json != null) {
					addListItemView(url, json, status);

					// Each reply adds one row, shows it and immediately requests the next, until
					// mDisplay_no reaches the page size. For the first page of 12, that is 13
					// added rows in a row. Clearing mIsFirstDownload then re-enables scroll
					// prefetching.
					if (mIsFirstDownload) {
						if (mDisplay_no >= mPhotoNo_1stPage) {
							mIsFirstDownload = false;
							mDisplay_no = 0;

							// Send(Request) for rendering the view in getView
							// method
							mArrayAdapter.notifyDataSetChanged();
						} else {
							++mCurrentLine;
							++mDisplay_no;
							startHttpClient();
						}
					} else {
						// Later pages work the same way with the 6-row page size. mIsFirstDownload
						// stays true meanwhile, set by onScroll, so scroll prefetching stays
						// blocked.
						if (mDisplay_no >= mPhotoNo_1Page) {
							// Refresh the list with the items loaded so far.
							mArrayAdapter.notifyDataSetChanged();
							mDisplay_no = 0;
						} else {
							++mCurrentLine;
							++mDisplay_no;
							startHttpClient();
						}
					}
				} else {
					// The next scroll asks for this line again.
					mIsFirstDownload = false;
					--mCurrentLine;
					Log.e(TAG, "Ajax callback error : json null");
				}
			}
		});
	}

	/******************************************************************************************
	 * *** Update data
	 ******************************************************************************************/
	/*
	 * Data(mListItems, that has a data set) are isolated from view.
	 * Responsibility of Adapter is separation between them.
	 */
	public void addListItemView(String url, JSONObject jsonObject, AjaxStatus status) {
		if (jsonObject == null)
			Log.e(TAG, "addListItemView : Null");
		else {
			Log.d(TAG, "addListItemView :" + jsonObject);
			mListItems.add(jsonObject);
			mArrayAdapter.notifyDataSetChanged();
		}
	}

	public void addListItemWrite(String url, JSONObject jsonObject, AjaxStatus status) {
		if (jsonObject == null)
			Log.e(TAG, "addListItem : Null");
		else {
			Log.d(TAG, "addListItem :" + jsonObject);
			// Inserted at index 0 so the newest own comment appears first.
			mListItems.add(0, jsonObject);
		}
	}

	/******************************************************************************************
	 * *** Target Bitmap matching
	 ******************************************************************************************/
	void targetRect(int orgWidth, int orgHeight) {
		// Width and Height of crop photo
		Double newWidth, newHeight, orgRatio;

		orgRatio = Double.valueOf(orgWidth) / Double.valueOf(orgHeight);
		Log.d(TAG, "original width----------?" + orgWidth);
		Log.d(TAG, "original height----------?" + orgHeight);
		newWidth = Double.valueOf(0);
		newHeight = Double.valueOf(0);
		// Portrait: width is a quarter of the screen, and height keeps the photo's ratio. Example:
		// 1080 wide with a 400x300 photo gives 270x202. Landscape: height is two thirds of the
		// screen, and width follows the ratio.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			newWidth = Double.valueOf(mDeviceWidth.intValue()) / 4;
			newHeight = newWidth / orgRatio;
		} else {
			newHeight = Double.valueOf(mDeviceHeight.intValue()) * 2 / 3;
			newWidth = newHeight * orgRatio;
		}
		Log.d(TAG, "newWidth:" + newWidth + "  newHeight:" + newHeight);
		mImageWidthUser = newWidth.intValue();
		mImageHeightUser = newHeight.intValue();
	}

	/**
	 * The older background API is used for the pre-16 path.
	 */
	private void setBackground(ImageView iv, ImageHelper imghelper) {
		Log.d(TAG, "setBackgroundDrawable");
		iv.setBackgroundDrawable(imghelper);
	}
}
