/*
 * Shows one attraction's detail screen and a pageable list of user photos for it. onCreate reads
 * country, id and name from the intent, sizes images from the display metrics, then asks the
 * server for the attraction record. That reply builds a list header (city, weather, description,
 * main image, map button), attaches the adapter and starts startHttpClient, whose replies each add
 * one JSONObject row to mListItems; scrolling near the end starts further batches until the server
 * reports eol. The bottom bar posts likes and favorites (sending the user to LoginActivity first
 * when no name is stored), opens comments and a share menu, and onResume refreshes the comment
 * count.
 */
package com.elvirix.travel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.elvirix.travel.ui.CommentActivity;
import com.elvirix.travel.util.Log;
import com.elvirix.travel.util.Utils;
import com.elvirix.travel.weibo.WBShareActivity;
import com.elvirix.travel.wxapi.WXEntryActivity;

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

public class AttractionActivity extends Activity implements OnClickListener{

	private static final String TAG = "RunawayAttraction";
	
	ImageButton mAppIcon;	
	TextView mTxtViewTitle;
	ImageButton mImgbtnTicket;
	private AQuery mAQuery;
    private ProgressBar mProgressBar;

	/**
	 * Screen size in pixels, filled in onCreate from the display metrics; every image size on this
	 * screen is derived from these two values.
	 */
	private Integer mDeviceWidth=0; 
	private Integer mDeviceHeight=0;
	
	private static final int TOAST_DELAY_TIME = 2000;
	/**
	 * Time of the last end-of-list toast; onScrollStateChanged shows another only after more than
	 * TOAST_DELAY_TIME (2000 ms) has passed.
	 */
	private long mToastStartTime;
	
	Integer mPhotoID = 0;
	int mPosition = 0;

	ImageButton mImgbtnHeart=null;
	ImageButton mImgbtnNear=null;
	ImageButton mImgbtnFavorites=null;
	ImageButton mImgbtnComment=null;
	ImageButton mImgbtnShare=null;
	private TextView mTxtviewLikeCount;
	private TextView mTxtviewFavoritesCount;
	private TextView mTxtviewCommentCount;
	
	/**
	 * Request codes matched in onActivityResult: the photo detail result, and the two login
	 * detours that finish a like or a favorite.
	 */
	static final int PHOTOID_REQUEST = 1;
	static final int HEART_LOGIN_REQUEST = 104;
	static final int FAVORITES_LOGIN_REQUEST = 105;
	
    /**
     * Backs mArrayAdapter: addListItem appends one row per server reply, and a failed photo
     * download removes its row again.
     */
    private List<JSONObject> mListItems; 
    ListView mListview=null;
    private ArrayAdapter<JSONObject> mArrayAdapter; 
    /**
     * Size of the photo in each row. onCreate sets a starting value, and targetRect overwrites
     * both from each loaded bitmap's aspect ratio just before that row is resized.
     */
    private int mImageWidthUserPhoto=0;
    private int mImageHeightUserPhoto=0;
    /**
     * Bounds given to ImageHelper on the pre-Jelly Bean path; set once in onCreate and not changed
     * by targetRect.
     */
    private RectF mRectFUserPhoto = new RectF(0, 0, 0, 0);
    /**
     * Size of the small user icon beside each photo, fitted to the width the photo leaves free.
     */
    private RectF mRectFUser = new RectF(0, 0, 0, 0);

	int mImageWidthAttraction=0;
	int mImageHeightAttraction=0;
	/**
	 * Header image bounds: the full usable width, 16:9, set once in onCreate.
	 */
	private RectF mRectFAttraction = new RectF(0, 0, 0, 0);;    

	/**
	 * mAttractionPath is the img_main value from the attraction reply. mAttractionFilePath is the
	 * cached file of the header image, set only once that image has loaded; sharing is refused
	 * while it is empty.
	 */
	String mAttractionPath="";
	String mAttractionFilePath="";

	private int mLineSize = 1;	
	/**
	 * Paging state. Each startHttpClient call sends mCurrentLine and mRequestSize (1), so one
	 * request fetches one row. mIsFirstDownload is true while a batch is being chained,
	 * mDisplay_no counts the replies in the current batch, mEOL turns true when the server reports
	 * the end, and mIsLastRow tells whether the last row is fully on screen.
	 */
	private int mRequestSize = 1;
	private int mCurrentLine = 0;	
	private boolean mIsFirstDownload = true;	
	/**
	 * Batch tuning: the number of rows chained per batch, and how many rows before the end a
	 * scroll starts the next batch.
	 */
	private final int mPhotoNo_1stPage = 6; //first page photo count
	private final int mPhotoNo_1Page   = 6; //next page photo count
	private final int mInadvanceDownload = 4; //number of photos will inadvance download
	private int mDisplay_no = 0;	
	private boolean mEOL = false;
    private String mErrorMsg = "";
    private boolean mIsLastRow = false;
    private int mDownloadCount = 0;
    
	/**
	 * Ticket details taken from the attraction reply and passed on to AttractionTicketActivity;
	 * they stay null until that reply arrives.
	 */
	private String mSellerId;
	private String mAttractionSellId;
	private String mOnlinePurchase;
	String mCountry = "";
	String mAttractionId="";
	String mAttractionName="";	
	String mMyname = "";
	String mType = "";
	String mNickname = "";
    /**
     * Null until the attraction reply arrives. After that it holds the comment count as text, or
     * "" when the count is zero.
     */
    public String mCommentCount;
    /**
     * Photo position returned by PhotoDetailActivity. The flag stays set while the list is still
     * shorter than that position, so later page replies keep scrolling toward it.
     */
    private int mPhotoPosition = 0;
    private boolean mIsGotoPosition = false;
	/**
	 * Stays 0 unless the active network is mobile, in which case Utils.getNetworkClass supplies a
	 * class; it is sent with every photo request.
	 */
	private int mNetworkType = 0;
    
