package com.elvirix.travel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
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

public class PhotoDisplayActivity extends Activity {


	TextView mTxtViewTitle ;
	ImageButton mAppIcon , mImgbtnHotplace , mImgbtnLatest ;

	/**
	 * The list's header row, if added by findTopMenu, takes adapter position 0, so list positions
	 * run one ahead of mListItems indices.
	 */
	private ListView mListView;
	private AQuery mAQuery;

	private ArrayAdapter<JSONObject> mArrayAdapter;
	
	private static final String TAG = "RunawayPhotoDisplay";
	private View mView ;
	private ImageView mImgviewUserPhoto , mImgviewUser;
	private ImageView mThumbnail ;
	/**
	 * Photo size in pixels shared by every row; onCreate gives it a first value and targetRect
	 * overwrites it for each loaded bitmap.
	 */
	private int mImageWidthUserPhoto = 0 ;
	private int mImageHeightUserPhoto = 0 ;
	/**
	 * Both rectangles start at the origin; onCreate only sets right and bottom, so they hold a
	 * width and a height for ImageHelper on pre-Jelly Bean devices.
	 */
	private RectF mRectFUserPhoto = new RectF(0,0,0,0);
	private RectF mRectFUser = new RectF(0,0,0,0);
	
	private List<JSONObject> mListItems;
	// the latest list request: a reply to an older one (a chain still running when the tab changed)
	// is dropped, and its chain ends there
	private AjaxCallback<JSONObject> mAjaxCallback;
	private long mClickTime;
	private static final int TOAST_DELAY_TIME = 2000;

    private long mToastStartTime;
    
	String mNickname;	
	String mMyname;
	String mType ;
	Integer mPhotoID = 0 ;

	private Integer mDeviceWidth = 0 , mDeviceHeight = 0 ;

	/**
	 * Defaults to 0, which equals mPhotoDisplayHotplace, matching the header button that starts
	 * selected.
	 */
	private int mPhotoDisplayMode;
	
	private int mLineSize = 1 ;
	private int mRequestSize = 1 ;
	/**
	 * Sent as "currentLine"; it is raised once per chained request and lowered again when a
	 * request fails.
	 */
	private int mCurrentLine = 0 ; //this show current line position
	/**
	 * True while the first page is being chained; onScroll also reads it as a busy flag.
	 */
	private boolean mIsFirstDownload = true ;
	/**
	 * A chain stops once mDisplay_no reaches this value, so counting from 0 it makes seven
	 * requests per page (lines n to n+6), each adding at most one row.
	 */
	private final int mPhotoNo_1stPage = 6 ;
    private final int mPhotoNo_1Page = 6 ;
	/**
	 * Scroll-triggered loading starts when the last visible position comes within this many items
	 * of the total count.
	 */
	private final int mInadvanceDownload = 4 ;
	/**
	 * Counts the requests made in the running chain; reset to 0 when a page is complete.
	 */
	private int mDisplay_no = 0 ;
	/**
	 * Set by a reply that carries "eol"; while true, scrolling starts no more requests and the
	 * idle scroll state may show mErrorMsg.
	 */
	private boolean mEOL = false ;
	private String mErrorMsg = "";
	private boolean mIsLastRow = false;
	private int mDownloadCount = 0 ;
	private int mPhotoPosition = 0 ;
	private boolean mIsGotoPosition = false;
	
	final int mPhotoDisplayHotplace = 0 ;
	final int mPhotoDisplayLatest = 1 ;
	
	static final int PHOTOID_REQUEST = 1;
	
	String mMypage = "";
	/**
	 * Stays 0 unless the active network is mobile; then Utils.getNetworkClass supplies it, and it
	 * is sent with every request.
	 */
	private int mNetworkType = 0 ;
	
