/*
 * Lists the users the signed-in user has marked, fetched from the server one user per request.
 * startHttpClient posts currentLine with requestSize 1, adds each reply as a row and chains the
 * next request until a batch is full. After that, the scroll listener starts the next batch once
 * the view comes within mInadvanceDownload rows of the end. mIsFirstDownload keeps scrolling from
 * starting a batch while one is loading, and mEOL stops all further requests once the server sends
 * "eol". Tapping a row opens UserMainActivity for that user.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.elvirix.travel.util.Log;
import com.elvirix.travel.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * @Description: 收藏的用户. Pages in the users the signed-in user marked; a row opens that
 *               user's page.
 */
public class UserFavoritesActivity extends Activity {

	private static final String TAG = "UserFavoritesActivity";
	/**
	 * The minimum gap, in milliseconds, between two end-of-list toasts.
	 */
	private static final int TOAST_DELAY_TIME = 2000;

	private AQuery mAQuery;
	private List<JSONObject> mListItems;
	private ArrayAdapter<JSONObject> mArrayAdapter;
	private String mMyname;
	/**
	 * Stays 0 unless the active network is mobile; then it holds the generation from
	 * getNetworkClass. It is sent as network_type.
	 */
	private int mNetworkType = 0;

	// One user a request; a batch of mPhotoNo_1stPage more rows is asked for each time the list
	// nears its end (as ChinaMainActivity)
	private final int mPhotoNo_1stPage = 12;
	/**
	 * Rows still unseen below the visible ones when the next batch is asked for.
	 */
	private final int mInadvanceDownload = 4;
	/**
	 * Rows added in the current batch beyond its first; runs from 0 to mPhotoNo_1stPage.
	 */
	private int mDisplay_no = 0;
	/**
	 * Index of the next row to ask the server for.
	 */
	private int mCurrentLine = 0;
	private int mRequestSize = 1;
	/**
	 * True while a batch is loading, starting with the first one, so onScroll does not start
	 * another.
	 */
	private boolean mIsFirstDownload = true;
	private boolean mEOL = false;
	/**
	 * The server's "errormsg" from the eol reply, shown as the end-of-list toast.
	 */
	private String mErrorMsg = "";
	/**
	 * True when the last row is fully on screen; set by onScroll.
	 */
	private boolean mIsLastRow = false;
	private long mToastStartTime;