	/**
	 * Link and title from the attraction reply, passed to WBShareActivity when sharing.
	 */
	String mAppLink = "";
	String mWeiboTitle = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "Attraction starts");
		
		// Static AQuery settings, so they apply to every AQuery request in the process, not only
		// this screen: up to 8 concurrent network requests, in-memory cache sizes, and pixel
		// limits (2*480*720 = 691,200 for a single cached bitmap, 2,000,000 in total).
		AjaxCallback.setNetworkLimit(8);
		BitmapAjaxCallback.setIconCacheLimit(20);
		BitmapAjaxCallback.setCacheLimit(40);
		BitmapAjaxCallback.setPixelLimit(2 * 480 * 720);
		BitmapAjaxCallback.setMaxPixelLimit(2000000);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.china_attraction_main);
		
		// The launching intent must carry extras with country, id and name; getExtras returns null
		// for an intent without extras.
		Bundle bundle = getIntent().getExtras();
		String cur_country = bundle.getString("country");
		String cur_id = bundle.getString("id");
		String cur_name = bundle.getString("name");
		
		mCountry = cur_country;
		mAttractionId = cur_id;
		mAttractionName = cur_name;
		
		// Login identity from shared preferences; an empty mMyname is treated as not logged in by
		// onClick.
		mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
		mType = AppSharedPreferences.getStringSharedPreferences(this, "logintype");
		mNickname = AppSharedPreferences.getStringSharedPreferences(this, "nickname");
		
        mTxtviewLikeCount = (TextView)findViewById(R.id.txtviewHeartCount);
        mTxtviewFavoritesCount = (TextView)findViewById(R.id.txtviewFavoritesCount);
        mTxtviewCommentCount = (TextView)findViewById(R.id.txtviewCommentCount);

	    DisplayMetrics dm = new DisplayMetrics();  
	    Display display = getWindowManager().getDefaultDisplay();   
	    display.getMetrics(dm);   
	    mDeviceWidth = dm.widthPixels;
	    mDeviceHeight = dm.heightPixels;
	    
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// Without an active network the screen shows a toast and finishes, and none of the list,
		// listeners or requests below are set up.
		if( networkInfo == null){
			Log.e(TAG,"should open network on the device");   
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.network_connect_request),                    
					Toast.LENGTH_LONG); 
			toast.show();
			this.finish();
		}
		else{
			// Only mobile connections get a network class; every other connection type leaves
			// mNetworkType at 0.
			if( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
				Utils utils = new Utils();
				mNetworkType = utils.getNetworkClass( this );
			}
			findTitleView(cur_name);			
			findBottomMenuView();
			
			mListview = (ListView) findViewById(R.id.list_view);	
		

		    float density  = dm.density;
		    int densityDPI = dm.densityDpi;
		    Log.d(TAG, "density ; " + density + "  densityDPI : " + densityDPI);
		    
			// initial UI size			
		    LayoutInflater inflater = getLayoutInflater();       
	        ImageView userPhoto = (ImageView) inflater.inflate(R.layout.china_attraction_item,null,false)
	                .findViewById(R.id.imgviewUserPhoto);     
		    userPhoto.setLeft(getResources().getDimensionPixelSize(R.dimen.horizontal_margin));

		    // Header image width is the screen minus two horizontal margins, and its height is
		    // 16:9 of that, capped by the screen height minus one vertical margin. Example: 1080
		    // px wide with 16 px margins gives 1048 wide and 1048*9/16 = 589 high.
		    mImageWidthAttraction = mDeviceWidth - getResources().getDimensionPixelSize(R.dimen.horizontal_margin)*2;
		    mImageHeightAttraction = Math.min(mImageWidthAttraction*9/16, 
		    		mDeviceHeight - getResources().getDimensionPixelSize(R.dimen.vertical_margin));
		    mRectFAttraction.right = mImageWidthAttraction;
		    mRectFAttraction.bottom = mImageHeightAttraction;
		    
		    // Starting row photo size: two thirds of the screen width minus one margin, at 4:3,
		    // capped at half the usable height. Example: 1080 px with a 16 px margin gives 704
		    // wide and 528 high.
		    mImageWidthUserPhoto = (mDeviceWidth*2/3) - getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
		    mImageHeightUserPhoto = Math.min(mImageWidthUserPhoto*3/4, (mDeviceHeight-getResources().getDimensionPixelSize(R.dimen.vertical_margin))/2);
		    mRectFUserPhoto.right = mImageWidthUserPhoto;
		    mRectFUserPhoto.bottom = mImageHeightUserPhoto;
		    
		    // The user icon takes the width left beside the photo after margins and padding, and
		    // its height keeps the photo's aspect ratio, computed in float because RectF holds
		    // floats.
		    mRectFUser.right = mDeviceWidth - mImageWidthUserPhoto
	        		-getResources().getDimensionPixelSize(R.dimen.horizontal_margin)
	        		-getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)*2
	        		-getResources().getDimensionPixelSize(R.dimen.edittext_padding);
		    mRectFUser.bottom = mRectFUser.right*mImageHeightUserPhoto/mImageWidthUserPhoto;

			mAQuery = new AQuery(this);
			mListItems = new ArrayList<JSONObject>();
			// Starting the clock now also suppresses the end-of-list toast during the first 2
			// seconds on screen.
			mToastStartTime = System.currentTimeMillis();
			// Rows are bound by this anonymous adapter. The jsonObject field is shared across
			// calls and reassigned on every getView, so callbacks use the final copies
			// jsonObjectTemp and position instead.
			mArrayAdapter = new ArrayAdapter<JSONObject>(this,R.layout.china_attraction_item,mListItems){					
				JSONObject jsonObject;
		        @Override
		        public View getView(final int position, View convertView, ViewGroup parent) {	
		        	
		        	Log.v(TAG, "getView position: " + position );
		        	// A newly inflated row gets its height from the current photo height; a
		        	// recycled row keeps its old height until its own photo callback resizes it.
		        	if( convertView == null){
		        		convertView = getLayoutInflater().inflate(R.layout.china_attraction_item, parent,false);	
		        		setItemHeight( convertView );
		        	}
		        	convertView.setBackgroundResource(R.drawable.list_item_bg); 	
		            final View convertViewTemp = convertView;
		        	jsonObject = getItem(position);
		        	final JSONObject jsonObjectTemp = jsonObject;
		            //--- to set ProgressBar position ---
		            mProgressBar =(ProgressBar)convertView.findViewById(R.id.progress);		       
		            mProgressBar.setPadding(mImageWidthUserPhoto/2 - getResources().getDimensionPixelSize(R.dimen.thumbnail_paddingleft), 0, 0, 0);
		            
		            // recycle points the shared AQuery at this row view, so the aq.id lookups
		            // below search only this row.
		            AQuery aq = mAQuery.recycle( convertViewTemp );	            

			         //--- show user information ---		        
	        		String nickname = jsonObject.optString("nickname", "");	
	        		if( !nickname.equals("") ){
	        			//show nickname
	        			if(jsonObject.optString("nickname").length()>5){
	        				aq.id(R.id.txtviewNickName).text(nickname.substring(0, 5))
					        .clicked(this, "clickAttraction");
	        			} 
	        			else{
	        				aq.id(R.id.txtviewNickName).text(nickname)
					        .clicked(this, "clickAttraction");
	        			}			                    				        			
	        		}
	        		else{
	        			//show username
	        			String username = jsonObject.optString("username");
	        			// The display name is the username cut to at most 10 characters, or to the
	        			// part before '@' when '@' appears within the first 10.
	        			if(username.indexOf('@')<0){
	        				aq.id(R.id.txtviewNickName).text(username.substring(0, Math.min(10, username.length())))
				        	.clicked(this, "clickUser");
	        			}
	        			else if(username.indexOf('@')<=10){
	        				aq.id(R.id.txtviewNickName).text(username.substring(0, username.indexOf('@')))
				        	.clicked(this, "clickUser");
	        			}
	        			else if(username.indexOf('@')>10){
	        				aq.id(R.id.txtviewNickName).text(username.substring(0, 10))
				        	.clicked(this, "clickUser");
	        			}
	        		}
			        // Shows the first 10 characters of taken_time; a value shorter than 10
			        // characters makes substring throw.
			        aq.id(R.id.txtviewTakenDate)
			        .text(jsonObject.optString("taken_time","").substring(0, 10));	
			        aq.id(R.id.txtviewHeartCount)
			        .text(jsonObject.optString("like"));	
			        aq.id(R.id.txtviewFavoritesCount)
			        .text(jsonObject.optString("favorites"));
			        
			        // Gravity is set on both branches because recycled views keep whatever gravity
			        // they had from an earlier row.
			        if( jsonObject.optString("comments").equals("")){
			        	TextView txtviewComments = (TextView) convertView.findViewById(R.id.txtviewComments);
			        	txtviewComments.setGravity(Gravity.CENTER);
			        	aq.id(R.id.txtviewComments)
				        .text(getString(R.string.no_exist));
			        }
			        else{			        	
			        	TextView txtviewComments = (TextView) convertView.findViewById(R.id.txtviewComments);
			        	txtviewComments.setGravity(Gravity.LEFT);
			        	aq.id(R.id.txtviewComments)
				        .text(jsonObject.optString("comments",""));		
			        }
			        Log.d(TAG, "getView comments : " +  jsonObject.optString("comments",""));	
			        
					//photo path
			        String path;
			        String userIconPath;
			        try{
					    // Chooses the photo URL from the width the photo will be shown at: two
					    // thirds of the screen width in portrait, or of the height in landscape.
					    // Above RESOLUTION_MIDDLE the plain photo_path is used; above
					    // RESOLUTION_LOW the path gets "!w" plus RESOLUTION_MIDDLE appended;
					    // otherwise "!w" plus RESOLUTION_LOW.
					    if( getBaseContext().getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
					    	if(Double.valueOf(mDeviceWidth*2)/3>GlobalAppConstant.RESOLUTION_MIDDLE)
					    		path = jsonObject.get("photo_path").toString();
					    	else if(Double.valueOf(mDeviceWidth*2)/3>GlobalAppConstant.RESOLUTION_LOW)
					    		path = jsonObject.get("photo_path").toString()+"!w"+GlobalAppConstant.RESOLUTION_MIDDLE;
					    	else
					    		path = jsonObject.get("photo_path").toString()+"!w"+GlobalAppConstant.RESOLUTION_LOW;
					    }
					    else{
					    	if(Double.valueOf(mDeviceHeight*2)/3>GlobalAppConstant.RESOLUTION_MIDDLE)
					    		path = jsonObject.get("photo_path").toString();
					    	else if(Double.valueOf(mDeviceHeight*2)/3>GlobalAppConstant.RESOLUTION_LOW)
					    		path = jsonObject.get("photo_path").toString()+"!w"+GlobalAppConstant.RESOLUTION_MIDDLE;
					    	else
					    		path = jsonObject.get("photo_path").toString()+"!w"+GlobalAppConstant.RESOLUTION_LOW;						        	
					    }
					    // A row whose JSON lacks photo_path or user_img makes get throw; the catch
					    // then returns null for that row.
					    userIconPath = jsonObject.get("user_img").toString(); 
			        }catch (Exception e){
			        	e.printStackTrace();
			        	return null;
			        }
					
					// A URL already in AQuery's file cache is decoded from disk without the
					// progress spinner; otherwise it is downloaded with memory and file caching
					// on.
					File file = aq.getCachedFile(path);
					if(file==null){
						aq.id(R.id.imgviewUserPhoto)
						.progress(R.id.progress)
						.image(path, true, true, 0, 0, 
								new BitmapAjaxCallback() {
							
		                  @Override
		                  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
		                	  
		                	  if( bm != null){
		                		  
			                	  // The row is resized only after the bitmap arrives, because
			                	  // targetRect must first compute the photo height from the real
			                	  // aspect ratio.
			                	  targetRect(bm.getWidth(), bm.getHeight());
			                	  setItemHeight(convertViewTemp);
			                	  
			                	  Log.d(TAG,"Download mImageWidthUserPhoto : "+ mImageWidthUserPhoto+"  mImageHeightUserPhoto + "+ mImageHeightUserPhoto);
			                	  // The bitmap is scaled to the exact computed size and wrapped in
			                	  // ImageHelper with rounded corners. On Jelly Bean and later it
			                	  // becomes the image drawable; older versions set it as the
			                	  // background using the fixed mRectFUserPhoto bounds.
			                	  Bitmap b = Bitmap.createScaledBitmap(bm, mImageWidthUserPhoto, mImageHeightUserPhoto, true);
			                	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			                	  {
			                		  iv.setImageDrawable(new ImageHelper(b, GlobalAppConstant.PHOTO_ROUND_PIXEL));
			                	  }
			                	  else{    
			                		  setBackground(iv, new ImageHelper(b, GlobalAppConstant.PHOTO_ROUND_PIXEL,mRectFUserPhoto));
			                	  }
		                	  }
		                	  else{
		                		  Log.v(TAG, "delete item : " + position + "   url : " + url);
		                		  // A failed download drops its own row, found by its item: rows may
		                		  // have shifted since the view was bound.
		                		  mListItems.remove( jsonObjectTemp );
		                		  mArrayAdapter.notifyDataSetChanged();
		                	  }
		                  }
						} );
					}
					else{
						// On this cached-file path a null bitmap does nothing, so the row stays in
						// the list even when the photo cannot be decoded.
						aq.id(R.id.imgviewUserPhoto)
						.image(file,true,0,
								new BitmapAjaxCallback() {
							
		                  @Override
		                  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
		                	  
		                	  if( bm != null){
		                		  Log.v(TAG,"bmWidth : "+ bm.getWidth()+" bmHeight: " + bm.getHeight());
		                		  targetRect( bm.getWidth(), bm.getHeight() );
		                		  setItemHeight(convertViewTemp);
		                		  
		                		  Bitmap b = Bitmap.createScaledBitmap(bm, mImageWidthUserPhoto, mImageHeightUserPhoto, true);

		                		  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		                		  {
		                			  iv.setImageDrawable(new ImageHelper(b, GlobalAppConstant.PHOTO_ROUND_PIXEL));
		                		  }
		                		  else{    
		                			  setBackground(iv, new ImageHelper(b, GlobalAppConstant.PHOTO_ROUND_PIXEL,mRectFUserPhoto));
		                		  } 		        
		                	  }
		                  }
						} );
					}

					aq.id(R.id.imgviewUser)
					.image(userIconPath,true,true,0,0,
							new BitmapAjaxCallback() {
						@Override
		                  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						  
		                	  if( bm != null){

		                	  	  // The icon is scaled to the mRectFUser size computed in
		                	  	  // onCreate, then rounded with USER_ROUND_PIXEL.
		                	  	  Bitmap b = Bitmap.createScaledBitmap(bm, (int)mRectFUser.right, (int)mRectFUser.bottom, true);

		                	  	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		                	  		  iv.setImageDrawable(new ImageHelper(b, GlobalAppConstant.USER_ROUND_PIXEL));
		                	  	  }
		                	  	  else{    
		                	  		  setBackground(iv, new ImageHelper(b, GlobalAppConstant.USER_ROUND_PIXEL,mRectFUser));
		                	  	  }		        
		                	  }
						}
					} ).visible()
					.clicked(new OnClickListener(){

						@Override
						public void onClick(View v) {

							// Looks the row up by the position captured when the view was bound,
							// then opens that user's main screen with CLEAR_TOP.
							jsonObject = getItem(position);
							
							Intent userMainIntent = new Intent(AttractionActivity.this,
									UserMainActivity.class );
							userMainIntent.putExtra("username", jsonObject.optString("username"));
							userMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity( userMainIntent );
						}
						
					});
					
					return convertViewTemp;
		        }		        
			};
		
		
			mAQuery.id(R.id.list_view).scrolled( new ListView.OnScrollListener(){
	   		
				boolean isStartHttpClient = false;
				
				@Override
				public void onScrollStateChanged( AbsListView view, int scrollState ) {					
					// When scrolling stops with the server list exhausted and the last row fully
					// visible, the server's errormsg is shown at most once every 2 seconds.
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE){
			    		if (mEOL==true && mIsLastRow == true) {
			    		    long currentTime = System.currentTimeMillis();	            
			    		    if (currentTime - mToastStartTime >  TOAST_DELAY_TIME) {
			    			    Toast.makeText(AttractionActivity.this, mErrorMsg, Toast.LENGTH_SHORT).show();
			    			    mToastStartTime = System.currentTimeMillis();
			    				    }
			    				    return;
			    		}
					}
				}
	
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {					
	            	Log.d(TAG, "onScroll - firstVisibleItem:" + firstVisibleItem + " visibleItemCount:" + visibleItemCount + " totalItemCount:" + totalItemCount);
			        // Starts the next batch when the last visible item is within
			        // mInadvanceDownload (4) of the end. totalItemCount includes the header.
			        // Example: 8 items with items 0 to 3 visible gives 0+4 >= 8-4, so it triggers.
			        // Setting mIsFirstDownload blocks further triggers from later onScroll calls
			        // and makes the replies chain a full batch.
			        if(!mEOL && !mIsFirstDownload && totalItemCount > 0){
			            if(firstVisibleItem + visibleItemCount >= totalItemCount - mInadvanceDownload){				            	
			            	Log.d(TAG, "startHttpClient() mDisplay_no:" + mDisplay_no);
							mCurrentLine += 1;					            
			            	startHttpClient( mAttractionId );
			            	isStartHttpClient = false;
			            	mIsFirstDownload = true;	    			      	  
			            }
			        }
			        
			        // The last row counts as fully shown only when the last child's bottom edge
			        // lies within the list's height.
			        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0){
			        	//last row is all display?
			        	int lastItemBottom = view.getChildAt(view.getChildCount()-1).getBottom();
			            if (lastItemBottom <= view.getHeight()){
			                mIsLastRow = true;
			            }
			            else{
			                mIsLastRow = false;
			            }
			        }
			        else{
			            mIsLastRow = false;
			        }
			        
			        Log.d(TAG, "isLastRow: " + mIsLastRow);
			        
				}

			});
		
			mAQuery.id(R.id.list_view).itemClicked( mItemOnClickListener );
		
			startHttpClient_attraction(cur_id, cur_name);
		}
	}
	
	/**
	 * The header is inflated without a parent and so has no layout params; it gets new ones sized
	 * to the header image plus three vertical margins.
	 */
	private void setItemHeightHeader( View view ){
		
		int height = mImageHeightAttraction 
				+getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)*3;
		
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				height);
		view.setLayoutParams(lp);		
	}
	
	/**
	 * Reuses the params the row got from being inflated with its parent, so the row height is the
	 * photo height plus two vertical margins. This runs on inflate and again after each photo
	 * loads.
	 */
	private void setItemHeight( View view ){
		
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		
		//pixel base
		lp.height = mImageHeightUserPhoto 
				+getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)*2;
		
		view.setLayoutParams(lp);		
	}
		
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		Log.v(TAG, "onLowMemory");
		// Frees AQuery's in-memory bitmap cache; the files on disk stay.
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

		// Runs on every return to the screen, including the first start, so the comment badge
		// stays current after CommentActivity. On the first start mAttractionId is still the
		// intent's id and may be empty.
		startHttpClient_comment(mAttractionId);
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
		
		// Asks AQuery to trim its file cache in the background.
		AQUtility.cleanCacheAsync(this);
		
		// Only on API 19 exactly, this app's background processes are killed when the screen is
		// destroyed.
		if( android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT ){
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			am.killBackgroundProcesses( getPackageName() );
		}
		finish();
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult - request:" + requestCode + " result:" + resultCode );
		if (requestCode == PHOTOID_REQUEST){
			if (resultCode == RESULT_OK) {
				
				// Position 0 is the header, so the returned position is raised to at least 1. A
				// position beyond the rows loaded so far selects the last one and sets
				// mIsGotoPosition. Example: returned 15 with 8 items selects 8; later page replies
				// keep selecting the end until 15 exists, then select 15 and clear the flag.
				mPhotoPosition = data.getIntExtra("position", 0);
				int position = mPhotoPosition;
				int maxCount = mListview.getCount();
                
				if(mPhotoPosition<1)position=1;
				if(mPhotoPosition>maxCount){
					mIsGotoPosition=true;
					position=maxCount;
				}
				
				mPhotoID = data.getIntExtra("photoID", 0);
				mListview.setSelection(position);
			}
		}
		else if (requestCode == HEART_LOGIN_REQUEST) {
			
			// Login succeeded: identity is reloaded from preferences before the pending like is
			// sent under the new name.
			if (resultCode == RESULT_OK){
				
				mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
				mType = AppSharedPreferences.getStringSharedPreferences(this, "logintype");
				mNickname = AppSharedPreferences.getStringSharedPreferences(this, "nickname");
				startHttpClient_like( mMyname );
				mImgbtnHeart.setSelected(true);
			}
		}
		else if (requestCode == FAVORITES_LOGIN_REQUEST) {
			
			// Same completion as the like login, for the pending favorite.
			if (resultCode == RESULT_OK){
				mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
				mType = AppSharedPreferences.getStringSharedPreferences(this, "logintype");
				mNickname = AppSharedPreferences.getStringSharedPreferences(this, "nickname");
				startHttpClient_favorites( mMyname );
				mImgbtnFavorites.setSelected(true);
			}
		}
	}
	
	/**
	 * The home icon goes back to MainActivity with CLEAR_TOP. The ticket button passes whatever
	 * the attraction reply has stored so far; its visibility is set by that reply.
	 */
	private void findTitleView(String name) {
		
		mTxtViewTitle = (TextView) findViewById(R.id.textTitle);
		mTxtViewTitle.setText(name);
		
		mAppIcon = (ImageButton) findViewById(R.id.appIcon);
		mAppIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			    
				Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class ); 
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity( mainIntent );
			}
		});	

		mImgbtnTicket = (ImageButton) findViewById(R.id.imgbtnTicket);
		mImgbtnTicket.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			    
				Intent mainIntent = new Intent(getApplicationContext(), AttractionTicketActivity.class ); 
				mainIntent.putExtra("country", mCountry);
				mainIntent.putExtra("attractionName", mAttractionName);
				mainIntent.putExtra("attractionId", mAttractionId);
				mainIntent.putExtra("attractionPath", mAttractionPath);
				mainIntent.putExtra("sellerId", mSellerId);
				mainIntent.putExtra("attractionSellId", mAttractionSellId);
				mainIntent.putExtra("onlinePurchase", mOnlinePurchase);
				startActivity( mainIntent );
			}
		});		
	}
	
	/**
	 * Heart, near, favorites and comment route to onClick(View). The share button gets a popup
	 * menu on Honeycomb and later, and otherwise a toast asking for an app upgrade.
	 */
	private void findBottomMenuView() {

		mImgbtnHeart = (ImageButton) findViewById(R.id.imgbtnHeart);
		mImgbtnHeart.setOnClickListener(this);
		
		mImgbtnNear = (ImageButton) findViewById(R.id.imgbtnNear);
		mImgbtnNear.setOnClickListener(this);

		mImgbtnFavorites = (ImageButton) findViewById(R.id.imgbtnFavorites);
		mImgbtnFavorites.setOnClickListener(this);
		
		mImgbtnComment = (ImageButton) findViewById(R.id.imgbtnComment);
		mImgbtnComment.setOnClickListener(this);
		
		mImgbtnShare = (ImageButton) findViewById(R.id.imgbtnShare);
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB  ){
			showSharePopupMenu();
		}	
		else{
			mImgbtnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.app_upgrade_request),
							Toast.LENGTH_LONG);
					toast.show();
				}
			});
		}

	}
	
	/**
	 * The popup is built once and anchored on the share button, and this click listener replaces
	 * any earlier one. Every share needs the cached header image, so each menu item first checks
	 * mAttractionFilePath.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showSharePopupMenu() {
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB  ){
		    final PopupMenu popup = new PopupMenu(this, mImgbtnShare);
		    MenuInflater inflater = popup.getMenuInflater();
		    inflater.inflate(R.menu.share, popup.getMenu());
		    
		    mImgbtnShare.setOnClickListener( new OnClickListener(){
		    	@Override
		    	public void onClick(View arg0) {
		    		popup.show();
		    	}
		    });
		    
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
			
					// The return value tells PopupMenu whether the item was handled: false while
					// the image is not ready or for an unknown item.
					boolean isMessageComplete = true;
			        if(TextUtils.isEmpty(mAttractionFilePath)||mAttractionFilePath==""){
		        		Toast.makeText(AttractionActivity.this, getString(R.string.wait_share), 
		        				Toast.LENGTH_LONG).show();
		        		isMessageComplete = false;
			        }
					else{
			        	switch (item.getItemId()) {
			        	
			        		case R.id.menu_weixin_page:
					        	Log.d(TAG, "weixin page: " +mAttractionFilePath);
								Toast.makeText(AttractionActivity.this, getString(R.string.weixin_page),
										Toast.LENGTH_LONG).show();
			        			
					        	Intent wxShareIntent = new Intent(AttractionActivity.this, WXEntryActivity.class);
					        	// The same WXEntryActivity serves both items; the "mode" extra,
					        	// "page" or "friend", tells it which one was chosen.
					        	wxShareIntent.putExtra("mode", "page");
					        	wxShareIntent.putExtra("PathFile", mAttractionFilePath);
					        	startActivity(wxShareIntent);
					        	break;
					        	
			        		case R.id.menu_weixin_friend:
					        	Log.d(TAG, "weixin friend: " +mAttractionFilePath);
								Toast.makeText(AttractionActivity.this, getString(R.string.weixin_friend),
										Toast.LENGTH_LONG).show();
								
					        	Intent wxShareIntent1 = new Intent(AttractionActivity.this, WXEntryActivity.class);
					        	wxShareIntent1.putExtra("mode", "friend");
					        	wxShareIntent1.putExtra("PathFile", mAttractionFilePath);
					        	startActivity(wxShareIntent1);
					        	break;
					        	
			        		case R.id.menu_weibo:
					        	Log.d(TAG, "weibo : " +mAttractionFilePath);
								Toast.makeText(AttractionActivity.this, getString(R.string.weibo),
										Toast.LENGTH_LONG).show();
								
					        	Intent wbShareIntent = new Intent(AttractionActivity.this, WBShareActivity.class);
					        	wbShareIntent.putExtra("PathFile", mAttractionFilePath);
					        	Log.d(TAG, "mAppLink : " +mAppLink);
					        	// The weibo share also carries the app link and title from the
					        	// attraction reply; both are "" until that reply arrives.
					        	wbShareIntent.putExtra("AppLink", mAppLink);
					        	wbShareIntent.putExtra("WeiboTitle", mWeiboTitle);
					        	startActivity(wbShareIntent);
					        	break;       	
					            
			        		default:
					        	Toast.makeText(AttractionActivity.this, getString(R.string.unknown_share),
					        		Toast.LENGTH_LONG).show();
			            		isMessageComplete = false;
			       
			        	}
				        
			        }
			        return isMessageComplete;
				}
			});
		}
	}
	
	public void onClick(View v) {
		
		switch( v.getId() ) {
		
		case R.id.imgbtnNear:
			Toast toast = Toast.makeText(this,
					getString(R.string.not_ready),
					Toast.LENGTH_LONG);
			toast.show();
			mImgbtnNear.setSelected(true);
			break;
		case R.id.imgbtnHeart:
			
			// With no stored name the like waits for LoginActivity; onActivityResult sends it
			// under HEART_LOGIN_REQUEST. Otherwise it is posted at once and the heart is marked
			// selected.
			if( mMyname.equals("") ){
				Intent i = new Intent( getApplicationContext(), LoginActivity.class );
				startActivityForResult(i, HEART_LOGIN_REQUEST );
			}
			else{
				startHttpClient_like( mMyname );
				mImgbtnHeart.setSelected(true);
			}
			break;
			
		case R.id.imgbtnFavorites:
			
			if( mMyname.equals("") ){
				Intent i = new Intent( getApplicationContext(), LoginActivity.class );
				startActivityForResult(i, FAVORITES_LOGIN_REQUEST );
			}
			else{
				startHttpClient_favorites( mMyname );
				mImgbtnFavorites.setSelected(true);
			}
			break;
						
		case R.id.imgbtnComment:
			// The numeric id and the count come with the attraction reply; before it the tap opens nothing.
			if( mCommentCount == null || mAttractionId.equals("") ) break;
			mImgbtnComment.setSelected(true);
			Intent intent = new Intent(this, CommentActivity.class);
			Bundle bundle = new Bundle(); 
			bundle.putString("mode", "attraction");
			bundle.putString("country", mCountry);
			// mAttractionId here is the server's id stored by the attraction reply, and parseInt
			// needs it to be numeric. An empty mCommentCount, meaning zero comments, is passed as
			// 0.
			bundle.putInt("id", Integer.parseInt(mAttractionId));
			bundle.putInt("commentcount", Integer.parseInt(mCommentCount.equals("")? "0" : mCommentCount));
			intent.putExtras(bundle);
			startActivity(intent);
			break;
			
		case R.id.imgbtnShare:
			mImgbtnShare.setSelected(true);
			break;			
			
		default:
			break;
		}
	}
	
	public void startHttpClient_favorites( String myname ) {
		
		// Posts country, name and attraction id as a form. A reply with id 1 shows the new
		// favorites_count; any other reply shows the server's errormsg.
		String url = GlobalAppConstant.SERVER_FAVORITES_ATTRACTION;         
    	List<NameValuePair> nvps = new ArrayList<NameValuePair>();  
    	nvps.add(new BasicNameValuePair("country", mCountry) );  		
    	nvps.add(new BasicNameValuePair("myname", myname) );
    	nvps.add(new BasicNameValuePair("attraction_id", mAttractionId) );
		Map<String, Object> params = new HashMap<String, Object>();		 
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps) );
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}					
		mAQuery.progress(R.id.progress).ajax(url, 
				params, 
				JSONObject.class, 
                new AjaxCallback<JSONObject>(){	
                	
					@Override
			        public void callback(String url, JSONObject json, AjaxStatus status) {
						
						// json is null when the request fails.
						Log.d(TAG, "startHttpClient_favorites json : " +  json);	
		                if(json == null){
		                	Toast.makeText(getApplicationContext(),
		                			getString(R.string.network_connection_problem),
		                			Toast.LENGTH_LONG).show();
		                }else if(json.optInt("id")==1){
		                	mTxtviewFavoritesCount.setText(json.optString("favorites_count",""));	
	                		mTxtviewFavoritesCount.setVisibility(View.VISIBLE);
		                }else{
		        			Toast.makeText(getApplicationContext(),
		        					json.optString("errormsg"),
		        					Toast.LENGTH_SHORT).show();
		                	
		                }
					}
		});
	}
	
	public void startHttpClient_like( String myname ) {
		
		// Same request and reply handling as startHttpClient_favorites, against the like endpoint
		// and like_count.
		String url = GlobalAppConstant.SERVER_LIKE_ATTRACTION;         
    	List<NameValuePair> nvps = new ArrayList<NameValuePair>();  
    	nvps.add(new BasicNameValuePair("country", mCountry) );  		
    	nvps.add(new BasicNameValuePair("myname", myname) );
    	nvps.add(new BasicNameValuePair("attraction_id", mAttractionId) );
		Map<String, Object> params = new HashMap<String, Object>();		 
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps) );
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}					
		mAQuery.progress(R.id.progress).ajax(url, 
				params, 
				JSONObject.class, 
                new AjaxCallback<JSONObject>(){	
                	
					@Override
			        public void callback(String url, JSONObject json, AjaxStatus status) {
						
						Log.d(TAG, "startHttpClient_like json : " +  json);
		                if(json == null){
		                	Toast.makeText(getApplicationContext(),
		                			getString(R.string.network_connection_problem),
		                			Toast.LENGTH_LONG).show();
		                }else if(json.optInt("id")==1){
		                	mTxtviewLikeCount.setText(json.optString("like_count",""));	
	                		mTxtviewLikeCount.setVisibility(View.VISIBLE);
		                }else{
		        			Toast.makeText(getApplicationContext(),
		        					json.optString("errormsg"),
		        					Toast.LENGTH_SHORT).show();
		                	
		                }

					}
		});
		
	}
	
	public void startHttpClient_comment( String id ) {
		
		String url = GlobalAppConstant.SERVER_ATTRACTION;    
    	List<NameValuePair> nvps = new ArrayList<NameValuePair>();  
    	
    	// Without an id, the attraction is looked up by its URL-encoded name; mAttractionName
    	// keeps the plain name for the titles of the ticket and description screens.
    	if( !id.equals("") ){
        	nvps.add(new BasicNameValuePair("id", mAttractionId) );                		
    	}
    	else{
    		try {
    			nvps.add(new BasicNameValuePair("name", URLEncoder.encode(mAttractionName, "UTF-8")) );
    		} catch (Exception e) {			
    			e.printStackTrace();
            }
    	}

		Map<String, Object> params = new HashMap<String, Object>();		 
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps) );
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}					
		mAQuery.progress(R.id.progress).ajax(url, 
				params, 
				JSONObject.class, 
                new AjaxCallback<JSONObject>(){	
                	
					@Override
			        public void callback(String url, JSONObject json, AjaxStatus status) {

		                // Any id other than -1 counts as success, and optInt returns 0 when id is
		                // missing, so a reply without it also updates the count. Only the text
		                // changes; mCommentCount and the badge visibility stay as the attraction
		                // reply left them.
		                if(json == null){
		                	Log.e(TAG,"Ajax callback error : json null");
		                }else if(json.optInt("id")!=-1){
		                	mTxtviewCommentCount.setText(json.optString("comments_count",""));	                		
		                }else{
		        			Toast.makeText(getApplicationContext(),
		        					json.optString("errormsg"),
		        					Toast.LENGTH_SHORT).show();		                	
		                }

					}
		});
	}	

	
	public void startHttpClient_attraction(String id, String name) {

		String url = GlobalAppConstant.SERVER_ATTRACTION;    
		
		// Uses its own AQuery rather than mAQuery, so this request does not rebind the shared
		// instance that rows recycle.
		final AQuery aqAttraction = new AQuery(this);
    	List<NameValuePair> nvps = new ArrayList<NameValuePair>();  
    	
    	if( !id.equals("") ){
        	nvps.add(new BasicNameValuePair("id", id) );                		
    	}
    	else{
    		try {
                // As in startHttpClient_comment, the name is URL-encoded before it goes into the
                // form.
                name = URLEncoder.encode(name, "UTF-8");
    		} catch (Exception e) {			
    			e.printStackTrace();
            }

        	nvps.add(new BasicNameValuePair("name", name) );       		
    	}
    	
		Map<String, Object> params = new HashMap<String, Object>();		 
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps) );
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}					
		aqAttraction.progress(R.id.progress).ajax(url, 
				params, 
				JSONObject.class, 
			new AjaxCallback<JSONObject>(){	
					
				// Coordinates stored on this callback object for clickLocation; they stay "" until
				// the reply arrives.
				String longitude="",latitude="";	
		
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					
					Log.d(TAG, "callback json : " +  json);
					
					if( json != null)
					{
						// The server's id replaces the intent's id, and every later request on
						// this screen uses it. An empty id means the lookup failed: the server's
						// errormsg is shown and the screen finishes.
						mAttractionId = json.optString("id");
						Log.d(TAG,"mAttractionId : " + mAttractionId);
						if(mAttractionId.equals("")){
							Log.e(TAG,"Attraction Name is wrong");				                		        				              	
		                	//Exit page
		        			Toast.makeText(getApplicationContext(),
		        					json.optString("errormsg"),
		        					Toast.LENGTH_LONG).show();			            		        				                
		        			AttractionActivity.this.finish();
						}
						
						//get GPS information
						longitude = json.optString("longitude");
						latitude = json.optString("latitude");
						
						mSellerId = json.optString("seller_id");
						mAttractionSellId = json.optString("attraction_sell_id");
						// An attraction_sell_id of "0" hides the ticket button.
						if(mAttractionSellId.equals("0")){
							mImgbtnTicket.setVisibility(View.GONE);
						}
						else{
							mImgbtnTicket.setVisibility(View.VISIBLE);
						}
						mOnlinePurchase = json.optString("online_purchase");
						
	    				LayoutInflater inflater = getLayoutInflater();
	    				// The header is inflated fresh for each reply and sized before it is added
	    				// to the list.
	    				View headerView = inflater.inflate(R.layout.china_attraction_item_header, null);
	    				setItemHeightHeader(headerView);
	    				
	    	            //--- to set ProgressBar position ---
	    				mProgressBar =(ProgressBar)headerView.findViewById(R.id.progress);		       
	    				mProgressBar.setPadding(mImageWidthAttraction/2-getResources().getDimensionPixelSize(R.dimen.thumbnail_paddingleft), 0, 0, 0);
	    				final AQuery aqHeader = new AQuery( headerView );
	    				
	    				aqHeader.id(R.id.imgbtnNear)
				        .clicked(new OnClickListener() {
				        	// Not clicked(this, "clickLocation"): AQuery's reflection can't call a method of
				        	// this anonymous class on the JVM.
				        	public void onClick(View v) { clickLocation(); }
				        });
	    				
				        aqHeader.id(R.id.txtviewCityName).text(json.optString("cityname"));
				        
				        String currentTemperature = json.optString("current_temperature");
				        String currentWeather = json.optString("current_weather");
				        String todayLowTemperature = json.optString("today_low_temperature");
				        String todayHighTemperature = json.optString("today_high_temperature");
				        if (!currentTemperature.equals("")&&!currentWeather.equals("")
				        	&&!todayLowTemperature.equals("")&&!todayHighTemperature.equals("")){
				        	aqHeader.id(R.id.txtviewAttractionWeather).text( currentTemperature + "\u2103");
				        	aqHeader.id(R.id.txtviewAttractionWeatherAllDay).text( todayLowTemperature+"~"+todayHighTemperature + "\u2103");
				        }
				        else{				        	
				        	aqHeader.id(R.id.txtviewAttractionWeather).visibility(View.GONE);
				        	aqHeader.id(R.id.imgbtnAttractionWeather).visibility(View.GONE);
				        	aqHeader.id(R.id.txtviewAttractionWeatherAllDay).visibility(View.GONE);
				        }

				        mTxtviewLikeCount.setText(json.optString("like"));			
				        mTxtviewFavoritesCount.setText(json.optString("favorites"));
				        
				        // A zero count is stored as "" so the badge shows nothing. parseInt throws
				        // on non-numeric text; the "0" default applies only when the key is
				        // missing.
				        mCommentCount = (Integer.parseInt(json.optString("comments_count", "0"))>0) ? json.optString("comments_count", "0"):"";
	                	mTxtviewCommentCount.setText(mCommentCount);
				        
				        // Each badge is shown only when its count is above zero.
				        if(Integer.parseInt(json.optString("like", "0"))>0)
				        	mTxtviewLikeCount.setVisibility(View.VISIBLE);
				        else
				        	mTxtviewLikeCount.setVisibility(View.GONE);
				        
				        if( Integer.parseInt(json.optString("favorites", "0"))>0)
				        	mTxtviewFavoritesCount.setVisibility(View.VISIBLE);
				        else
				        	mTxtviewFavoritesCount.setVisibility(View.GONE);
				        
				        if( Integer.parseInt(json.optString("comments_count", "0"))>0)
				        	mTxtviewCommentCount.setVisibility( View.VISIBLE );
				        else
				        	mTxtviewCommentCount.setVisibility(View.GONE);
				        
				        // The trimmed description is rendered as HTML, and tapping it opens
				        // AttractionInfoActivity.
				        String desc = json.optString("desc").trim();
				        
					    aqHeader.id(R.id.txtviewAttractionDesc).text(Html.fromHtml(desc))
					    .clicked(new OnClickListener() {
					    	public void onClick(View v) { clickComment(); }
					    });
					    
					    //photo path		
					    mAttractionPath = json.optString("img_main");
					    File file = aqHeader.getCachedFile(json.optString(mAttractionPath));
					    // With no cached file the main image is downloaded with the spinner; with
					    // one, it is decoded from the file without memory caching.
					    if(file==null){
					    	aqHeader.id(R.id.imgviewAttraction).progress(R.id.progress)
					    	.image(json.optString("img_main"), 
					    			true, true, 0, 0, 
									new BitmapAjaxCallback() {
										
					    	  @Override
					    	  public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {

			                	  if( bm != null)
			                	  {
					    		  
					    			  // Recording the cached file path is what lets the share menu
					    			  // work.
					    			  mAttractionFilePath = aqHeader.getCachedFile(url).getPath();
					                  // Scaled to the 16:9 header bounds from onCreate, then
					                  // rounded with PHOTO_ROUND_PIXEL.
					                  Bitmap b = Bitmap.createScaledBitmap(bm, (int)mRectFAttraction.right, (int)mRectFAttraction.bottom, true);
						                								                								                
					                  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					                  {
					                	  iv.setImageDrawable(new ImageHelper(b, GlobalAppConstant.PHOTO_ROUND_PIXEL));
					                  }
					                  else{    
					                	  setBackground(iv, new ImageHelper(b, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFAttraction));
					                  }
			                	  }

					    	  }
					    } );
			        
					    }
					    else{
					    	
					    	aqHeader.id(R.id.imgviewAttraction).progress(R.id.progress)
					    	.image(file,false, 0,
					    			new BitmapAjaxCallback() {
					    		  
				                @Override 
					    		  protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					    		
				                  if( bm != null)
				                  {
				                	  
				                	  Log.d(TAG, "Cache image from file:" + url);
				                	  mAttractionFilePath = aqHeader.getCachedFile(url).getPath();				                	  
				                	  Bitmap b = Bitmap.createScaledBitmap(bm, (int)mRectFAttraction.right, (int)mRectFAttraction.bottom, true);				                								                								                
				                	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				                		iv.setImageDrawable(new ImageHelper(b, GlobalAppConstant.PHOTO_ROUND_PIXEL));
					                  }
					                  else{    
					                	  setBackground(iv, new ImageHelper(b, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFAttraction));
					                  }
				                  
				                  }
				                  
					    	  }	
					    	} );
					    }
					    // The header is added before the adapter is set, as ListView requires on
					    // platforms before API 19. It takes position 0, which is why item clicks
					    // skip 0 and photo positions start at 1.
					    mListview.addHeaderView(headerView);				    
					    mAQuery.id(R.id.list_view).adapter(mArrayAdapter);
					    
					    //start download user photo after get attraction information.
					    startHttpClient( mAttractionId );
					    
					    mAppLink = json.optString("app_link");
					    mWeiboTitle = json.optString("weibo_title");
					    Log.d(TAG,"mAppLink : " + mAppLink);
					}
					else
					{
						Log.e(TAG,"Ajax callback error : json null");					
					}
				}
				
				// Opens the description screen with the id and the plain, unencoded name.
				public void clickComment(){
					
					Intent attractionInfoIntent = new Intent( AttractionActivity.this,
							AttractionInfoActivity.class );
					Bundle bundle = new Bundle();
					bundle.putString("id", mAttractionId);
					bundle.putString("name", mAttractionName);
					attractionInfoIntent.putExtras(bundle);		
					
					startActivity( attractionInfoIntent );
				}
				
				// Builds a geo URI from the stored coordinates, for example "geo:39.9,116.4". It
				// starts the map only when queryIntentActivities finds a handler, since
				// startActivity throws ActivityNotFoundException when none exists; otherwise it
				// logs and shows a toast.
				public void clickLocation(){
					
					Uri uriLocation;
					boolean isIntentSafe=false;
					String url = "geo:"+latitude+","+longitude;
					Log.d(TAG,""+url);
					uriLocation = Uri.parse(url);
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, uriLocation);
					PackageManager packageMgr = getPackageManager();															
					List<ResolveInfo> activities = packageMgr.queryIntentActivities(mapIntent, 0);																
					if(activities.size()>0)
						isIntentSafe = true;											
					if(isIntentSafe==true)
						startActivity(mapIntent);
					else{
						Log.e(TAG,"no available map");
						Toast.makeText(getApplicationContext(), "请下载与安装地图", Toast.LENGTH_LONG).show();
					}
				}
		});
	}
	
	
	/**
	 * Requests one photo row at mCurrentLine, with the network class so the server can adapt the
	 * reply. Replies either chain the next request or end the batch, as the callback shows.
	 */
	public void startHttpClient( String id ) {
    	
		Log.d(TAG,"startHttpClient : " + id );
        
		String url = GlobalAppConstant.SERVER_ATTRACTION_USER;         
    	List<NameValuePair> nvps = new ArrayList<NameValuePair>();  
    	nvps.add(new BasicNameValuePair("id", id) );
    	nvps.add(new BasicNameValuePair("currentLine", ""+mCurrentLine) );
    	nvps.add(new BasicNameValuePair("requestSize", ""+mRequestSize) );
    	nvps.add(new BasicNameValuePair("network_type", ""+mNetworkType) );
    	
		Map<String, Object> params = new HashMap<String, Object>();		 
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps) );
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}					

		mAQuery.progress(R.id.progress).ajax(url, 
				params, 
				JSONObject.class, 
                new AjaxCallback<JSONObject>(){	
                	
					@Override
			        public void callback(String url, JSONObject json, AjaxStatus status) {
						
						try{
							// A null json or a missing eol key throws here and is only logged. eol
							// true stores errormsg, stops the chain and leaves mIsFirstDownload as
							// it was; mEOL alone then keeps onScroll from starting more.
							if( (Boolean)json.get("eol") == true){
								mEOL = true;
								mErrorMsg = (String)json.get("errormsg");
								mArrayAdapter.notifyDataSetChanged();
								return;
							}
							else{
								mEOL =false;
								mErrorMsg = "";
							}
						}catch (Exception e){
							e.printStackTrace();
						}
						
						if (json != null)
						{
							addListItem(url, json, status);
							
					        // First-page mode chains requests without waiting for scrolling. Each
					        // reply adds one row (addListItem tells the adapter) and bumps
					        // mDisplay_no, and the chain stops once mDisplay_no reaches
					        // mPhotoNo_1stPage (6). Since the count starts at 0 and the check comes
					        // before the increment, a batch is 7 rows.
					        if (mIsFirstDownload == true)
					        {								
					        	if(mDisplay_no>=mPhotoNo_1stPage){
					        		mIsFirstDownload = false;									        	
					        		mDisplay_no = 0;
					        		mArrayAdapter.notifyDataSetChanged();
					        	}else{
			            	        mCurrentLine += 1;
			            	        mDisplay_no +=1;
			            	        startHttpClient( mAttractionId );
					        	}
					        }
					        else
					        {					        	
					        	// With first-page mode off, replies chain in the same way until
					        	// mDisplay_no reaches mPhotoNo_1Page, then the count resets
					        	// without starting another request.
					        	if(mDisplay_no>=mPhotoNo_1Page){
					        		mArrayAdapter.notifyDataSetChanged();
					        		mDisplay_no = 0;
					        	}
					        	else{
			            	        mCurrentLine += 1;
			            	        mDisplay_no +=1;
					        		startHttpClient( mAttractionId );
				        		}
					        	
					        }	
					        
					        // Keeps moving toward the position returned from photo detail. While
					        // fewer items exist it selects the end; once enough exist it selects
					        // the target and clears the flag.
					        int maxCount = mListview.getCount();
					        if(mIsGotoPosition==true){
					        	if(mPhotoPosition>maxCount){
					        		mListview.setSelection(maxCount);
					        	}
					        	else{
					        		mListview.setSelection(mPhotoPosition);
					        		mIsGotoPosition=false;
					        	}
					        }
						}else{
							Log.e(TAG,"Ajax callback error : json null");
						}
					}
		});
		
	}

	public void addListItem(String url, JSONObject jsonObject, AjaxStatus status) {

		// A null reply is only logged, and the list is left unchanged.
		if (jsonObject == null)
		{
			Log.e(TAG,"addListItem : Null");
		}
		else
		{
			Log.d(TAG,"addListItem :" + jsonObject);
        	mListItems.add(jsonObject);
        	// The list must hear of each row as it lands: its next layout throws if the count
        	// changed unannounced.
        	mArrayAdapter.notifyDataSetChanged();
		}
		return;
    }
	
	/**
	 * Sets the row photo size to a fixed display width and a height that keeps the bitmap's ratio.
	 * Example: portrait, 1080 px wide, bitmap 800x600: ratio 1.333, width 720, height 540. Both
	 * values are truncated to int.
	 */
	void targetRect(int orgWidth, int orgHeight)  
    {  		
   	 	Double orgRatio = Double.valueOf(orgWidth)/Double.valueOf(orgHeight);
   	 	Log.d(TAG,"original width----------?" + orgWidth );
   	 	Log.d(TAG,"original height----------?" + orgHeight );
    
   	 	Double newWidth = 0.0;
   	 	Double newHeight = 0.0;
	    
   	 	if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
   	 	{
   	 		newWidth = mDeviceWidth*2.0/3.0;
   	 	}
   	 	else
   	 	{
   	 		// landscape: the photo width follows the shorter screen side
   			newWidth = mDeviceHeight*2.0/3.0;
   	 	}
   	 	newHeight =  newWidth/orgRatio;
	    Log.d(TAG,"newWidth:" + newWidth + "  newHeight:" + newHeight);
	    mImageWidthUserPhoto  =  newWidth.intValue();
	    mImageHeightUserPhoto =  newHeight.intValue();
   }
	
	/**
	 * Pre-Jelly Bean path: the rounded image is set as the view's background through the older
	 * setBackgroundDrawable call.
	 */
	private void setBackground(ImageView iv, ImageHelper imageHelper) {
		
	      Log.d(TAG,"setBackgroundDrawable");
	      iv.setBackgroundDrawable(imageHelper);
	}
	    
	/**
	 * Position 0 is the header and is ignored. The adapter taken from parent accounts for the
	 * header, so getItem(position) returns the right row. The photo's id defaults to 1 when
	 * missing, and the list position is passed along so PHOTOID_REQUEST can scroll back to it.
	 */
	private AdapterView.OnItemClickListener mItemOnClickListener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			if (position != 0){
				Adapter adapter = parent.getAdapter();
				JSONObject json = (JSONObject) adapter.getItem(position);		    	
				Intent photoDetailIntent = new Intent( AttractionActivity.this, PhotoDetailActivity.class );
				photoDetailIntent.putExtra("mode", "attraction");
				photoDetailIntent.putExtra("mode_id", json.optString("attraction", ""));
				photoDetailIntent.putExtra("id", json.optInt("id", 1));
				photoDetailIntent.putExtra("position", position);
				photoDetailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult( photoDetailIntent, PHOTOID_REQUEST );
			}
		}
	};
	
}