	/**
	 * The AQuery limits are static and set before super.onCreate, so they hold for all AQuery use
	 * in the process. Without an active network the activity shows a toast and finishes; the list,
	 * adapter and first request are built only in the else branch.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG , "PhotoDisplay starts");		
			
		// Global setting
		AjaxCallback.setNetworkLimit(8);
		BitmapAjaxCallback.setIconCacheLimit(20);
		BitmapAjaxCallback.setCacheLimit(40);
		BitmapAjaxCallback.setPixelLimit(691200);
		BitmapAjaxCallback.setMaxPixelLimit(2000000);		
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.photo_display);

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);

		mDeviceWidth = metrics.widthPixels;
		mDeviceHeight = metrics.heightPixels;
		float density = metrics.density;
		int densityDPI = metrics.densityDpi;
		Log.d(TAG , "density ; " + density + "  densityDPI : " + densityDPI);
		mMyname = AppSharedPreferences.getStringSharedPreferences(PhotoDisplayActivity.this , "myname");
		mType  = AppSharedPreferences.getStringSharedPreferences(PhotoDisplayActivity.this , "logintype");
		mNickname = AppSharedPreferences.getStringSharedPreferences(PhotoDisplayActivity.this , "nickname");
		Log.d(TAG , "Myname : " + mMyname);
		Log.d(TAG , "Type : " + mType);
		Log.d(TAG , "Nickname : " + mNickname);
		
		final Intent intent = getIntent();  
		
		mMypage = intent.getStringExtra("mode");
		
		Log.d(TAG , "mMypage : " + mMypage);
		
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();		
		
		if(networkInfo == null){
			Log.e(TAG, "should open network on the device");  
            Toast.makeText(getApplicationContext(), getString(R.string.network_connect_request), Toast.LENGTH_LONG).show();
			finish();
		}
		else{			
			if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{				
				Utils utils = new Utils() ;
				mNetworkType = utils.getNetworkClass(this) ;
			}			
			
			findTitleView();
			
			mListView = (ListView) findViewById(R.id.listview);		
			
			// init list layout
			mView = getLayoutInflater().inflate(R.layout.photo_list_item, null, false);
			mImgviewUserPhoto = (ImageView) mView.findViewById(R.id.imgviewUserPhoto) ;
			mImgviewUser = (ImageView) mView.findViewById(R.id.imgviewUser) ;
			
			mThumbnail = (ImageView) mView.findViewById(R.id.thumbnail) ;
			// A header-item thumbnail is offset once here. This view is not shown.
			mThumbnail.setLeft(getResources().getDimensionPixelSize(R.dimen.horizontal_margin));
			
			// Example with a 720x1280 screen and a 16-pixel horizontal_margin: width = 480 - 16 =
			// 464, height = min(348, (1280 - vertical_margin) / 2), which is 348 for any small
			// margin.
			mImageWidthUserPhoto = mDeviceWidth*2/3 - getResources().getDimensionPixelSize(R.dimen.horizontal_margin) ;

			mImageHeightUserPhoto = Math.min(mImageWidthUserPhoto*3/4, (mDeviceHeight-getResources().getDimensionPixelSize(R.dimen.vertical_margin))/2) ;

			mRectFUserPhoto.right = mImageWidthUserPhoto ;
			mRectFUserPhoto.bottom = mImageHeightUserPhoto ;

			// The user icon gets the width left beside the photo after all margins and padding;
			// its height keeps the photo's aspect ratio.
			mRectFUser.right = mDeviceWidth - mImageWidthUserPhoto - getResources().getDimensionPixelSize(R.dimen.horizontal_margin)
					- getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)*2 - getResources().getDimensionPixelSize(R.dimen.edittext_padding);

			mRectFUser.bottom = mRectFUser.right*mImageHeightUserPhoto / mImageWidthUserPhoto ;

			mAQuery = new AQuery(this);
			mListItems = new ArrayList<JSONObject>();		
			mToastStartTime = System.currentTimeMillis();
			mClickTime =  System.currentTimeMillis();
				
			// The adapter is backed directly by mListItems, so adding or removing there and then
			// calling notifyDataSetChanged changes the list.
			mArrayAdapter = new ArrayAdapter<JSONObject>(this, R.layout.photo_list_item, mListItems) {	
				JSONObject jsonObject;

				// Fills a recycled or new row from the JSON item at this position. Text fields are
				// set at once; the photo and the user icon load asynchronously and their callbacks
				// rescale the bitmaps and resize the row later.
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					Log.v(TAG , "getView position: " + position);

					// Only a newly inflated row gets its height here; a recycled row keeps the
					// height its last image callback gave it.
					if (convertView == null) {
						Log.d(TAG , "convertView null ");	
	
						convertView = getLayoutInflater().inflate(R.layout.photo_list_item, parent, false);
						setItemHeight(convertView);
					}
					
					Log.d(TAG , "convertView : "+convertView.toString());					

					// The left padding equals half the current photo width less the thumbnail
					// padding, which puts the spinner near the middle of the photo area.
					ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress) ;
					progressBar.setPadding(mImageWidthUserPhoto/2 - getResources().getDimensionPixelSize(R.dimen.thumbnail_paddingleft),
							0, 0, 0);
					
					final View view = convertView;
					convertView.setBackgroundResource(R.drawable.list_item_bg);	
					
					// jsonObject is one field shared by all getView calls; rowItem holds this
					// row's own item for the download callback, which may run after other rows
					// reuse the field.
					jsonObject = getItem(position);
					final JSONObject rowItem = jsonObject;
					
						try {
							if((Boolean) jsonObject.get("eol"))
								return null;						
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							
				        // recycle points the shared AQuery at this row, so every id() call below
				        // finds views inside convertView.
				        AQuery aq = mAQuery.recycle(convertView);
						
						// Keeps at most the first 10 characters; a 19-character timestamp shows
						// only its first 10, and a shorter value shows whole.
						String takenTime = jsonObject.optString("taken_time", "");
						aq.id(R.id.takenDate).text(takenTime.substring(0, Math.min(10, takenTime.length())));														
						
						// Without comments the text view is centered and shows a fixed
						// one-character text; otherwise it is left-aligned with the comment text.
						if (jsonObject.optString("comments").equals("")) {
							TextView txtviewComments = (TextView) convertView.findViewById(R.id.txtviewComments);
		            		txtviewComments.setGravity(Gravity.CENTER);
		            		
		                	aq.id(R.id.txtviewComments).text("\u65e0");
		                }
		                else {
		                	TextView txtviewComments = (TextView) convertView.findViewById(R.id.txtviewComments);
		            		txtviewComments.setGravity(Gravity.LEFT);
		            		
		                	aq.id(R.id.txtviewComments).text(jsonObject.optString("comments", ""));
		                }
		            	
		            	
		            	Log.d(TAG , "comments : " + jsonObject.optString("comments",""));
		            	
		            	// A nickname longer than 5 characters is cut to 5.
		            	String nickName = jsonObject.optString("nickname","");
		            	if(!nickName.equals(""))
		            	{
		            		if(jsonObject.optString("nickname").length() > 5)
		            		{
		            			aq.id(R.id.txtviewNickName).text(nickName.substring(0,5)).clicked(this, "clickAttraction");
		            		}
		            		else{
		            			aq.id(R.id.txtviewNickName).text(nickName).clicked(this, "clickAttraction");
		            		}    				
		            	} 
		            	else {											    		
		    			    // Without a nickname the username is shown: with no '@' its first 10
		    			    // characters; with '@' at index 10 or less the part before '@', so
		    			    // "traveler@x" shows "traveler"; otherwise the first 10 characters.
		    			    String strName = jsonObject.optString("username") ; 
		    			    if(strName.indexOf('@')<0)
		    			    {
		    			    	aq.id(R.id.txtviewNickName).text(strName.substring(0, Math.min(10, strName.length()))).clicked(this, "clickUser");
		    			    }
		    				else if(strName.indexOf('@')<=10) {
		    					aq.id(R.id.txtviewNickName).text(strName.substring(0, strName.indexOf('@'))).clicked(this, "clickUser");
		    				}
		    				else if(strName.indexOf('@')> 10){
		    					aq.id(R.id.txtviewNickName).text(strName.substring(0, 10)).clicked(this, "clickUser");
		    				}
		    		    }					
					
						File file = null ;																		
						String userIconPath ;
						String path = null ;	
						try {
							
							// check orientation
							if (getBaseContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
								
								if( (double)(mDeviceWidth*2)/3.0 > GlobalAppConstant.RESOLUTION_MIDDLE) {
									path = jsonObject.get("photo_path").toString(); 
								}
								else if( (double)(mDeviceWidth*2)/3.0 > GlobalAppConstant.RESOLUTION_LOW) {
									path = jsonObject.get("photo_path").toString()+ "!w" + GlobalAppConstant.RESOLUTION_MIDDLE; 
								}
								else {
									path = jsonObject.get("photo_path").toString()+"!w" + GlobalAppConstant.RESOLUTION_LOW; 
								}																			
							}
							else {
								
								if( (double)(mDeviceHeight*2)/3.0 > GlobalAppConstant.RESOLUTION_MIDDLE) {
									path = jsonObject.get("photo_path").toString(); 
								}
								else if( (double)(mDeviceHeight*2)/3.0 > GlobalAppConstant.RESOLUTION_LOW) {
									path = jsonObject.get("photo_path").toString()+ "!w" + GlobalAppConstant.RESOLUTION_MIDDLE; 
								}
								else {
									path = jsonObject.get("photo_path").toString()+"!w" + GlobalAppConstant.RESOLUTION_LOW; 
								}								
							}
							
							userIconPath = jsonObject.get("user_img").toString();								
							Log.d(TAG , "userIconPath : " + userIconPath);
						} catch (Exception e) {
							e.printStackTrace();
							// If photo_path or user_img is missing, the row is shown without its
							// images.
							return convertView;
						}
							
						
						// A photo already in AQuery's file cache loads from that file with no
						// progress bar; otherwise it is downloaded with the row's progress bar
						// shown.
						file = aq.getCachedFile(path);										
						
						if (file == null) {

							aq.id(R.id.thumbnail).progress(R.id.progress).image(path , true , true , 0 ,0 , new BitmapAjaxCallback(){

								@Override
								public void callback(String url, ImageView iv,
										Bitmap bm, AjaxStatus status) {
									if(bm != null)
									{ // download success
										// targetRect changes the shared photo size from this
										// bitmap's aspect ratio before the row height and the
										// scaled bitmap use it, so each row takes the size of the
										// bitmap loaded most recently.
										targetRect(bm.getWidth() , bm.getHeight());

								    	setItemHeight(view);
								    	Log.d(TAG , "Download mImageWidthUserPhoto : " + mImageWidthUserPhoto  + "  mImageHeightUserPhoto + " + mImageHeightUserPhoto);

								    	Bitmap bitmap = Bitmap.createScaledBitmap(bm, mImageWidthUserPhoto, mImageHeightUserPhoto, true);
								        // From Jelly Bean on, the rounded drawable replaces the
								        // image content. Older versions set it as the row
								        // ImageView's background instead.
								        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									    	ImageHelper imageHelper = new ImageHelper(bitmap, GlobalAppConstant.PHOTO_ROUND_PIXEL);
											iv.setImageDrawable(imageHelper);
								        } 
								        else {
								        	setBackground(iv , new ImageHelper(bitmap, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUserPhoto));
								        }						
									}
									else {
										Log.v(TAG , "delete item : " + position + "   url : " + url);
										// If a download fails, the row's item is removed from the
										// backing list, unless a tab switch has cleared it
										// already. The positions of all later items shift
										// down by one.
										mListItems.remove(rowItem);
										mArrayAdapter.notifyDataSetChanged();
										
									}
								}							
							});
						} 
						else {
								// The cache callback does nothing when decoding gives no bitmap,
								// so the row stays but without a photo.
								aq.id(R.id.thumbnail).image(file , true , 0 ,new BitmapAjaxCallback(){

									@Override
									public void callback(String url, ImageView iv,
											Bitmap bm, AjaxStatus status) {
										
										if(bm != null)
										{  // cache exist										
											
											Log.d(TAG , "Cache image :" + url);
											Log.v(TAG , "bmWidth : " + bm.getWidth() + " bmHeight: " + bm.getHeight());
									    	
									    	targetRect(bm.getWidth() , bm.getHeight());

									    	setItemHeight(view);
									    	Log.d(TAG , "Cache mImageWidthUserPhoto : " + mImageWidthUserPhoto  + "  mImageHeightUserPhoto + " + mImageHeightUserPhoto);
									    	
									    	Bitmap bitmap = Bitmap.createScaledBitmap(bm, mImageWidthUserPhoto, mImageHeightUserPhoto, true);
									    	
									        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									        	ImageHelper imageHelper = new ImageHelper(bitmap, GlobalAppConstant.PHOTO_ROUND_PIXEL);
												iv.setImageDrawable(imageHelper);	
									        } 
									        else {
									        	setBackground(iv , new ImageHelper(bitmap, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUserPhoto));
									        }								
									    }
									}							
								});
							}

						// The user icon is scaled to mRectFUser's size, which does not change
						// after onCreate.
						aq.id(R.id.imgviewUser).image(userIconPath , true , true , 0 ,0 , new BitmapAjaxCallback(){
		
							@Override
							public void callback(String url, ImageView iv,
									Bitmap bm, AjaxStatus status) {
								if(bm != null) {
									
									Bitmap bitmap = Bitmap.createScaledBitmap(bm, (int)mRectFUser.right, (int)mRectFUser.bottom, true);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										ImageHelper imageHelper = new ImageHelper(bitmap, GlobalAppConstant.USER_ROUND_PIXEL);
										iv.setImageDrawable(imageHelper);
									}
									else {									
										setBackground(iv , new ImageHelper(bitmap, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUser));
									}
								}
							}						
						}).visible().clicked(new View.OnClickListener() {
							
							// Reads the item again at click time, so after a removal has shifted
							// positions it opens the item now at this position.
							@Override
							public void onClick(View v) {
								// open the user's page
								jsonObject = getItem(position);								
																
								Intent intent = new Intent(PhotoDisplayActivity.this, UserMainActivity.class);
								
								intent.putExtra("username", jsonObject.optString("username"));
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);	
													
							}
						});					
					
					return convertView;
				}
			} ;
								
			// The scroll listener starts loading near the end and tracks whether the last row is
			// fully visible for the end message.
			mAQuery.id(R.id.listview).scrolled(new AbsListView.OnScrollListener() {				
				
					boolean isStartHttpClient = false ;
				
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
	
						// The end message shows only when the list comes to rest with the last row
						// fully visible, and at most once every TOAST_DELAY_TIME ms.
						if (scrollState ==  SCROLL_STATE_IDLE) {
							if (mEOL == true && mIsLastRow == true
									&& System.currentTimeMillis() - mToastStartTime > TOAST_DELAY_TIME) {
								
	                            Toast.makeText(PhotoDisplayActivity.this, mErrorMsg, Toast.LENGTH_SHORT).show();
	                            mToastStartTime = System.currentTimeMillis();
	                        }					
						}
					}
	
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						
						// mIsFirstDownload is reused as a busy flag. Setting it to true below
						// blocks further scroll-triggered loads until the running chain completes
						// or fails in the callback.
						if(mEOL != true && mIsFirstDownload != true){
		                    // Example: 20 items with positions 10 to 15 visible gives 16 >= 16, so
		                    // the next line is requested.
		                    if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - mInadvanceDownload) {
		                  	
		                    	Log.d(TAG , "startHttpClient() mDisplay_no:" + mDisplay_no);
								mCurrentLine++;
								startHttpClient();
								isStartHttpClient = false ;							
								// Set after startHttpClient returns; the reply comes later, so it
								// always finds the flag set and chains a full page.
								mIsFirstDownload = true ;
		                    }	
		                }
						
						// The last row counts as shown only when the last adapter position is
						// visible and its bottom lies within the list's height.
						if(firstVisibleItem+visibleItemCount == totalItemCount && totalItemCount!=0)										
						{	
								int lastItemVisibleHeight = view.getChildAt(view.getChildCount()-1).getBottom();
								int listviewVisibleHeight = view.getHeight();
								
								if(lastItemVisibleHeight <= listviewVisibleHeight)
								{									
									mIsLastRow = true ;									
								}
								else {
									mIsLastRow = false ;
								}
							}									
						else{
							mIsLastRow = false ;							
							
						}						
						 
						
					}
					
				});
			
			// Must run after mListView is found and before the adapter is set, so the header is
			// added first.
			findTopMenu();
			
			mAQuery.id(R.id.listview).adapter(mArrayAdapter);		
			mAQuery.id(R.id.listview).itemClicked(mItemOnClickListener);			
			
			startHttpClient();
		}		
		
	}
	
	/**
	 * Opens the detail screen for the clicked photo with the current tab's mode, the item's "id"
	 * (1 if absent) and the list position, and waits for a result.
	 */
	private AdapterView.OnItemClickListener mItemOnClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            
            if (position < mListView.getHeaderViewsCount()) return; // the header menu row
            // Get data of current item
            Adapter adapter = adapterView.getAdapter();
            JSONObject json = (JSONObject) adapter.getItem(position);
            
