/*
 * Shows one user's profile header and a growing list of that user's photos, loaded from the server
 * as JSON objects. onCreate checks the network, derives image sizes from the screen metrics,
 * builds the row adapter and scroll listener, then calls startHttpClient_userInfo. Its callback
 * adds the header, attaches the adapter and starts startHttpClient, which chains requests that
 * each append one JSON object to mListItems until a batch threshold is reached. Scrolling near the
 * end starts the next batch, and the heart and favorites buttons post to the server and update
 * their counters. Tapping a row opens PhotoDetailActivity for a result, and onActivityResult
 * scrolls back to the position it returns.
 */
package com.elvirix.travel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.elvirix.travel.util.Log;
import com.elvirix.travel.util.Utils;

import java.io.File;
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
 * Also acts as the click listener for the heart, favorites and share buttons, which are routed
 * through onClick by view id.
 */
public class UserMainActivity extends Activity implements OnClickListener {
	private static final String TAG = "RunAwayUserMain";
	/**
	 * Passed to startActivityForResult from mItemOnClickListener and matched again in
	 * onActivityResult.
	 */
	static final int PHOTOID_REQUEST = 1; // The request code
	
    // Android Query
    private AQuery mAQuery;
    // ArrayAdapter
	private ArrayAdapter<JSONObject> mArrayAdapter;
    // items for listview
    private List<JSONObject> mListItems;
    
    /**
     * Screen size in pixels for the orientation at creation time; used for image sizing, the
     * resolution choice in getView and targetRect.
     */
    private Integer mDeviceWidth = 0;
    private Integer mDeviceHeight = 0;
    /**
     * Set from the "photoID" extra returned by PhotoDetailActivity.
     */
    Integer mPhotoID = 0;
    ImageButton mImgbtnHeart = null;
    ImageButton mImgbtnFavorites = null;
	ImageButton mImgbtnComment = null;
	ImageButton mImgbtnShare = null;
    ListView mListview = null;
    
    // image size
    private int mImageWidthUserPhoto = 0;
    /**
     * Photo size starts with the onCreate estimate, but targetRect overwrites both fields from
     * each loaded bitmap's aspect ratio. Every later setItemHeight call and bitmap scaling
     * therefore follows the most recently loaded photo.
     */
    private int mImageHeightUserPhoto = 0;
    /**
     * Bounds given to ImageHelper on the pre-Jelly Bean background path; set once in onCreate and
     * not updated by targetRect.
     */
    private RectF mRectFUserPhoto = new RectF(0,0,0,0); 
    /**
     * Attraction icon size: the width left beside the photo, with a height that keeps the photo's
     * aspect ratio.
     */
    private RectF mRectFAttraction = new RectF(0,0,0,0); 
    /**
     * Header avatar size, half of the initial photo size in each direction.
     */
    int mImageWidthUser = 0;
    int mImageHeightUser = 0;
    private RectF mRectFUser = new RectF(0,0,0,0);
    
    // download
    private int mLineSize = 1;
    /**
     * Sent as the "requestSize" form field on every photo request.
     */
    private int mRequestSize = 1;
    /**
     * Page index sent as "currentPage". It is incremented before each chained or scroll-triggered
     * request and decremented when a response is null.
     */
    private int mCurrentLine = 0;
    /**
     * While true, a batch of chained requests is in progress and onScroll starts no new one.
     * onScroll sets it again when it starts a batch.
     */
    private boolean mIsFirstDownload = true;
    
    /**
     * Batch threshold used while mIsFirstDownload is true; startHttpClient lowers it to
     * mPhotoCount when the user has fewer photos.
     */
    private int mPhotoNo_1stPage = 6;
	/**
	 * Batch threshold used when a response arrives with mIsFirstDownload false.
	 */
	private final int mPhotoNo_1Page = 6;
	/**
	 * How many rows before the end of the list a new batch starts. For example, with 12 rows, 3 as
	 * the first visible row and 5 visible rows, 3+5 >= 12-4 triggers a load.
	 */
	private final int mInadvanceDownload = 4;
	
    /**
     * Counts chained requests in the current batch; reset to 0 when the batch ends.
     */
    private int mDisplay_no = 0;
    /**
     * Set when the server answers with "eol" true. It stops scroll-triggered loading and enables
     * the end-of-list toast.
     */
    private boolean mEOL = false;
    
	// toast
	private static final int TOAST_DELAY_TIME = 2000;
	/**
	 * Time of the last end-of-list toast; another one is shown only after TOAST_DELAY_TIME ms.
	 */
	private long mToastStartTime;
	
    /**
     * Server "errormsg" stored at end of list and shown in the toast.
     */
    private String mErrorMsg = ""; 
    /**
     * True only when the last row's bottom edge fits inside the ListView, as computed in onScroll.
     */
    private boolean mIsLastRow = false; 

