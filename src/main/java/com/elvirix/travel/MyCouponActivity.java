/*
 * Shows the signed-in user's coupons in a list that loads more rows from the server as the user
 * scrolls. onCreate reads the user's name from shared preferences and checks for an active
 * network. It then wires up the list adapter and the scroll listener, and starts the first
 * request. startHttpClient posts the current row offset and a batch size, and its callback appends
 * each returned JSON object to mListItems until a row flagged eol arrives. onScroll starts the
 * next request only after the previous callback has set mIsStartDownLoad, so scrolling never
 * starts a second request while one is pending.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyCouponActivity extends Activity
{
	private static final String TAG = "MyCouponActivity";
	/**
	 * Minimum gap in milliseconds between two end-of-list toasts, measured from mToastStartTime.
	 */
	private static final int TOAST_DELAY_TIME = 2000;
	
	private AQuery mAQuery;
	TextView mTxtViewTitle;
	ImageButton mAppIcon;
	
	String mMyname;
	String mType;
	String mNickname;
	
	private boolean mIsFirstDownload = true;
	private final int mPhotoNo_1stPage = 8;
	private final int mPhotoNo_1Page = 6;
	
	/**
	 * Rows from the end at which onScroll asks for more; with 10 rows loaded, a request fires once
	 * the first visible position plus the visible count reaches 6.
	 */
	private final int mInadvanceDownload = 4;
	private int mDisplay_no = 0;
    
    private List<JSONObject> mListItems;
    /**
     * Set once a returned row carries eol; after that onScroll stops requesting, and mErrorMsg
     * holds the server's text for the toast.
     */
    private boolean mEOL = false;
    private String mErrorMsg = "";
    /**
     * True only while the last row is fully on screen, as computed in onScroll.
     */
    private boolean mIsLastRow = false;
    
    private ListView mListView;
    private ArrayAdapter<JSONObject> mArrayAdapter;
    
    /**
     * Rows asked for per request: 6 on the first call, 1 on each later one, set in
     * startHttpClient.
     */
    private int mRequestSize = 6;
	/**
	 * Offset sent to the server; it advances once per row handled in the callback, so it counts
	 * the non-eol rows received.
	 */
	private int mCurrentLine = 0;
	private int mNetworkType = 0;
	/**
	 * Gate for scroll-triggered loading: false until a callback completes, and reset to false as
	 * soon as onScroll starts a request.
	 */
	private Boolean mIsStartDownLoad = false;
	
	private String mCurrencyUnit;
	/**
	 * Time of the last end-of-list toast; it starts at creation, so no such toast shows in the
	 * first two seconds.
	 */
	private long mToastStartTime;
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		/* limit the number of active network threads and the bitmap caches */
    	AjaxCallback.setNetworkLimit(8);
    	BitmapAjaxCallback.setIconCacheLimit(20);
    	BitmapAjaxCallback.setCacheLimit(40);
    	BitmapAjaxCallback.setPixelLimit(691200);
    	BitmapAjaxCallback.setMaxPixelLimit(2000000);
    	
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.mypage_coupon_main);
        
		// Of these three values, only mMyname is sent with each request.
		mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
		mType = AppSharedPreferences.getStringSharedPreferences(this, "logintype");
		mNickname = AppSharedPreferences.getStringSharedPreferences(this, "nickname");
		
		/* check if network is available */
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// With no active network the activity finishes; finish does not leave onCreate, but the
		// else branch keeps the list from being set up.
		if(null == networkInfo)
		{
			Log.e(TAG, "should open network on the device");
            Toast.makeText(getApplicationContext(),
            		getString(R.string.network_connect_request),
            		Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			// mNetworkType stays 0 on non-mobile connections.
			if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				Utils utils = new Utils();
				mNetworkType = utils.getNetworkClass(this);
			}
			findTitleView(getString(R.string.my_coupon));

			mAQuery = new AQuery(this);

			mListItems = new ArrayList<JSONObject>();

			mToastStartTime = System.currentTimeMillis();
			
			mListView = (ListView) findViewById(R.id.list_view);
            // The adapter reads mListItems directly, so rows appended in the callback appear once
            // notifyDataSetChanged is called.
            mArrayAdapter = new ArrayAdapter<JSONObject>(this, R.layout.mypage_coupon_list_item, mListItems){

            	@Override			//Populating list items
            	public View getView(int position, View convertView, ViewGroup parent)
            	{
            		Log.v(TAG, "getView position: " + position);
            		if(convertView == null)
            			convertView = getLayoutInflater().inflate(R.layout.mypage_coupon_list_item, parent, false);
            		
            		JSONObject json = getItem(position);
            		// The unit is reset for every row so a recycled view never keeps another
            		// coupon's unit; codes other than RMB, USD and KRW get an empty suffix.
            		mCurrencyUnit = "";
            		if(json.optString("coupon_price_unit").equals("RMB"))
            			mCurrencyUnit = getString(R.string.yuan);
            		else if(json.optString("coupon_price_unit").equals("USD"))
            			mCurrencyUnit = getString(R.string.dollor);
            		else if(json.optString("coupon_price_unit").equals("KRW"))
            			mCurrencyUnit = getString(R.string.won);
            		
            		// recycle points the shared AQuery at this row's view, so the id lookups below
            		// search inside that row.
            		AQuery aQuery = mAQuery.recycle(convertView);
            		
            		aQuery.id(R.id.txtviewUserCouponPrice).text(json.optString("coupon_price") + mCurrencyUnit);
					aQuery.id(R.id.txtviewCouponUsedPrice).text(json.optString("coupon_used_price") + mCurrencyUnit);
					
					String deadLine = json.optString("expiretime");
		    		SimpleDateFormat sdfGetDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		    	    SimpleDateFormat sdfSetDate = new SimpleDateFormat("yyyy-MM-dd");
		    	    Date date;
		    	    try
		    	    {
		    	        date = sdfGetDate.parse(deadLine);
		    	        // The shown deadline is one day (86,400,000 ms) before expiretime, so an
		    	        // expiry at midnight shows the previous calendar day.
		    	        Date date1 = new Date(date.getTime()-86400000);
		    	        Log.d(TAG, ""+date1);
		    	        Log.d(TAG, sdfSetDate.format(date1));
		    	        aQuery.id(R.id.txtviewDeadLine).text(sdfSetDate.format(date1));
		    	    }
		    	    catch (ParseException e)
		    	    {
		    	        e.printStackTrace();
		    	    }
					
					int expired = json.optInt("expired");
					// An unexpired coupon whose used amount equals its value is greyed out but
					// still labelled valid; expired coupons hide the used-amount block.
					if(expired == 0)
					{
						if(json.optDouble("coupon_price") == json.optDouble("coupon_used_price"))
							setCouponInvalidTextColor(aQuery);
						else
							setCouponValidTextColor(aQuery);
						aQuery.id(R.id.linearLayoutCouponUsed).visibility(View.VISIBLE);
						aQuery.id(R.id.txtviewCouponExpired).text(getString(R.string.coupon_valid));
					}
					else
					{
						setCouponInvalidTextColor(aQuery);
						aQuery.id(R.id.linearLayoutCouponUsed).visibility(View.GONE);
						aQuery.id(R.id.txtviewCouponExpired).text(getString(R.string.coupon_invalid));
					}
            		
            		return convertView;
            	}
			};
			
			mAQuery.id(R.id.list_view).scrolled(new AbsListView.OnScrollListener()
			{

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
				   	// The toast shows only when scrolling stops on the fully visible last row
				   	// after the end was reached, and at most once per TOAST_DELAY_TIME.
				   	if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mEOL == true && mIsLastRow == true && (System.currentTimeMillis()-mToastStartTime)>TOAST_DELAY_TIME)
	                {
	                	Toast.makeText(MyCouponActivity.this, mErrorMsg, Toast.LENGTH_SHORT).show();
	                	mToastStartTime = System.currentTimeMillis();
	                }
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					Log.d(TAG, "onScroll - firstVisibleItem:" + firstVisibleItem + " visibleItemCount:" + visibleItemCount + " totalItemCount:" + totalItemCount);
					if(mEOL != true)
					{
						// Prefetch when the visible window comes within mInadvanceDownload rows of
						// the end and the previous request has finished.
						if(mIsStartDownLoad == true && totalItemCount > 0 && ((firstVisibleItem + visibleItemCount) >= (totalItemCount - mInadvanceDownload)) )
						{
							Log.d(TAG, "startHttpClient() mDisplay_no:" + mDisplay_no);
							startHttpClient();
							mIsStartDownLoad = false;
						}
					}
					
					// The last item is on screen; it counts as the last row only if its bottom
					// edge fits within the list height, so a partly cut-off row does not allow the
					// toast.
					if((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0)
					{
						int bottomEdge = view.getChildAt(view.getChildCount() - 1).getBottom();
						if(bottomEdge <= view.getHeight())
							mIsLastRow = true;
						else
							mIsLastRow = false;
					}
					else
						mIsLastRow = false;
					Log.v(TAG, "isLastRow: " + mIsLastRow);
				}
				
			});
			
			mAQuery.id(R.id.list_view).adapter(mArrayAdapter);
			mAQuery.id(R.id.list_view).itemClicked(mItemOnClickListener);
			
			// First load; every later load is started from onScroll.
			startHttpClient();
		}
    }

	private AdapterView.OnItemClickListener mItemOnClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Adapter adapter = parent.getAdapter();
			JSONObject item = (JSONObject) adapter.getItem(position);
		}
	};
	
	/**
	 * Sets the header title and turns the app icon into a back button.
	 */
	private void findTitleView(String name)
	{
		mTxtViewTitle = (TextView)findViewById(R.id.textTitle);
		mTxtViewTitle.setText(name);
			
		mAppIcon = (ImageButton)findViewById(R.id.appIcon);
		mAppIcon.setImageResource(R.drawable.icon_back);
		mAppIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}
	
	/**
	 * Greys every text in a row; the valid variant has to reset the same views because rows are
	 * recycled.
	 */
	private void setCouponInvalidTextColor(AQuery aQuery)
	{
		aQuery.id(R.id.txtviewCoupon).textColor(Color.GRAY);
		aQuery.id(R.id.txtviewPrice).textColor(Color.GRAY);
		aQuery.id(R.id.txtviewUserCouponPrice).textColor(Color.GRAY);
		aQuery.id(R.id.txtviewUsed).textColor(Color.GRAY);
		aQuery.id(R.id.txtviewCouponUsedPrice).textColor(Color.GRAY);
		aQuery.id(R.id.txtviewDeadLineText).textColor(Color.GRAY);
		aQuery.id(R.id.txtviewDeadLine).textColor(Color.GRAY);
		aQuery.id(R.id.txtviewCouponExpired).textColor(Color.GRAY);
	}
	
	/**
	 * Restores the default colour on the same eight views that the invalid variant greys.
	 */
	private void setCouponValidTextColor(AQuery aQuery)
	{
		// the theme's text colour, as a newly inflated row has it
		int color = new TextView(this).getCurrentTextColor();
		aQuery.id(R.id.txtviewCoupon).textColor(color);
		aQuery.id(R.id.txtviewPrice).textColor(color);
		aQuery.id(R.id.txtviewUserCouponPrice).textColor(color);
		aQuery.id(R.id.txtviewUsed).textColor(color);
		aQuery.id(R.id.txtviewCouponUsedPrice).textColor(color);
		aQuery.id(R.id.txtviewDeadLineText).textColor(color);
		aQuery.id(R.id.txtviewDeadLine).textColor(color);
		aQuery.id(R.id.txtviewCouponExpired).textColor(color);
	}
    
    /**
     * Builds a form-encoded POST with the offset, batch size and user name, and appends the JSON
     * array reply to the list.
     */
    private void startHttpClient()
    {
    	// The first call asks for 6 rows; each later call asks for 1, so each scroll-triggered
    	// load requests a single row.
    	if(mIsFirstDownload == true)
    	{
    		mIsFirstDownload = false;
    		mRequestSize = 6;
    	}
    	else
    		mRequestSize = 1;
    	
    	String url = GlobalAppConstant.SERVER_HOST + "/RunAway_PHP/my_coupon.php";
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("currentLine", ""+mCurrentLine));
		nvps.add(new BasicNameValuePair("requestSize", ""+ (mRequestSize)));
		nvps.add(new BasicNameValuePair("myname",mMyname));

		Map<String, Object> params = new HashMap<String, Object>();
		try
		{
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
    	mAQuery.ajax(url, params, JSONArray.class, new AjaxCallback<JSONArray>()
		{
            @Override
            public void callback(String url, JSONArray jsonArray, AjaxStatus status)
            {
    			if(jsonArray != null)
    			{
    				for(int i = 0; i < jsonArray.length(); i++)
    				{
    					JSONObject json = jsonArray.optJSONObject(i);
    					// An eol row ends processing: rows before it in the same array are already
    					// added, and mIsStartDownLoad stays false, so no further scroll request
    					// starts.
    					if(json.optBoolean("eol"))
    					{
    						mEOL = true;
    						mErrorMsg = json.optString("errormsg");
    						mArrayAdapter.notifyDataSetChanged();							/* must put it before return */
    						return;
    					}
    					else
    					{
    						mEOL = false;
    						mErrorMsg = "";
    					}
    					addListItem(url, json, status);
    					mCurrentLine++;
    				}
    				
    				mIsStartDownLoad = true;
    				mArrayAdapter.notifyDataSetChanged();
    			}
    			else
    			{
    				// A null reply re-enables loading, so the next qualifying scroll retries with
    				// the same offset.
    				mIsStartDownLoad = true;
    				Toast.makeText(getApplicationContext(), getString(R.string.network_connection_problem), Toast.LENGTH_LONG).show();
    			}
            }
		});
    }
    
    /**
     * Appends a non-null row to the list that backs the adapter; a null one is only logged.
     */
    public void addListItem(String url, JSONObject jsonObject, AjaxStatus status)
    {
		if(jsonObject == null)
			Log.e(TAG, "addListItem : Null");
		else
		{
			Log.d(TAG, "addListItem :" + jsonObject);
			mListItems.add(jsonObject);
		}
    }
}