            Intent intent = new Intent(PhotoDisplayActivity.this, PhotoDetailActivity.class);
            
            if(mPhotoDisplayMode == mPhotoDisplayHotplace) {
				intent.putExtra("mode", "hotplace");
			}
			else if(mPhotoDisplayMode == mPhotoDisplayLatest) {
				intent.putExtra("mode", "latest");
			}
            
            intent.putExtra("id", json.optInt("id", 1));
            intent.putExtra("position", position);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);             
			startActivityForResult(intent , PHOTOID_REQUEST);    			           
        
		}
	};	
	
	/**
	 * The detail screen may return a list position to scroll back to. A position below 1 becomes
	 * 1; one past the current count scrolls to the end and sets mIsGotoPosition, so each later
	 * reply retries. Example: position 20 with 15 rows scrolls to 15 until the list holds more
	 * than 20.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult - request:" + requestCode + " result:" + resultCode);
    	
		if (requestCode == PHOTOID_REQUEST && resultCode == RESULT_OK) {
    		
			mPhotoPosition = data.getIntExtra("position", 0);    		
    		
			int selectPosition = mPhotoPosition;
			int maxCount = mListView.getCount();
			
    		if(mPhotoPosition < 1) {
    			selectPosition = 1;    			
    		}     		
    		
    		if(mPhotoPosition > maxCount)   		
    		{
    			mIsGotoPosition = true;
    			selectPosition = maxCount;
    		}
    		
    		mPhotoID = data.getIntExtra("photoID", 0); 	    		    		
    		mListView.setSelection(selectPosition);
    	}
		
	}
	
	/**
	 * Sets the title from the "mode" extra and makes the app icon close the activity.
	 */
	private void findTitleView()
	{		
		mTxtViewTitle = (TextView) findViewById(R.id.textTitle) ;
		if(!TextUtils.isEmpty(mMypage) && mMypage.equals("mypage"))
		{
			mTxtViewTitle.setText(getString(R.string.favorites_photo));
		}
		else mTxtViewTitle.setText(getString(R.string.hotplace));
		
		
		mAppIcon = (ImageButton) findViewById(R.id.appIcon) ;				
		mAppIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				PhotoDisplayActivity.this.finish();
			}
		});
	}
	
	/**
	 * Builds the header row with the two tab buttons. Each click is ignored within 2000 ms of the
	 * last accepted one; otherwise it empties the list, marks its tab selected, resets the line
	 * and request size and starts a new chain.
	 */
	private void findTopMenu()
	{
		View topMenu = getLayoutInflater().inflate(R.layout.photo_list_item_header , null, false);
		   
		mImgbtnHotplace = (ImageButton) topMenu.findViewById(R.id.imgbtnHotPlace); // default 
        mImgbtnHotplace.setSelected(true);		  
        mImgbtnHotplace.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View arg0)
			{
            	Log.i(TAG, "HotPlace Button is clicked");
            	
            	if(System.currentTimeMillis() - mClickTime < 2000) {
            		return;
            	}
            	
            	mClickTime =  System.currentTimeMillis();   	
            	    			
    			// Clearing before the new request means rows from the old tab are gone before new
    			// replies arrive; the new chain's callback replaces mAjaxCallback, so any old
    			// chain's reply is dropped.
    			mListItems.clear();
    			mArrayAdapter.notifyDataSetChanged();
    			mAQuery.clear();    			
    			mImgbtnHotplace.setSelected(true);
    	        mImgbtnLatest.setSelected(false);    			
    			mPhotoDisplayMode = mPhotoDisplayHotplace ;
    			
    			mCurrentLine = 0 ;
    			mRequestSize = 1 ;
    			
    			startHttpClient();				
				}
		});   
        
        mImgbtnLatest = (ImageButton) topMenu.findViewById(R.id.imgbtnLatest);         
        mImgbtnLatest.setSelected(false);
        mImgbtnLatest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0)
			{            	    	
				Log.i(TAG, "City Button is clicked");
				if(System.currentTimeMillis() - mClickTime < 2000) {
            		return;
            	}
            	
            	mClickTime =  System.currentTimeMillis();
    			mListItems.clear();
            	mArrayAdapter.notifyDataSetChanged();
    			mAQuery.clear();
    			mImgbtnHotplace.setSelected(false);
    			mImgbtnLatest.setSelected(true);    			
            	
    			mPhotoDisplayMode = mPhotoDisplayLatest ;
    			
                mCurrentLine = 0 ;
    			mRequestSize = 1 ;
                
        		startHttpClient();                                    	
            }			
		});
        
		// Without the header no tab can be chosen, so "mypage" mode always stays on the hot-place
		// mode.
		if(TextUtils.isEmpty(mMypage) || !mMypage.equals("mypage"))
			mListView.addHeaderView(topMenu) ;
	}
	
	/**
	 * Row height is the shared photo height plus twice activity_vertical_margin; it needs layout
	 * params, so it is called only on views inflated with their parent.
	 */
	private void setItemHeight(View view)
	{
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    	layoutParams.height = mImageHeightUserPhoto + getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)*2 ;
	    view.setLayoutParams(layoutParams);
	}
	
	/**
	 * Frees AQuery's in-memory bitmap cache when the system runs low on memory.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.v(TAG , "onLowMemory");		
		BitmapAjaxCallback.clearCache();	
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(TAG , "onPause");
		
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d(TAG , "onStop");
		
	}
	
	/**
	 * Starts AQuery's cache cleanup in the background; only on KitKat it also asks the system to
	 * kill this package's background processes.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG , "onDestroy");

		AQUtility.cleanCacheAsync(this);
		
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
	         ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	         am.killBackgroundProcesses(getPackageName());
	     }
		
		finish() ;		
	}	
	
	protected void onDestroyView()
	{
		Log.d(TAG , "onDestroyView");		
	}
	
	/**
	 * Deletes every file under dir, recursing into subdirectories, with the app cache directory
	 * used when dir is null. Session cookies are removed at each level, and any exception ends
	 * that level without a report.
	 */
	public void clearApplicationCache(java.io.File dir){
	    if(dir==null)
	        dir = getCacheDir();
	    if(dir==null)
	        return;
	    java.io.File[] children = dir.listFiles();
	    try{
	    	CookieManager.getInstance().removeSessionCookie(); //clear cookie
	        for(int i=0;i<children.length;i++)
	            if(children[i].isDirectory())
	                clearApplicationCache(children[i]);
	            else children[i].delete();
	    }
	    catch(Exception e){}
	}

	/**
	 * Posts one request for the current line of the current tab. The URL depends on the tab and on
	 * "mypage", where the stored name goes into the query string. The reply appends one row and,
	 * if the page is not yet full, advances the line and calls this method again.
	 */
	public void startHttpClient(){	
		Log.d(TAG , "startHttpClient -  mMypage : " + mMypage + "   mMyname : " + mMyname );
		
		String urlPath = "";
		
		if(!TextUtils.isEmpty(mMypage) && mMypage.equals("mypage"))
		{
			if(mPhotoDisplayMode == mPhotoDisplayHotplace) {
				urlPath = GlobalAppConstant.SERVER_MYPAGE_FAVORITES_PHOTO_HOTPLACE + "?" + "myname=" + mMyname;
			}
			else if(mPhotoDisplayMode == mPhotoDisplayLatest) {
				urlPath = GlobalAppConstant.SERVER_MYPAGE_FAVORITES_PHOTO_LATEST + "?" + "myname=" + mMyname;
			}
		}
    	else {
    		if(mPhotoDisplayMode == mPhotoDisplayHotplace) {
				urlPath = GlobalAppConstant.SERVER_HOTPLACE;
			}
			else if(mPhotoDisplayMode == mPhotoDisplayLatest) {
				urlPath = GlobalAppConstant.SERVER_LATEST;
			}
    	}		
		Log.d(TAG , "startHttpClient -  url : " + urlPath);

		Log.d(TAG , "startHttpClient -  currentLine : " + mCurrentLine + "  requestSize : " + mRequestSize  + "  network_type : " + mNetworkType);
		
		// The form body carries the line number, the request size (always 1 here) and the network
		// type.
		List<NameValuePair> para = new ArrayList<NameValuePair>();
	    para.add(new BasicNameValuePair("currentLine" ,""+mCurrentLine));
	    para.add(new BasicNameValuePair("requestSize"  ,""+mRequestSize)); 
	    para.add(new BasicNameValuePair("network_type"  ,""+mNetworkType)); 
		
	    Map<String,Object> params = new HashMap<String, Object>();
	 
	    try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(para));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The new callback becomes mAjaxCallback when the request starts, so only the reply to the
		// newest request passes the check below.
		mAQuery.progress(R.id.progress).ajax(urlPath, params,  JSONObject.class, mAjaxCallback = new AjaxCallback<JSONObject>() {	    	
    		
    		@Override
    		public void callback(String url, JSONObject json, AjaxStatus status) {
    			if (this != mAjaxCallback) {
    				return;
    			}
    			// A failed request ends the chain; the next scroll asks for this line again.
    			if (json == null) {
    				mIsFirstDownload = false;
    				mCurrentLine--;
    				return;
    			}
    			// An "eol" reply ends the chain without changing the busy flag; mEOL then blocks
    			// further scroll loads.
    			if (json.optBoolean("eol")) {
    				mEOL = true ;
    				mErrorMsg = json.optString("errormsg");
    				mArrayAdapter.notifyDataSetChanged();

	            } 
	            else {
	            	mEOL = false ;
	            	mErrorMsg = "" ;
	            	// A reply is added only when its "mode" matches the current tab, but the chain
	            	// goes on either way.
	            	if(mPhotoDisplayMode == mPhotoDisplayHotplace)
	            	{
	            		if(json.optString("mode").equals("hotplace")){
	            			addListItem(url, json, status);
	            		}        		
	            	} 
	            	else if(mPhotoDisplayMode == mPhotoDisplayLatest)
	            	{
	            		if(json.optString("mode").equals("latest")){
	            			addListItem(url, json, status);	        			
	            		}
	            	}	            	
	            	// keep requesting the next line until a page of items has been loaded
	            	
					   if(mIsFirstDownload)
						{
							// Counting from mDisplay_no 0, replies at counts 0 to 5 request the
							// next line and the reply at count 6 ends the chain and clears the
							// busy flag.
							if(mDisplay_no>=mPhotoNo_1stPage)
							{
								mIsFirstDownload = false ;
								mDisplay_no = 0 ;
								mArrayAdapter.notifyDataSetChanged();
							}							
							else {
								mCurrentLine++;
								mDisplay_no++;
								startHttpClient();
							}
						} 
					   else {
							   // Runs for a reply that arrives while the busy flag is clear, such
							   // as after a tab switch made once the first page had finished; it
							   // chains the same number of lines.
							   if(mDisplay_no>=mPhotoNo_1Page)
								{
									mArrayAdapter.notifyDataSetChanged();
									mDisplay_no = 0 ;
								}
								else {
									mCurrentLine++;
									mDisplay_no++;
									startHttpClient();
									
								}
						}
					   
					   // getCount includes the header row, matching the positions handed out by
					   // the item click listener.
					   int maxCount = mListView.getCount();
					   
					   if(mIsGotoPosition) {
						   if(mPhotoPosition > maxCount) {
							   mListView.setSelection(maxCount);						   
						   }
						   else {
							   mListView.setSelection(mPhotoPosition);
							   mIsGotoPosition = false;
						   }						   
					   }					   
	            } 
	        }
	    });    	
	}
	
	/**
	 * Appends the whole reply object as one row; a null reply is only logged.
	 */
	public void addListItem(String url, JSONObject jsonObject, AjaxStatus status){
		if (jsonObject == null) {
			Log.e(TAG , "addListItem : Null");
		}else {			
			Log.d(TAG , mCurrentLine + "+++++json :" + jsonObject);
			mListItems.add(jsonObject);			
			mArrayAdapter.notifyDataSetChanged();
		}		
	}
	
	/**
	 * Recomputes the shared photo size so the width is two thirds of the screen's portrait width
	 * or landscape height and the height keeps the bitmap's aspect ratio.
	 */
	void targetRect(int orgWidth , int orgHeight)
	{
		Double orgRatio = Double.valueOf(orgWidth)/Double.valueOf(orgHeight);

		Log.d(TAG , "original width----------?" + orgWidth );
		Log.d(TAG , "original height----------?" + orgHeight);
		Double newWidth  = 0.0 ;
		Double newHeight = 0.0 ;

		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			newWidth = (double)(mDeviceWidth*2)/3.0 ;
		}
		else
		{
			newWidth = Double.valueOf(mDeviceHeight)*2/3.0;	
		}
		
		// Example: width 480 and an 800x600 bitmap give ratio 1.333 and height 360; the int
		// conversion drops any fraction.
		newHeight = newWidth/orgRatio;						
		
		Log.d(TAG , "newWidth:" + newWidth + "  newHeight:" + newHeight);

		mImageWidthUserPhoto = newWidth.intValue() ;
		mImageHeightUserPhoto  = newHeight.intValue() ;
		
	}

	/**
	 * Used below Jelly Bean, where the rounded drawable becomes the view's background through the
	 * older call.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setBackground(ImageView iv , ImageHelper imageHelper )
	{
		Log.d(TAG , "setBackgroundDrawable");
		iv.setBackgroundDrawable(imageHelper);
	}

}