	TextView mTxtViewTitle;
	ImageButton mAppIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypage_order_main);

		mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");

		NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// With no active network the page closes before any view is set up or any request is made.
		if (activeNetwork == null) {
			Log.e(TAG, "should open network on the device");
			Toast.makeText(getApplicationContext(), getString(R.string.network_connect_request), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
			mNetworkType = new Utils().getNetworkClass(this);
		}

		findTitleView(getIntent().getStringExtra("name"));

		mAQuery = new AQuery(this);
		mListItems = new ArrayList<JSONObject>();
		mToastStartTime = System.currentTimeMillis();

		mArrayAdapter = new ArrayAdapter<JSONObject>(this, R.layout.comment_list_item, mListItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.comment_list_item, parent, false);
				}
				// Set on every bind, so recycled rows get it too.
				convertView.setBackgroundResource(R.drawable.list_item_bg);

				JSONObject json = getItem(position);
				// recycle points aq at this row, so the ids below resolve inside it.
				AQuery aq = mAQuery.recycle(convertView);

				// The nickname, else the user name before '@', at most 10 characters (as CommentActivity)
				String nickname = json.optString("nickname", "");
				String username = json.optString("username", "");
				if (nickname.equals("")) {
					int at = username.indexOf('@');
					// For example, "traveler@mail" with no nickname gives "traveler",
					// "averyverylongname" (no '@') gives "averyveryl", and an empty username gives
					// "".
					nickname = username.substring(0, Math.min(10, at < 0 ? username.length() : at));
				}
				aq.id(R.id.txtviewNickName).text(nickname);

				// The arguments are memory cache on, file cache on, target width 0 and fallback 0.
				// The callback wraps the bitmap in ImageHelper for round corners; when bm is null,
				// the view is left as it is.
				aq.id(R.id.imgviewUser).image(json.optString("user_img"), true, true, 0, 0, new BitmapAjaxCallback() {
					@Override
					public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						if (bm != null) {
							iv.setImageDrawable(new ImageHelper(bm, GlobalAppConstant.USER_ROUND_PIXEL));
						}
					}
				});
				return convertView;
			}
		};

		mAQuery.id(R.id.list_view).scrolled(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The end-of-list text shows once the last row is on screen, at most every TOAST_DELAY_TIME
				if (scrollState == SCROLL_STATE_IDLE && mEOL && mIsLastRow
						&& System.currentTimeMillis() - mToastStartTime > TOAST_DELAY_TIME) {
					Toast.makeText(UserFavoritesActivity.this, mErrorMsg, Toast.LENGTH_SHORT).show();
					mToastStartTime = System.currentTimeMillis();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// For example, with 13 rows and 9 visible from row 0, 0 + 9 >= 13 - 4, so the next
				// batch starts. mIsFirstDownload is set before the request, so the repeated
				// onScroll calls do not start it again.
				if (!mEOL && !mIsFirstDownload && totalItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount - mInadvanceDownload) {
					++mCurrentLine;
					mIsFirstDownload = true;
					startHttpClient();
				}
				// When totalItemCount is 0 the test stops before getChildAt, so getChildAt(-1) is
				// never reached on an empty list. The last child's bottom within the list height
				// means the last row is fully shown.
				mIsLastRow = firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0
						&& view.getChildAt(view.getChildCount() - 1).getBottom() <= view.getHeight();
			}
		});
		mAQuery.id(R.id.list_view).adapter(mArrayAdapter);
		mAQuery.id(R.id.list_view).itemClicked(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(UserFavoritesActivity.this, UserMainActivity.class);
				// position indexes mListItems directly, as the list has no header rows.
				intent.putExtra("username", mListItems.get(position).optString("username"));
				startActivity(intent);
			}
		});

		// The first request asks for row 0.
		startHttpClient();
	}

	private void findTitleView(String text_name) {
		mTxtViewTitle = (TextView) findViewById(R.id.textTitle);
		mTxtViewTitle.setText(text_name);
		mAppIcon = (ImageButton) findViewById(R.id.appIcon);
		mAppIcon.setImageResource(R.drawable.icon_back);
		mAppIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void startHttpClient() {
		String url = GlobalAppConstant.SERVER_MYPAGE_FAVORITES_USER;

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("myname", mMyname));
		// currentLine is the index of the wanted row; requestSize is always 1 here.
		nvps.add(new BasicNameValuePair("currentLine", "" + mCurrentLine));
		nvps.add(new BasicNameValuePair("requestSize", "" + mRequestSize));
		nvps.add(new BasicNameValuePair("network_type", "" + mNetworkType));

		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mAQuery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// The chain stops here, and mIsFirstDownload keeps its value.
				if (json == null) {
					Log.e(TAG, "Ajax callback error : json null");
					return;
				}
				// No row is added; the refresh shows the rows gathered so far in the unfinished
				// batch.
				if (json.optBoolean("eol")) {
					mEOL = true;
					mErrorMsg = json.optString("errormsg");
					mArrayAdapter.notifyDataSetChanged();
					return;
				}
				mListItems.add(json);

				// Each reply asks for the next row until the batch is full; then the list is
				// refreshed and scrolling may ask for the next batch.
				if (mDisplay_no >= mPhotoNo_1stPage) {
					mIsFirstDownload = false;
					mDisplay_no = 0;
					mArrayAdapter.notifyDataSetChanged();
				} else {
					++mCurrentLine;
					++mDisplay_no;
					startHttpClient();
				}
			}
		});
	}
}
