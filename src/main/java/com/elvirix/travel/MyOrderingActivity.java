/*
 * Lists the signed-in user's ticket orders and loads them page by page from the order server as
 * the list scrolls. onCreate reads the user name from preferences, checks for a network, attaches
 * an ArrayAdapter over mListItems and a scroll listener, then sends the first request. Each
 * response to startHttpClient appends rows through addListItem and advances mCurrentLine, which is
 * the offset for the next request. mIsStartDownLoad keeps only one scroll-triggered request in
 * flight, and an entry flagged eol stops paging and supplies the end message. Tapping a row opens
 * the detail screen, and the contact-seller link opens the feedback form for that order.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 我的订单
 */
public class MyOrderingActivity extends Activity {

	private static final String TAG = "MyOrderingActivity";

	private List<JSONObject> mListItems;
	private ArrayAdapter<JSONObject> mArrayAdapter;
	private boolean mIsFirstDownload = true;
	private final int mPhotoNo_1stPage = 8;
	private final int mPhotoNo_1Page = 6;
	/**
	 * How close to the end the next page is requested. With 6 rows loaded, a request fires once
	 * firstVisibleItem + visibleItemCount reaches 2 (6 - 4).
	 */
	private final int mInadvanceDownload = 4;
	private int mDisplay_no=0;
	private AQuery mAQuery;
	private long mToastStartTime;
	private boolean mEOL = false;
	private String mErrorMsg = "";
	private ListView mListView;
	private boolean mIsLastRow = false;
	private int mRequestSize = 6;
	/**
	 * Offset sent as currentLine. It goes up by one for each non-eol entry received.
	 */
	private int mCurrentLine=0;
	private int mNetworkType=0;
	/**
	 * Blocks overlapping paging requests. It starts false, so scrolling cannot request more until
	 * the first response arrives, and it is cleared again as soon as a scroll starts a request.
	 */
	private Boolean mIsStartDownLoad=false;
	String mMyname;
	String mNickname;
	String mType;
	private String mCurrencyUnit;
	private static final int TOAST_DELAY_TIME = 2000;
	TextView mTxtViewTitle;
	ImageButton mAppIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/* 设置线程控制参数 */
		// 同时异步线程数
		AjaxCallback.setNetworkLimit(8);
		// icon图标缓存20张
		BitmapAjaxCallback.setIconCacheLimit(20);
		// 缓存40张
		BitmapAjaxCallback.setCacheLimit(40);
		// 图像最大分辨率
		BitmapAjaxCallback.setPixelLimit(800 * 864);
		// 每个元素最大面积
		BitmapAjaxCallback.setMaxPixelLimit(2000000);
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypage_order_main);

		mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
		mType = AppSharedPreferences.getStringSharedPreferences(this, "logintype");
		mNickname = AppSharedPreferences.getStringSharedPreferences(this, "nickname");

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		// With no active network the screen shows a toast asking to connect and finishes. The rest
		// of onCreate is skipped, so no adapter or listeners are set up.
		if (activeNetwork == null) {
			Log.e(TAG, "should open network on the device");
			Toast.makeText(getApplicationContext(), getString(R.string.network_connect_request), Toast.LENGTH_LONG).show();
			finish();
		} else {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				Utils tool = new Utils();
				mNetworkType = tool.getNetworkClass(this);
			}
			Log.d(TAG,"onCreate1");
			findTitleView(getString(R.string.my_order));
			Log.d(TAG,"onCreate2");
			mAQuery = new AQuery(this);
			mListItems = new ArrayList<JSONObject>();
			// Starting the toast clock here means the end-of-list toast cannot appear within the
			// first 2000 ms after creation.
			mToastStartTime =  System.currentTimeMillis();
			mListView = (ListView)findViewById(R.id.list_view);

			Log.d(TAG,"onCreate3");

			mArrayAdapter = new ArrayAdapter<JSONObject>(this,
					R.layout.mypage_order_list_item, mListItems) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					Log.v(TAG,"getView position: " + position);
					final View view;
					if (convertView==null)
						view = getLayoutInflater().inflate(R.layout.mypage_order_list_item, parent, false);
					else
						view = convertView;

					final JSONObject json = getItem(position);
					// mCurrencyUnit is a shared field that is reset for every row. RMB, USD and
					// KRW map to string resources, and any other unit leaves the price without a
					// suffix.
					mCurrencyUnit = "";
					if(json.optString("ticket_price_unit").equals("RMB")){
						mCurrencyUnit = getString(R.string.yuan);
					} else if(json.optString("ticket_price_unit").equals("USD")){
						mCurrencyUnit = getString(R.string.dollor);
					} else if(json.optString("ticket_price_unit").equals("KRW")){
						mCurrencyUnit = getString(R.string.won);
					}
					// recycle binds the activity's AQuery to this row view, so the id lookups
					// below find this row's children.
					AQuery aq = mAQuery.recycle(view);
					aq.id(R.id.txtviewOrderId).text(json.optString("order_id"));
					aq.id(R.id.txtviewAttractionName).text(json.optString("attraction_name"));
					aq.id(R.id.txtviewTicketName).text(json.optString("ticket_name"));
					aq.id(R.id.txtviewTicketCount).text(json.optString("ticket_no"));

					// The underlined link opens the feedback form. The extra keys myname, nickname
					// and orderid must match the ones OrderFeedbackActivity reads, and json is
					// captured per row, so each link carries its own order id.
					aq.id(R.id.txtviewContactSeller).text(Html.fromHtml("<u>"+getString(R.string.contact_seller)+"</u>")).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MyOrderingActivity.this, OrderFeedbackActivity.class);
							intent.putExtra("myname",mMyname);
							intent.putExtra("nickname",mNickname);
							intent.putExtra("orderid",json.optString("order_id"));
							startActivity(intent);
						}
					});

					if(json.optString("ticket_status").equals(getString(R.string.ticket_status_not_used))){
						aq.id(R.id.txtviewTicketStatus).textColor(Color.BLACK);
					} else {
						aq.id(R.id.txtviewTicketStatus).textColor(Color.GRAY);
					}
					aq.id(R.id.txtviewTicketStatus).text(json.optString("ticket_status"));
					// The price goes through Double, so "120" displays as "120.0" followed by the
					// unit.
					aq.id(R.id.txtviewTotalPrice).text(Double.parseDouble(json.optString("ticket_price")) + mCurrencyUnit);
					return view;
				}

			};

			mAQuery.id(R.id.list_view).scrolled(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// 当不滚动时
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						// The end message appears only after the server has signalled the end and
						// the last row is fully in view, and at most once per 2000 ms. An idle
						// state sooner than that after the last toast shows nothing.
						if(mEOL && mIsLastRow){
							long currentTime = System.currentTimeMillis();
							long delay = currentTime - mToastStartTime;
							if(delay > TOAST_DELAY_TIME){
								Toast.makeText(MyOrderingActivity.this, mErrorMsg, Toast.LENGTH_SHORT).show();
								mToastStartTime = System.currentTimeMillis();
							}
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
									 int visibleItemCount, int totalItemCount) {

					Log.d(TAG, "onScroll - firstVisibleItem:"+firstVisibleItem+" visibleItemCount:"+visibleItemCount+" totalItemCount:"+totalItemCount);
					// Requests the next page before the bottom is reached. Example: with 6 rows,
					// first visible 0 and 3 visible gives 3 >= 6 - 4 = 2, so it loads. Requiring a
					// total above zero keeps an empty list from triggering.
					boolean startLoading = (!mEOL)&&(mIsStartDownLoad)&&(totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount - mInadvanceDownload);
					if(startLoading){
						Log.d(TAG, "startHttpClient() mDisplay_no:" + mDisplay_no);
						startHttpClient(); // before scroll to last,
						// Cleared at once so that later scroll callbacks arriving before the
						// response send no duplicate request.
						mIsStartDownLoad=false;
					}
					// 判断是否到底
					if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
						View lastVisibleItemView = view.getChildAt(view.getChildCount() - 1);
						// 判断最后一个是否在最底
						if (lastVisibleItemView.getBottom() <= view.getHeight())
							mIsLastRow = true;
						else
							mIsLastRow = false;
					}else{
						mIsLastRow = false;
					}
					Log.v(TAG, "isLastRow: " + mIsLastRow);
				}
			});

			mAQuery.id(R.id.list_view).adapter(mArrayAdapter);
			mAQuery.id(R.id.list_view).itemClicked(mItemOnClickListener);
			startHttpClient();
		}

	}

	private void findTitleView(String text_name) {
		mTxtViewTitle=(TextView) findViewById(R.id.textTitle);
		mTxtViewTitle.setText(text_name);
		mAppIcon=(ImageButton) findViewById(R.id.appIcon);
		mAppIcon.setImageResource(R.drawable.icon_back);
		mAppIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void startHttpClient() {
		// 首次请求6条,之后每次1条
		if(mIsFirstDownload == true){
			// The flag is cleared before the request goes out, so if this first request fails, the
			// retry asks for only 1 row.
			mIsFirstDownload = false;
			mRequestSize=6;
		}else{
			mRequestSize=1;
		}
		String url = GlobalAppConstant.SERVER_MYORDERING;
		List <NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("currentLine", "" + mCurrentLine));
		nvps.add(new BasicNameValuePair("requestSize", "" + mRequestSize));
		nvps.add(new BasicNameValuePair("myname", mMyname));
		Map<String,Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		mAQuery.ajax(url,params,JSONArray.class, new AjaxCallback<JSONArray>() {
			@Override
			public void callback(String url, JSONArray jsonArray, AjaxStatus status) {
				// Entries are handled in order. The first one flagged eol stores the end message,
				// refreshes the list and returns without re-arming mIsStartDownLoad, so no further
				// page is requested; entries before it are kept.
				if (jsonArray != null) {
					JSONObject json;
					for (int i = 0; i < jsonArray.length(); i++) {
						json = jsonArray.optJSONObject(i);
						if (json.optBoolean("eol")) {
							mEOL = true;
							mErrorMsg = json.optString("errormsg");
							mArrayAdapter.notifyDataSetChanged();
							return;
						}else {
							mEOL = false;
							mErrorMsg = "";
							addListItem(url, json, status);
							mCurrentLine++;
						}
					}
					mIsStartDownLoad = true;
					mArrayAdapter.notifyDataSetChanged();

				} else {
					// A null array means the request or parsing failed. Re-arming lets a later
					// scroll retry from the same mCurrentLine.
					mIsStartDownLoad = true;
					Toast.makeText(getApplicationContext(), getString(R.string.network_connection_problem), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Opens the detail screen for the tapped order with four string extras whose keys must match
	 * the ones MyOrderingDetailActivity reads. The price goes through Double as in the list, and
	 * FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing detail instance in the task.
	 */
	private AdapterView.OnItemClickListener mItemOnClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Adapter adapter = parent.getAdapter();
			JSONObject json = (JSONObject)adapter.getItem(position);

			Intent intent = new Intent(MyOrderingActivity.this, MyOrderingDetailActivity.class);
			intent.putExtra("ticketName", json.optString("ticket_name"));
			intent.putExtra("ticketCount", json.optString("ticket_no"));
			intent.putExtra("totalPrice", Double.parseDouble(json.optString("ticket_price"))+"");
			intent.putExtra("travelerPhone", json.optString("traveler_phone"));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		}
	};

	public void addListItem(String url, JSONObject jsonObject,
							AjaxStatus status) {
		if (jsonObject == null) {
			Log.e(TAG, "addListItem : Null");
		} else {
			Log.d(TAG, "addListItem :" + jsonObject);
			mListItems.add(jsonObject);
		}
	}

}