    /**
     * Starts as the "username" intent extra and is replaced by the server's "username" in the
     * user-info callback. It is used in every later request.
     */
    private String mUsername;
    private String mNickname;
    /**
     * Own nickname read from shared preferences.
     */
    private String mMyNickname;
    
    private int mDownloadCount = 0;
    /**
     * Total photo count from the server's "photo_number"; caps the first batch size.
     */
    private int mPhotoCount = 0;
    
    // next page
    private int mPhotoPosition = 0;
    /**
     * Set when the requested return position was beyond the loaded rows, so each completed load
     * keeps moving the selection toward mPhotoPosition.
     */
    private boolean mIsGotoPosition = false;
    
    TextView  mTxtViewTitle ;
    ImageButton mAppIcon ;
    
	/**
	 * Reassigned to the current row's progress bar on every getView call.
	 */
	private ProgressBar mProgressBar;
	
	private String mMyname;
    /**
     * Login type read from shared preferences.
     */
    private String mLoginType;
    
    /**
     * Sent as "network_type". It stays 0 unless the active network is mobile, in which case
     * Utils.getNetworkClass supplies the value.
     */
    private int mNetworkType = 0;
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		Log.i(TAG, "User Page starts" );		
		// Static AQuery limits on concurrent network requests, bitmap cache sizes and pixel sizes.
		// They are global, so they affect every AQuery in the process and are set before any
		// request starts.
		AjaxCallback. setNetworkLimit(8);
		BitmapAjaxCallback. setIconCacheLimit( 20 );
		BitmapAjaxCallback. setCacheLimit( 40 );
		BitmapAjaxCallback. setPixelLimit( 691200 );
		BitmapAjaxCallback. setMaxPixelLimit(2000000);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_main);

		// Get Data from Intent
		Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Requires the launching intent to carry extras; "name" becomes the title bar text.
        String name = bundle.getString("name");
        
        mMyname = AppSharedPreferences.getStringSharedPreferences(this,"myname");
        mLoginType = AppSharedPreferences.getStringSharedPreferences(this,"logintype");
        mMyNickname = AppSharedPreferences.getStringSharedPreferences(this,"nickname");
        
       	// Looked up before the network check because the like, favorites and user-info callbacks
       	// write into these counters.
       	txtviewLikeCount = (TextView) findViewById(R.id.txtviewHeartCount);
       	txtviewFavoriteCount = (TextView) findViewById(R.id.txtviewFavoritesCount);
     	
       	DisplayMetrics metrics = new DisplayMetrics(); 
		
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		
		// Pixel size for the current orientation, taken from the default display.
		mDeviceWidth = metrics.widthPixels;
		mDeviceHeight = metrics.heightPixels;
		
	    ConnectivityManager connectivityManager = 
                    (ConnectivityManager) this.getSystemService( Context.CONNECTIVITY_SERVICE );

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        
        // With no active network the activity shows a toast and finishes. None of the listeners,
        // sizes or adapter below are set up on that path.
        if( info == null )
        {
        	// check network
        	Log.e(TAG, "should open network on the device");
            //inform user to enable network
        	Toast.makeText(this.getApplicationContext(),getString(R.string.network_connect_request), Toast.LENGTH_LONG).show();
        	
        	this.finish();
        }
        else
        {    
        	// Only mobile connections get a network class; Wi-Fi and other types keep mNetworkType
        	// at 0.
        	if( info.getType() == ConnectivityManager.TYPE_MOBILE) {
        		Utils utils = new Utils();
        		mNetworkType = utils.getNetworkClass(this);
        	}
        	
        	// Actionbar create
    		findTitleView(name);
    		
    		// ImagebuttonListener create
    		mImgbtnHeart = (ImageButton)findViewById(R.id.imgbtnHeart);    		 
    		mImgbtnHeart.setOnClickListener(this);          
            
    		mImgbtnFavorites = (ImageButton)findViewById(R.id.imgbtnFavorites);    		 
    		mImgbtnFavorites.setOnClickListener(this);    
    		
    		mImgbtnShare = (ImageButton)findViewById(R.id.imgbtnShare);    		 
    		mImgbtnShare.setOnClickListener(this); 
    		
            // list view
            mListview = (ListView) findViewById(R.id.list_view);
   
            // calculate rect
            float density = metrics.density;  
            int densityDPI = metrics.densityDpi; 
            Log.d(TAG, "density ; " + density + "  densityDPI : " + densityDPI ); 

            LayoutInflater mInflater = this.getLayoutInflater();
            
            // get mImageWidthUserPhoto, mImageHeightUserPhoto 
            View convertViewDummy = mInflater.inflate(R.layout.user_list_item,null,false);
            ImageView convertViewImageView = (ImageView)convertViewDummy.findViewById(R.id.imgviewUserPhoto);

            convertViewImageView.setLeft(this.getResources().getDimensionPixelSize(R.dimen.horizontal_margin));
            
            // Photo width is two thirds of the screen width minus the horizontal margin. Height is
            // the smaller of 3/4 of that width and half of the screen height minus the vertical
            // margin. Example: 1080x1920 with 30 px margins gives width 690 and height min(517,
            // 945) = 517, using integer division.
            mImageWidthUserPhoto = mDeviceWidth * 2 / 3 - this.getResources().getDimensionPixelSize(R.dimen.horizontal_margin);        
            mImageHeightUserPhoto = Math.min(mImageWidthUserPhoto*3 / 4 , (mDeviceHeight - this.getResources().getDimensionPixelSize(R.dimen.vertical_margin))/2); 
            
            mRectFUserPhoto.right = mImageWidthUserPhoto;
            mRectFUserPhoto.bottom = mImageHeightUserPhoto;

            
            // Header avatar uses half the photo size, e.g. 345x258 for a 690x517 photo.
            mImageWidthUser = mImageWidthUserPhoto / 2;
            mImageHeightUser = mImageHeightUserPhoto / 2;
            mRectFUser.right = mImageWidthUser;
            mRectFUser.bottom = mImageHeightUser;
            
            // Icon width is whatever remains after the photo, one horizontal margin, two activity
            // margins and one edit text padding. Example: 1080-690-30-32-8 = 320. The float height
            // is then 320*517/690, about 239.8.
            mRectFAttraction.right = mDeviceWidth - mImageWidthUserPhoto - this.getResources().getDimensionPixelSize(R.dimen.horizontal_margin)
            										- this.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2
            										-this.getResources().getDimensionPixelSize(R.dimen.edittext_padding);
            mRectFAttraction.bottom = mRectFAttraction.right * mImageHeightUserPhoto/mImageWidthUserPhoto;
            
    		//for android-query
    		mAQuery = new AQuery(this);
    		// Backing list shared with mArrayAdapter. addListItem appends to it, and a failed
    		// photo download removes its row from it.
    		mListItems = new ArrayList<JSONObject>();

    		// toast
    		mToastStartTime = System.currentTimeMillis();            
    		
            // listview
    		mArrayAdapter = new ArrayAdapter<JSONObject> (this, R.layout.user_list_item, mListItems) {    					   					
    			// Reused across getView calls, so the callbacks below capture rowItem and position
    			// rather than this field.
    			JSONObject jsobj;

    			@Override
    			public View getView(final int position, View convertView, ViewGroup parent) {
    				Log.v(TAG, "getView position: " + position);
    				
    				// Only newly inflated rows get their height here; recycled rows keep theirs
    				// until an image callback resets it.
    				if (convertView == null) {
    					convertView = getLayoutInflater().inflate(R.layout.user_list_item, parent, false);
    					UserMainActivity.this.setItemHeight(convertView);    						
    					
    				}

					// set bg
					convertView.setBackgroundResource(R.drawable.list_item_bg);
					final View view = convertView;
					
    				jsobj = this.getItem(position);		
    				final JSONObject rowItem = jsobj;
    				
    				// progress bar
    				mProgressBar = (ProgressBar)convertView.findViewById(R.id.progress);
    				// Pads the progress bar from the left by half the photo width minus a
    				// thumbnail padding, moving it toward the photo's horizontal middle.
    				mProgressBar.setPadding(mImageWidthUserPhoto/2 - UserMainActivity.this.getResources().getDimensionPixelSize(R.dimen.thumbnail_paddingleft),0,0,0);

    				// aquery
    				AQuery aq = mAQuery.recycle(convertView);
    				
					// Names longer than five characters show only their first five, e.g. a
					// seven-character name keeps characters 0 to 4.
					if ( jsobj.optString("name").length() > 5) {
						aq.id(R.id.txtviewDesAttractionName).text(jsobj.optString("name").substring(0, 5)).clicked(this, "clickAttraction");
					} else {
						aq.id(R.id.txtviewDesAttractionName).text(jsobj.optString("name")).clicked(this, "clickAttraction");
					}
					String takenTime = jsobj.optString("taken_time","");
					// Keeps at most the first 10 characters of "taken_time"; shorter or empty
					// values are shown whole.
					aq.id(R.id.txtviewTakenDate).text(takenTime.substring(0, Math.min(10, takenTime.length())));
					// Empty comments show a centered fixed placeholder text; any other value is
					// shown left-aligned.
					if (jsobj.optString("comments").equals("")) {
						((TextView) convertView.findViewById(R.id.txtviewComments)).setGravity(Gravity.CENTER);
						aq.id(R.id.txtviewComments).text("无");
					} else { 
						((TextView) convertView.findViewById(R.id.txtviewComments)).setGravity(Gravity.LEFT);
						aq.id(R.id.txtviewComments).text(jsobj.optString("comments",""));
					}
				    Log.d(TAG, "getView comments : " + jsobj.optString("comments",""));	

    					String imgUrl;
    					String iconUrl;
    					try{
    						// request resolution
    						if (UserMainActivity.this.getBaseContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                			   if( Double.valueOf(mDeviceWidth*2)/3 > GlobalAppConstant.RESOLUTION_MIDDLE) {
                				   imgUrl = jsobj.get("photo_path").toString(); 
                			   } else if (Double.valueOf(mDeviceWidth* 2 )/3 > GlobalAppConstant.RESOLUTION_LOW){
                				   imgUrl = jsobj.get("photo_path").toString()+"!w"+ GlobalAppConstant.RESOLUTION_MIDDLE;
                			   } else 
                			   { 
                				   imgUrl = jsobj.get("photo_path").toString()+"!w"+ GlobalAppConstant.RESOLUTION_LOW;
                			   }
                		   } else {
          				     if( Double.valueOf(mDeviceHeight*2)/3 > GlobalAppConstant.RESOLUTION_MIDDLE) {
          					   imgUrl = jsobj.get("photo_path").toString();  
          				     } else if (Double.valueOf(mDeviceHeight* 2 )/3 > GlobalAppConstant.RESOLUTION_LOW){
          					   imgUrl = jsobj.get("photo_path").toString()+"!w"+ GlobalAppConstant.RESOLUTION_MIDDLE;
          				     } else
          				     { 
          					   imgUrl = jsobj.get("photo_path").toString()+"!w"+ GlobalAppConstant.RESOLUTION_LOW;
          				     }    
                		   }
    						
    						// Any exception here, such as a missing "photo_path" or "img_main"
    						// key, returns the row with only its text filled in.
    						iconUrl = jsobj.get("img_main").toString();
    						
    					} catch ( Exception e) {
    						e.printStackTrace();
    						return convertView;    					
    					}    	

    					// A file already in AQuery's cache is decoded from disk without the
    					// progress bar; otherwise the URL is downloaded with progress shown.
    					File file = aq.getCachedFile(imgUrl);
    					
    					    				
    					if(file == null)  {
    						// For a downloaded bitmap, targetRect resizes the shared photo fields
    						// and the row height is reset. The bitmap is then scaled and wrapped
    						// in a rounded ImageHelper, set as the drawable on Jelly Bean and
    						// later, or as the background with mRectFUserPhoto before that.
    						aq.id(R.id.imgviewUserPhoto).progress(R.id.progress).image( imgUrl,true,true,0,0, new BitmapAjaxCallback () {		    								
        						 @Override
	    							public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
	    								if (bm != null) { 
	    									
	    									targetRect(bm.getWidth(),bm.getHeight());

											// listitem
	    									UserMainActivity.this.setItemHeight(view);
	    									
	    									Log.d(TAG, "Download mImageWidthUserPhoto : "+ mImageWidthUserPhoto + "  mImageHeightUserPhoto + "+mImageHeightUserPhoto);
	 	    		    		               
	    		    		            	// make effect change	    			    		    			
	    			    		    	Bitmap bmpImageBg = Bitmap.createScaledBitmap(bm, mImageWidthUserPhoto, mImageHeightUserPhoto, true);
	    			    		    	
	    			    		    	if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN){
	    			    		    		iv.setImageDrawable(new ImageHelper(bmpImageBg,GlobalAppConstant.PHOTO_ROUND_PIXEL));    						    				
	    			    		    	} else {
	    			    		    		setBackground(iv, new ImageHelper(bmpImageBg, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUserPhoto));    						    				
	    			    		    	}
	    			    		    	
	    								} else {
	    									// A failed download removes this row's JSON object
	    									// from the list and refreshes it, so the row
	    									// disappears instead of staying blank.
	    									Log.v(TAG, "delete item : " + position + "   url : " + url);
	    									mListItems.remove(rowItem);
	    									mArrayAdapter.notifyDataSetChanged();
	    								}
	    					 	    	
	    							}
		    						});
    					} else {

    						// Cached-file path with the same sizing and rounding; a null bitmap
    						// here leaves the row unchanged.
    						aq.id(R.id.imgviewUserPhoto).image(file,true,0, new BitmapAjaxCallback () {
	    							@Override
	    							public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
	    								
	    								if ( bm != null) {
	    									
	    									Log.v(TAG, "bmWidth : " + bm.getWidth() +" bmHeight: " + bm.getHeight());
	    		    						
	    		    		               targetRect(bm.getWidth(),bm.getHeight());
	    		    		          
		    								// listitem
		    							    UserMainActivity.this.setItemHeight(view);
	    		    		            	    	
	    		    		            	// make effect change    	
	    		    		            	Bitmap bmpImageBg;
	    			    		    		bmpImageBg = Bitmap.createScaledBitmap(bm, mImageWidthUserPhoto, mImageHeightUserPhoto, true);    					    		
	    			    		    		
	    			    		    		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN){
	    			    		    			iv.setImageDrawable(new ImageHelper(bmpImageBg,GlobalAppConstant.PHOTO_ROUND_PIXEL));    						    				
	    			    		    		} else {
	    			    		    			setBackground(iv, new ImageHelper(bmpImageBg, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUserPhoto));    						    				
	    			    		    		}
	    								}
	    					 	    	
	    							}
	    						});
    					}
					
					// The icon is scaled to the mRectFAttraction size. Tapping it opens
					// AttractionActivity with this row's "attraction" id and "name", clearing
					// activities above any existing instance.
					aq.id(R.id.imgviewAttractionIcon).image(iconUrl,true,true,0,0, new BitmapAjaxCallback(){
								@Override
								public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
									if (bm != null) {
										Bitmap bmpImage = Bitmap.createScaledBitmap(bm, (int)mRectFAttraction.right, (int)mRectFAttraction.bottom, true);
										
										if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN){
											iv.setImageDrawable(new ImageHelper(bmpImage,GlobalAppConstant.USER_ROUND_PIXEL));    						    				
										} else {
											setBackground(iv, new ImageHelper(bmpImage, GlobalAppConstant.USER_ROUND_PIXEL, mRectFAttraction));    						    				
										}
									}
								}						
						}).visible()
						  .clicked(new OnClickListener() {
                              @Override
                             public void onClick(View v) {
                                 // Uses the adapter position captured for this row, which does not
                                 // count the list header.
                                 JSONObject jobject = getItem(position);
                                 Intent intent;

                                     intent = new Intent(UserMainActivity.this, AttractionActivity.class);
                                     intent.putExtra("id", jobject.optString("attraction"));
                                     intent.putExtra("name", jobject.optString("name"));
                                     intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    		                			    
                                     UserMainActivity.this.startActivity(intent);
                             }
					     });

    				return convertView;
    			}
    		};
    		
        	// list view updateListItem
    		mAQuery.id(R.id.list_view).scrolled(new AbsListView.OnScrollListener() {
    			
				boolean isStartHttpClient = false;

    			@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// when scrolling stops at the last row after the end of the list, show the message
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mEOL) {

						if (mIsLastRow) {
							if(System.currentTimeMillis() - mToastStartTime > TOAST_DELAY_TIME) {
								Toast.makeText(UserMainActivity.this, mErrorMsg,
										Toast.LENGTH_SHORT).show();
								mToastStartTime = System.currentTimeMillis();
							}
						}
					}
				}

    			@Override
    			public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {   		
    				
    				Log.d(TAG, "onScroll - firstVisibleItem:" + firstVisibleItem + " visibleItemCount:" + visibleItemCount + " totalItemCount:" + totalItemCount);

    				// Setting mIsFirstDownload to true blocks repeated triggers from further
    				// onScroll events until the batch ends. It also makes the batch use the
    				// mPhotoNo_1stPage threshold in startHttpClient's callback.
    				if ( (!mEOL) && (!mIsFirstDownload)  && (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount - mInadvanceDownload) ) {
    					
    					Log.d(TAG, "startHttpClient() mDisplay_no:" + mDisplay_no);
    					
    					// 第一次加载的时候就使用mPhotoNo_1stPage
    					mCurrentLine++;    	
    					startHttpClient();
    					isStartHttpClient = false;
    					mIsFirstDownload = true;		
    					
    				}
    				
                    // totalItemCount includes the header row. The last row counts as fully shown
                    // only when its bottom edge is within the ListView height.
                    if (firstVisibleItem + visibleItemCount == totalItemCount
                            && totalItemCount != 0) {

                        final int lastItemVisibleHeight = view.getChildAt(
                                view.getChildCount()-1).getBottom();
                        final int listviewHeight = view.getHeight();

                        if (lastItemVisibleHeight <= listviewHeight) {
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
    		
            mAQuery.id(R.id.list_view).itemClicked(mItemOnClickListener);
			// Starts the whole load sequence; the adapter is attached only in this request's
			// callback.
			startHttpClient_userInfo();
        }
	}
	

	/**
	 * Header height is the avatar height plus two vertical activity margins. New AbsListView
	 * params are created because the header is inflated without a parent and may have none.
	 */
	private void setItemHeightHeader(View view){
		
		// listview
	    int convertViewHeight = mImageHeightUser + this.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)*2;

	    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, convertViewHeight);
	    view.setLayoutParams(params);
		
	}
	
	/**
	 * Row height is the current photo height plus two vertical activity margins. It edits the
	 * view's existing layout params, so the view must already have them, as rows inflated with the
	 * list as parent do.
	 */
	private void setItemHeight(View view){
		
		// listview
	    int convertViewHeight = mImageHeightUserPhoto + this.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)*2;
	    ViewGroup.LayoutParams params = view.getLayoutParams();
	    params.height = convertViewHeight;
	    view.setLayoutParams(params);
		
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.v(TAG, "onLowMemory");
		// Drops AQuery's in-memory bitmap cache when the system reports low memory.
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
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "status : onDestroy");
		// Trims AQuery's file cache in the background. On KitKat only, it also asks the system to
		// kill this package's background processes.
		AQUtility.cleanCacheAsync(this);
		
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
			ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
			am.killBackgroundProcesses(this.getPackageName());
		}
		this.finish();
	}
    
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
    	
    	Log.i(TAG,"onActivityResult - request:" + request + " result:" + result );
    	
    	if (request == PHOTOID_REQUEST) {        		
    	     
    		if (result == RESULT_OK) {
    			
    			// The returned position is clamped to at least 1, because position 0 is the
    			// header. A position past the loaded rows selects the last one and sets
    			// mIsGotoPosition. Example: 15 with 10 rows selects 10; after a load brings the
    			// count to 16, startHttpClient's callback selects 15 and clears the flag.
    			mPhotoPosition = data.getIntExtra("position", 0);
    			
    			int position = mPhotoPosition;
    			int maxCount = mListview.getCount();
    	        
    			if (mPhotoPosition < 1) {
    				position = 1;
    			} 
    			
    			if (mPhotoPosition > maxCount) {
    				mIsGotoPosition = true;
    				position = maxCount;
    			} 

    			mPhotoID = data.getIntExtra("photoID", 0);
    			mListview.setSelection(position); 
    		}    		    		
    	}
    }
    
    // Actionbar
	private void findTitleView(String name) {
		
		// Title text comes from the "name" extra. The app icon returns to MainActivity, clearing
		// activities above an existing instance.
		mTxtViewTitle = (TextView)findViewById(R.id.textTitle);
		mTxtViewTitle.setText(name);
		
		mAppIcon = (ImageButton)findViewById(R.id.appIcon);
		mAppIcon.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(getApplicationContext(),MainActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				UserMainActivity.this.startActivity(mainIntent);
			}});		
		
	}	

    // View Buttonlistener
	@Override
	public void onClick(View v) {
		
		// Heart and favorites mark their button selected and send a request; share only marks its
		// button selected.
		switch(v.getId()) {
			case R.id.imgbtnHeart:	
				mImgbtnHeart.setSelected(true);
				startHttpClient_like();
				break;
			case R.id.imgbtnFavorites:
				mImgbtnFavorites.setSelected(true);
				startHttpClient_favorites();
				break;
			case R.id.imgbtnComment:
				mImgbtnComment.setSelected(true);
				break;
			case R.id.imgbtnShare:
				mImgbtnShare.setSelected(true);
				break;
			default:
				break;
		}
	}
	
	// username JSON
	public void startHttpClient_userInfo(){
		
		Log.v(TAG, "startHttpClient_userInfo");
		String url = GlobalAppConstant.SERVER_USERINFO;
		// Reads "username" from the intent again and sends it as a form-encoded POST body.
		mUsername = this.getIntent().getExtras().getString("username");
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("username", mUsername));
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		new AQuery(this).progress(R.id.progress).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			String longitude="";
			String latitude="";
			
			@Override
			public void callback(String url, JSONObject json,
					AjaxStatus status) {
				Log.v(TAG, "json" + json);
				if (json != null) {
					Log.d(TAG, "getJson :" + json);
					//Header
					mPhotoCount = Integer.parseInt(json.optString("photo_number"));
					longitude = json.optString("longitude");
					latitude = json.optString("latitude");
					
					// add Header listview				
					View headerView;
					headerView = getLayoutInflater().inflate(R.layout.user_list_item_header, null);
					setItemHeightHeader(headerView);
					AQuery aqHeader =  new AQuery(headerView);
					
					// set text
					mUsername = json.optString("username");
					mNickname = json.optString("nickname");
					
					// Display name order: the nickname if it is non-empty, else the username text
					// before the first '@' when it contains one, else the whole username.
					if (!mNickname.equals("")) {
						aqHeader.id(R.id.txtviewNickName).text(mNickname);
					} else if (mUsername.contains("@")) {
						aqHeader.id(R.id.txtviewNickName).text(mUsername.substring(0,mUsername.indexOf('@')));
					} else {
						aqHeader.id(R.id.txtviewNickName).text(mUsername);
					}

					aqHeader.id(R.id.txtviewSignature).text(json.optString("signature"));
					txtviewLikeCount.setText(json.optString("like"));
					txtviewFavoriteCount.setText(json.optString("favorites"));

					// icon url
					aqHeader.id(R.id.imgviewAttraction).progress(R.id.progress).image(json.optString("img_main"),true,true,0,0, new BitmapAjaxCallback(){
						@Override
						public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
							if (bm != null) {
								Bitmap bmpImage = Bitmap.createScaledBitmap(bm, (int)mRectFUser.right, (int)mRectFUser.bottom, true);
								
								if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN){
									iv.setImageDrawable(new ImageHelper(bmpImage,GlobalAppConstant.PHOTO_ROUND_PIXEL));    						    				
								} else {
									setBackground(iv, new ImageHelper(bmpImage, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUser));    						    				
								}
							}
						}
						
					});
					
					// The header is added before the adapter is set; older Android versions accept
					// addHeaderView only before setAdapter. startHttpClient then begins the first
					// batch while mIsFirstDownload is still true.
					mListview.addHeaderView(headerView); 
					mAQuery.id(R.id.list_view).adapter(mArrayAdapter);					
					startHttpClient();
					
				} else {
					Log.e(TAG, "Ajax callback error : json null");
				}	
			}
			
			// Shows the longitude and latitude captured from this response in a toast.
			public void clickLocation(){
	            Toast.makeText(UserMainActivity.this.getApplicationContext(), "longitude: "+longitude + " latitude: "+ latitude, Toast.LENGTH_LONG).show();
			}
		});
	}

	private TextView txtviewLikeCount;
	private TextView txtviewFavoriteCount;
	//favorites
	public void startHttpClient_favorites(){
		
				
		// Both names go into the URL query string unencoded, and the POST body is an empty form. A
		// response "id" of 1 updates the favorites counter from "favorites_num"; any other id
		// shows "errormsg".
		String url = GlobalAppConstant.SERVER_HOST2 + "/RunAway_PHP/favorites_user.php"+"?"+"myname="+mMyname 
				+"&"+"username="+mUsername;
		
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();

		Map<String, Object> params = new HashMap<String, Object>();
		
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		mAQuery.progress(R.id.progress).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json == null) {
					return;
				}
				if (json.optInt("id") == 1) {
					
					txtviewFavoriteCount.setText(json.optString("favorites_num",""));
					
				} else {
					Toast.makeText(UserMainActivity.this.getApplicationContext(), json.optString("errormsg"), Toast.LENGTH_SHORT).show();
				}		
			}
		});		
	}
	
	//like
	public void startHttpClient_like(){
		
				
		// Same request shape as favorites. An "id" of 1 sets the like counter from "like_num";
		// otherwise the server's "msg" is shown.
		String url = GlobalAppConstant.SERVER_HOST2 + "/RunAway_PHP/like_user.php"+"?"+"myname="+mMyname 
				+"&"+"username="+mUsername;
		
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		mAQuery.progress(R.id.progress).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json == null) {
					return;
				}
				if (json.optInt("id") == 1) {
					
					txtviewLikeCount.setText(json.optString("like_num",""));
					
				} else {
					Toast.makeText(UserMainActivity.this.getApplicationContext(), json.optString("msg"), Toast.LENGTH_SHORT).show();
				}		
			}
		});		
	}
	
	// get photo data
    public void startHttpClient(){
    	
		String url = GlobalAppConstant.SERVER_USERPHOTO;	
		
		// Permanently lowers the first-batch threshold to the photo count. With 0 photos the first
		// response already meets the threshold, so no request is chained.
		mPhotoNo_1stPage = mPhotoCount < mPhotoNo_1stPage ? mPhotoCount : mPhotoNo_1stPage;
		
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("username", mUsername));
		nvps.add(new BasicNameValuePair("currentPage", "" + mCurrentLine));
		nvps.add(new BasicNameValuePair("requestSize", "" + mRequestSize));	
		nvps.add(new BasicNameValuePair("network_type", "" + mNetworkType));	

		Map<String, Object> params = new HashMap<String, Object>();
		
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    	
	    	mAQuery.progress(R.id.progress).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					
					try	{			
						// An "eol" response refreshes the list and returns without adding an item.
						// Any exception while reading "eol", such as a missing key, is only
						// printed, and the response is then handled as data.
						if ((Boolean)json.get("eol")) {
							mEOL = true;
							mErrorMsg = (String) json.get("errormsg");
							mArrayAdapter.notifyDataSetChanged();	
							return;
						}
						else {
							mEOL = false;
							mErrorMsg = "";
						}
			        } catch ( Exception e) {
		            	e.printStackTrace();
		            } 
					
					// Each response becomes one list item. The batch chains another request until
					// mDisplay_no reaches its threshold. Example with threshold 6 from page 0:
					// responses for pages 0 to 6 are added, 7 in all, and mDisplay_no is then
					// reset to 0.
					if (json != null) {
						UserMainActivity.this.addListItem(url, json, status);
						
						if(mIsFirstDownload == true) {
							if(mDisplay_no >= mPhotoNo_1stPage) {
								mIsFirstDownload = false;
								mDisplay_no = 0;
								mArrayAdapter.notifyDataSetChanged();
							} else {
								mCurrentLine++;
								mDisplay_no++;
								UserMainActivity.this.startHttpClient();
							}
						} else {
							if (mDisplay_no >= mPhotoNo_1Page) {
								mArrayAdapter.notifyDataSetChanged();
								mDisplay_no = 0;
							} else	{
								mCurrentLine++;
								mDisplay_no++;					
								UserMainActivity.this.startHttpClient();
							}
						}
						
						// The pending return position is tried again after each load, because the
						// list grows only as responses arrive.
						final int maxCount = mListview.getCount();
						
						if (mIsGotoPosition) {
							if (mPhotoPosition > maxCount) {
				    			mListview.setSelection(maxCount); 
				    		} else {
				    			mListview.setSelection(mPhotoPosition); 
				    			mIsGotoPosition = false;
				    		}
						}
						
					} else {
						// The next scroll asks for this line again.
						mIsFirstDownload = false;
						mCurrentLine--;
						Log.e(TAG, "Ajax callback error : json null");
					}	
				}
			});	
    	    
    }
	
	
	private OnItemClickListener mItemOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			// Position 0 is the header and opens nothing. The parent's adapter includes the
			// header, so getItem(position) matches the tapped row.
			if (position !=0) {
			
				Adapter adapter = parent.getAdapter();
				JSONObject jobject = (JSONObject) adapter.getItem(position);
				
				Intent intent= new Intent(UserMainActivity.this, PhotoDetailActivity.class);
				
				intent.putExtra("mode", "user");
				intent.putExtra("mode_id", jobject.optString("username"));
				// Sent so PhotoDetailActivity can return a position, which onActivityResult uses
				// to restore the selection.
				intent.putExtra("position", position);
				
				// A missing "id" sends 1.
				intent.putExtra("id", jobject.optInt("id", 1));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
				
				startActivityForResult(intent,PHOTOID_REQUEST);  
			}
		}
	};

	/**
	 * A null object is only logged. Otherwise it is appended and the list refreshed, so each call
	 * adds exactly one row.
	 */
	public void addListItem(String url, JSONObject jo, AjaxStatus status) {
    	if ( jo  == null) {
    		Log.e( TAG, "addListItem : Null");
    	} else {
    		Log.d( TAG, "addListItem :" + jo);
    		mListItems.add(jo);
    		mArrayAdapter.notifyDataSetChanged();
    	}
    }

	/**
	 * Sets the photo width to two thirds of the screen width in portrait, or height in landscape,
	 * and the height from the bitmap's aspect ratio. Example: portrait width 1080 with an 800x600
	 * bitmap gives ratio 1.333, width 720 and height 540.
	 */
	void targetRect(int orgWidth, int orgHeight){
		
		//目标尺寸
		Double newWidth = 0d;
		
		//原始图片尺寸与比例
		Double orgRatio =  Double.valueOf(orgWidth)/Double.valueOf(orgHeight);
		
		Log.d(TAG, "original width----------?" + orgWidth);
		Log.d(TAG, "original height----------?" + orgHeight);
		if (UserMainActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){	       
			newWidth = Double.valueOf(mDeviceWidth)*2/3;
		} else {
			newWidth = Double.valueOf(mDeviceHeight)*2/3;
		}
		
		double newHeight = newWidth/orgRatio;
		
		Log.d(TAG, "newWidth:" + newWidth + "  newHeight:" + newHeight);
		
		mImageWidthUserPhoto = newWidth.intValue();
		mImageHeightUserPhoto = (int) newHeight;
	}
	
	/**
	 * Used on the pre-Jelly Bean path, where the rounded image is applied through the older
	 * setBackgroundDrawable call.
	 */
	private void setBackground(ImageView iv, ImageHelper imh) {
        Log.d(TAG, "setBackgroundDrawable");
        iv.setBackgroundDrawable(imh);  
	}
    
}
