/*
 * Shows one photo from a server-side photo sequence full width, with like, favorite, comment and
 * share actions, and lets the user step through neighbouring photos. Each detail request in
 * startHttpClient carries the current id, the mode and mode_id from the launching intent, and an
 * optional prev/next word. Its JSON reply fills the count and comment fields, and then the image
 * loads from the AQuery file cache or by download. Swipes, the autoplay Runnable, resume and
 * configuration changes all funnel into startHttpClient, so mPrevNext must be set just before each
 * call. After each request, the current id and list position are also placed in the activity
 * result for the caller.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.elvirix.travel.ui.CommentActivity;
import com.elvirix.travel.util.Log;
import com.elvirix.travel.util.Utils;
import com.elvirix.travel.weibo.WBShareActivity;
import com.elvirix.travel.wxapi.WXEntryActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Handles its own view clicks and gesture callbacks; the GestureDetector built in findTitleView
 * reports flings back to this same object.
 */
public class PhotoDetailActivity extends Activity  implements View.OnClickListener, GestureDetector.OnGestureListener{
	private static final String TAG = "RunawayPhotoDetail";
	
	private AQuery mAquery;
	/**
	 * Static, so the last loaded image path outlives a single instance of the activity; the share
	 * menu reads it and shares only when it is non-empty.
	 */
	private static String mImgUrl;
	/**
	 * Server path of the photo in the latest detail reply, also the key for the AQuery file-cache
	 * lookup.
	 */
	private static String mImagePath;
	/**
	 * Login name read from shared preferences; an empty value means not logged in, which routes
	 * like and favorite taps through LoginActivity first.
	 */
	String mMyname = "";
	String mType="";
	String mNickname = "";
	private String mComment;
	/**
	 * Holds "", "prev" or "next" and is appended verbatim as the last query item of the detail
	 * URL; "" asks for the current id itself.
	 */
	private String mPrevNext;
	
	/**
	 * Full-screen rectangle (0,0,width,height) handed to ImageHelper on the pre-Jelly Bean path.
	 */
	private RectF mRectFUserPhoto = new RectF(0, 0, 0, 0);
    /**
     * Width-to-height ratio of the area available for the photo; it decides whether a photo is
     * fitted by width or by height.
     */
    private double mDeviceRatio;
	private int mImageWidthUserPhoto = 0;
	private int mImageHeightUserPhoto = 0;
	private int mImageMaxHeight;
	private int mImageMaxWidth;
	
	Integer mDeviceWidth = 0;
	Integer mDeviceHeight = 0;
	Integer mPhotoID = 0;
	/**
	 * Id of the last photo whose bitmap actually displayed, used to roll mPhotoID back when the
	 * server reports end of list.
	 */
	private int mTempId = 0;
	
	/**
	 * Mode and mode id come from the launching intent and are passed unchanged in every detail
	 * URL.
	 */
	private String mMode = "";
	private String mModeId = "";

	ImageButton mImgbtnHeart = null;
	ImageButton mImgbtnNear = null;
	ImageButton mImgbtnFavorites = null;
	ImageButton mImgbtnComment = null;
	ImageButton mImgbtnShare = null;
	
	/**
	 * Counts kept as strings; startHttpClient stores "" instead of "0" so zero counts show as
	 * blank labels.
	 */
	public String mHeartCount;
	public String mFavouriteCount;
	public String mCommentCount;

	private TextView mTxtviewHeartCount;
	private TextView mTxtviewFavoritesCount;
	private TextView mTxtviewCommentCount;
	private TextView mTxtviewComment;
	private ImageView mImgviewAutoplay;
	private ImageView map;
	private ImageView mImageView;
	
	/**
	 * Position in the caller's list, moved by one per fling and returned through setResult.
	 */
	private int mListPosition = 0;
	/**
	 * X coordinates of the last touch down and up, used to tell a tap from a horizontal swipe.
	 */
	private float mGetDownX = 0.0f;
	private float mGetUpX = 0.0f;
	private GestureDetector detector;
	
	private boolean mIsFullScreen = false;
	/**
	 * Set from the "eol" flag of the latest detail reply.
	 */
	private boolean mEOL = false;
	
	/**
	 * Request codes that let onActivityResult resume the like or favorite action that triggered
	 * the login.
	 */
	static final int HEART_LOGIN_REQUEST = 104; 
	static final int FAVORITES_LOGIN_REQUEST = 105; 
    
	private boolean mPlayMode = false;
	private Handler mPlayHandler;
	/**
	 * 0 unless the active network is mobile, in which case Utils.getNetworkClass supplies the
	 * value; it is posted with every detail request.
	 */
	private int mNetworkType = 0;
	/**
	 * Link and title for Weibo sharing, refreshed from every detail reply.
	 */
	String mAppLink = "";
	String mWeiboTitle = "";
	String mCountry = "";
	
    /**
     * config the layout
     */
	private static final int X_HIGH_DPI_STATUS_BAR_HEIGHT = 50;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	private static final int XX_HIGH_DPI_STATUS_BAR_HEIGHT = 75;
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	
	/**
	 * Toggles autoplay. Starting it posts the task after 1 second, and the task reposts itself
	 * every 3 seconds; stopping it removes any pending post and restores the play icon.
	 */
	private void autonext(){
	    Log.d(TAG, "autonext() mPlayMode : " + mPlayMode);
		if (mPlayMode){
			mPlayMode = false;
			mPlayHandler.removeCallbacks(task);
			mImgviewAutoplay.setImageDrawable(getResources().getDrawable(R.drawable.icon_play));
		}
		else{
			mPlayMode = true;
			mPlayHandler.postDelayed(task, 1000);
			mImgviewAutoplay.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause));
		}
	}
	
	
	/**
	 * AQuery limits are global and are set before any request: 8 parallel network calls, and cache
	 * sizes for icons and bitmaps, plus pixel caps for decoded images.
	 */
	public void onCreate(Bundle savedInstanceState) {
        AjaxCallback.setNetworkLimit(8);
        BitmapAjaxCallback.setIconCacheLimit(20);
        BitmapAjaxCallback.setCacheLimit(40);
        BitmapAjaxCallback.setPixelLimit(576 * 1200);
        BitmapAjaxCallback.setMaxPixelLimit(2000000);
        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_detail_view);
		
		Log.i(TAG, "Photo Detail starts"); 
		
		// Login state is read once here; onActivityResult reloads it after a successful login.
		mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
		mType = AppSharedPreferences.getStringSharedPreferences(this, "logintype");
		mNickname = AppSharedPreferences.getStringSharedPreferences(this, "nickname");
	
		DisplayMetrics dm = new DisplayMetrics(); 
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		int statusBarHeight = 0;
		// Maps the density bucket to a fixed status bar height; XXXHIGH reuses the XXHIGH value
		// and any unlisted density falls back to the low value.
		switch (dm.densityDpi){
			case DisplayMetrics.DENSITY_LOW:
				statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;			
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				statusBarHeight = X_HIGH_DPI_STATUS_BAR_HEIGHT;
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				statusBarHeight = XX_HIGH_DPI_STATUS_BAR_HEIGHT;
				break;			
			case DisplayMetrics.DENSITY_XXXHIGH:
				statusBarHeight = XX_HIGH_DPI_STATUS_BAR_HEIGHT;
				break;			
			default:
				statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
				break;  
		}
    	Log.d("StatusBarTest", "onCreate densityDpi= " +  dm.densityDpi 
				+ " StatusBar Height= " + statusBarHeight);
		
        // id defaults to 1 and position to 0 when the launcher omits them.
        Intent photointent = getIntent();
        mMode = photointent.getStringExtra("mode");
        mModeId = photointent.getStringExtra("mode_id");
        mPhotoID = photointent.getIntExtra("id", 1);
        mListPosition = photointent.getIntExtra("position", 0);

        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Without an active network the activity shows a toast and finishes, and the view lookups
        // and handler creation below are skipped.
        if (ni == null) {
            Log.e(TAG, "should open network on the device");
    		Toast.makeText(getApplicationContext(), getString(R.string.network_connect_request), Toast.LENGTH_LONG).show();        
        	this.finish();
        }else{
        	if(ni.getType() == ConnectivityManager.TYPE_MOBILE){
                Utils utils = new Utils();

        		mNetworkType = utils.getNetworkClass(this);
        	}
	        	
        	// The display is queried again here to fill the same metrics object with the pixel
        	// size of the screen.
        	Display display = this.getWindowManager().getDefaultDisplay();
            display.getMetrics(dm);
            mDeviceWidth = dm.widthPixels;
            mDeviceHeight = dm.heightPixels;
            mRectFUserPhoto.right = mDeviceWidth;
            mRectFUserPhoto.bottom = mDeviceHeight;
 
            // calculate the maximum image width and height
            // it consists of three portions
            // screen height - bottom menu height - status bar height
            // bottom menu height = heart icon height + vertical margin
            Bitmap icon_heart = BitmapFactory.decodeResource(getResources(),
               		R.drawable.bt_heart_original);
            // Bottom menu height is taken as the heart bitmap height plus the menu margin. For
            // example, on a 1080x1920 screen with a 125-pixel menu and the 75-pixel status bar,
            // the maximum image height is 1720 and mDeviceRatio is 1080/1720 ≈ 0.628.
            int image_height = icon_heart.getHeight() + getResources().
            		getDimensionPixelSize(R.dimen.bottommenu_vertical_margin);
        	mImageMaxHeight = mDeviceHeight - image_height - statusBarHeight;
        	mImageMaxWidth = mDeviceWidth;
        	mDeviceRatio = (double) mImageMaxWidth / mImageMaxHeight;
        	
            // AQuery, the view lookups and the handler exist only after this branch, and later
            // calls such as startHttpClient and autonext rely on them.
            mAquery = new AQuery(this);
      		findTitleView();
    		findBottomMenuView();
    		findMiddleView();
    		mPlayHandler = new Handler();
        }
	}
	
	/**
	 * Looks up the photo view, title, back button and autoplay toggle; onConfigurationChanged
	 * calls it again because setContentView replaces every view.
	 */
	private void findTitleView(){

		mImageView = (ImageView) findViewById(R.id.imgDetailPhoto);
		
		TextView mTxtViewTitle = (TextView) findViewById(R.id.textTitle);
		mTxtViewTitle.setText(getString(R.string.user_photo));

		ImageButton mBackIcon = (ImageButton) findViewById(R.id.appIcon);
		mBackIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_back));
		mBackIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PhotoDetailActivity.this.finish();
			}
		});

		mImgviewAutoplay = (ImageView) findViewById(R.id.imgviewOperation);
		mImgviewAutoplay.setImageDrawable(getResources().getDrawable(R.drawable.icon_play));
		mImgviewAutoplay.setVisibility(View.VISIBLE);
		mImgviewAutoplay.setOnClickListener(this);
		
		// The detector gets touch events only through onTouchEvent, which forwards them.
		detector = new GestureDetector(this, this);
	}
	
	/**
	 * Wires the bottom menu buttons to onClick; the share button instead opens a popup menu on API
	 * 11 and above, and shows an upgrade toast below that.
	 */
	private void findBottomMenuView(){

		mImgbtnHeart = (ImageButton) findViewById(R.id.imgbtnHeart);
		mImgbtnHeart.setOnClickListener(this);
		mImgbtnNear = (ImageButton) findViewById(R.id.imgbtnNear);
		mImgbtnNear.setOnClickListener(this);
		mImgbtnFavorites = (ImageButton) findViewById(R.id.imgbtnFavorites);
		mImgbtnFavorites.setOnClickListener(this);
		mImgbtnComment = (ImageButton) findViewById(R.id.imgbtnComment);
		mImgbtnComment.setOnClickListener(this);
		mImgbtnShare = (ImageButton) findViewById(R.id.imgbtnShare);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			showSharePopupMenu();
		} else {
			mImgbtnShare.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		    		Toast.makeText(getApplicationContext(), getString(R.string.app_upgrade_request), Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Builds the share popup once and opens it on each share tap. A share is only allowed after an
	 * image has loaded, because mImgUrl is set only in the bitmap callbacks.
	 */
	public void showSharePopupMenu() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        PopupMenu popupMenu = new PopupMenu(this, mImgbtnShare);
	        final MenuInflater inflater = popupMenu.getMenuInflater();
	        inflater.inflate(R.menu.share, popupMenu.getMenu());
	        mImgbtnShare.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {		    		
					popupMenu.show();
				}
			});
    		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
    			public boolean onMenuItemClick(MenuItem item) {
    				boolean issupported = true;
    				// Each share target gets the image's local path as "PathFile"; the menu
    				// callback returns false both for an unknown item and when no image is ready
    				// yet.
    				if (!TextUtils.isEmpty(mImgUrl) && mImgUrl != "") {
	    				switch(item.getItemId()) {
	    				    case R.id.menu_weixin_page:
			            		Log.d(TAG, "weixin page: " + mImgUrl);
	    				        Toast.makeText(PhotoDetailActivity.this, 
	    				        		getString(R.string.weixin_page), Toast.LENGTH_LONG).show();
	    				        Intent intentPage = new Intent(PhotoDetailActivity.this, 
	    				        		WXEntryActivity.class);
	                	     	intentPage.putExtra("mode", "page");
	                	    	intentPage.putExtra("PathFile",mImgUrl);
	    				        startActivity(intentPage);
	    				        break;
	    				    case R.id.menu_weixin_friend:
			            		Log.d(TAG, "weixin friend: " + mImgUrl);
	    				        Toast.makeText(PhotoDetailActivity.this, 	
	    				        		getString(R.string.weixin_friend), Toast.LENGTH_LONG).show();
	        					Intent intent = new Intent(PhotoDetailActivity.this, 
	        							WXEntryActivity.class);
	                	     	intent.putExtra("mode", "friend");
	                	    	intent.putExtra("PathFile",mImgUrl);
	        					startActivity(intent);
	    				        break;
	    				    case R.id.menu_weibo:
			            		Log.d(TAG, "weibo : " + mImgUrl);
	    				        Toast.makeText(PhotoDetailActivity.this, 
	    				        		getString(R.string.weibo), Toast.LENGTH_LONG).show();
	        					Intent wbIntent = new Intent(PhotoDetailActivity.this, 
	        							WBShareActivity.class);
	        					wbIntent.putExtra("PathFile",mImgUrl);
			            		Log.d(TAG, "mAppLink : " + mAppLink);

	        					// App link and title come from the most recent detail reply, so
	        					// they may be empty if the reply lacked them.
	        					wbIntent.putExtra("AppLink", mAppLink);
	        					wbIntent.putExtra("WeiboTitle", mWeiboTitle);
	    				        startActivity(wbIntent);
	    				        break;
	    				    default:
	    				    	Toast.makeText(PhotoDetailActivity.this, 
		    				        		getString(R.string.unknown_share), Toast.LENGTH_LONG).show();
	    				        issupported = false;
	    				    	break;

	    				}
    				}else{
    					Toast.makeText(PhotoDetailActivity.this, 
		    				        		getString(R.string.wait_share), Toast.LENGTH_LONG).show();
    					issupported = false;
    				}
    				
    				return issupported;
    			}
    		});
		}		
	}
	
	/**
	 * Finds the map icon, comment text and the three count labels that the detail callbacks fill.
	 */
	private void findMiddleView(){

		map=(ImageView)findViewById(R.id.map);
		map.setOnClickListener(this);
		
		mTxtviewComment = (TextView) findViewById(R.id.txtviewComment);

		mTxtviewHeartCount = (TextView) findViewById(R.id.txtviewHeartCount);
		mTxtviewFavoritesCount = (TextView) findViewById(R.id.txtviewFavoritesCount);
		mTxtviewCommentCount = (TextView) findViewById(R.id.txtviewCommentCount);

	}
	
	/** Called when the activity is about to become visible. */
	@Override
	protected void onStart() {
	    super.onStart();
	    Log.d(TAG, "onStart");
	}
	/** Called when the activity is restarted after being stopped. */
	@Override
	protected void onRestart() {
	    super.onRestart();
	    Log.d(TAG, "onRestart");
	}
	
	/** Called when the activity has become visible. */
	@Override
	protected void onResume() {
	    super.onResume();
	    Log.d(TAG, "onResume");
		// Clearing mPrevNext makes the resume request reload the current photo instead of
		// stepping.
		mPrevNext = "";
	    startHttpClient();
	}
	
	/** Called when another activity is taking focus. */
	@Override
	protected void onPause() {
	    super.onPause();
	    Log.d(TAG, "onPause"); 
	}
	/** Called when the activity is no longer visible. */
	@Override
	protected void onStop() {
	    super.onStop();
	    Log.d(TAG, "onStop");  
	    // Autoplay is stopped when the activity leaves the screen so the handler no longer posts
	    // requests in the background.
	    if (mPlayMode){
			mPlayMode = false;
			mPlayHandler.removeCallbacks(task);
			mImgviewAutoplay.setImageDrawable(getResources().getDrawable(R.drawable.icon_play));
	    } 

	}
	
	/** Called just before the activity is destroyed. */
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    Log.d(TAG, "onDestroy");  
	}

	/** handles configuration changes */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    Log.d(TAG, "onConfigurationChanged");
	    // Landscape hides the status bar and portrait forces it back, and both re-inflate the same
	    // layout.
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		  			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	      setContentView(R.layout.photo_detail_view);
	    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
	    		  		WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	      setContentView(R.layout.photo_detail_view);
	    }
	    	   
		// The new layout starts with the play icon, so the pause icon is restored when autoplay is
		// still running.
		findTitleView();
		if (mPlayMode) mImgviewAutoplay.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause));
		findBottomMenuView();
		findMiddleView();
		// Reloads the current photo into the fresh views, since the new layout has no image or
		// counts.
		mPrevNext = "";
		startHttpClient();
	}

	/* 
	 * Autoplay
	 */
	private Runnable task = new Runnable() {
		@Override
		public void run() {
		    Log.d(TAG, "task thread: " + Thread.currentThread().getName());
			mPrevNext = "prev";
		    startHttpClient();
		    if(mPlayHandler != null){
		    	mPlayHandler.postDelayed(this, 3000);
		    }
		}
	};
	
	@Override
	public void onClick(View v) {
	    Log.d(TAG, "onClick : " + v.getId()); 

	    // Dispatches taps for the bottom menu buttons and the autoplay toggle by view id.
	    switch(v.getId()) {
	    	case R.id.imgbtnNear:
				Toast.makeText(this, getString(R.string.not_ready), Toast.LENGTH_LONG).show();
				mImgbtnNear.setSelected(true);
	    		break;
	    	case R.id.imgbtnHeart:
				mImgbtnHeart.setSelected(true);
				// Not logged in: the like waits for LoginActivity, and onActivityResult sends it
				// after a successful login.
				if (mMyname.equals("")) {
		        	Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
		        	startActivityForResult(loginIntent, HEART_LOGIN_REQUEST);
	        	}else {
	        		startHttpClient_like(mMyname);
	    			mImgbtnHeart.setSelected(true);
	        	}

	    		break;
	    	case R.id.imgbtnFavorites:
				mImgbtnFavorites.setSelected(true);
	        	if (mMyname.equals("")) {
		        	Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
		        	startActivityForResult(loginIntent, FAVORITES_LOGIN_REQUEST);
		        }else {
		        	startHttpClient_favorites(mMyname);
					mImgbtnFavorites.setSelected(true);
		        }

	    		break;
	    	case R.id.imgbtnComment:
				mImgbtnComment.setSelected(true);
        		Intent intent = new Intent(this, CommentActivity.class);
        		Bundle bundle = new Bundle();
        		bundle.putInt("id", mPhotoID);
        		bundle.putString("mode", "photo");
        		bundle.putString("country", mCountry);
        		// Comment count is passed as a number; the blank label used for zero is sent as 0.
        		bundle.putInt("commentcount", Integer.parseInt(TextUtils.isEmpty(mCommentCount)?"0":mCommentCount));
        		intent.putExtras(bundle);
        		startActivity(intent);

	    		break;
	    	case R.id.imgbtnShare:
	    		mImgbtnShare.setSelected(true);
	    		break;	 
	    	case R.id.imgviewOperation:
	    		autonext();
	    		break;	
	    	default: 
	    		break;
	    }
	}

	/***
	 * disappear or reappear the title and bottom menu in PHOTO_DETAIL page.
	 */
	public void setFullScreen() {
		mIsFullScreen = !mIsFullScreen;
		if (mIsFullScreen) {
	        mAquery.id(R.id.photoDetailsBottomMenu).invisible();
	        mAquery.id(R.id.title).invisible();
		} else {
	        mAquery.id(R.id.photoDetailsBottomMenu).visible();
	        mAquery.id(R.id.title).visible();
		}
	}
	
	/**
	 * A touch whose down and up X positions differ by less than 120 pixels counts as a tap and
	 * toggles full screen. Every event is still passed to the gesture detector so flings are seen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mGetDownX = event.getX();
			Log.v(TAG, "down: " + mGetDownX);
			break;
		case MotionEvent.ACTION_UP:
			mGetUpX = event.getX();
			Log.v(TAG, "up: " + mGetUpX);
			Log.v(TAG, "e1-e2: " + (mGetDownX -mGetUpX));
			if (Math.abs(mGetDownX - mGetUpX) < 120) {
				setFullScreen();
			}
			break;
		default:
			break;
		}
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    Log.d(TAG, "e1=" + e1.getX()+" e2="+e2.getX()+" e1-e2="+(e1.getX()- e2.getX()));  
		if (e1.getX() - e2.getX() > 120) {
			mListPosition +=1;
			mPrevNext = "prev";
	        startHttpClient();
	        return true;

		} else if (e1.getX() - e2.getX() < -120) {
			mListPosition -=1;
			mPrevNext = "next";
	        startHttpClient();

	        return true;

		}
        return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)   {
	    // Only the first back press is acted on; key repeats fall through to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	super.onBackPressed();
		    return true;
	    }else
		    return super.onKeyDown(keyCode, event);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    Log.i(TAG,"onActivityResult - request:" + requestCode + " result:" + resultCode);
	    if (requestCode == HEART_LOGIN_REQUEST) {
	        if(resultCode == Activity.RESULT_OK){
				mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
				mType = AppSharedPreferences.getStringSharedPreferences(this, "logintype");
				mNickname = AppSharedPreferences.getStringSharedPreferences(this, "nickname");
	        	startHttpClient_like(mMyname);
    			mImgbtnHeart.setSelected(true);
	        }
	    }else if (requestCode == FAVORITES_LOGIN_REQUEST) {
	        if(resultCode == Activity.RESULT_OK){
				mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
				mType = AppSharedPreferences.getStringSharedPreferences(this, "logintype");
				mNickname = AppSharedPreferences.getStringSharedPreferences(this, "nickname");
	        	startHttpClient_favorites(mMyname);
    			mImgbtnFavorites.setSelected(true);
	        }
	    }
    }
	
	/**
	 * One tagged place name in the comment, with start and end offsets into the tag-free text;
	 * exactly one of the three names is non-empty.
	 */
	private static class UnderText{
		String attraction;
		String city;
		String province;
		int start;
		int end;
	};
	
	final ArrayList<UnderText> mUnderTextList = new ArrayList<UnderText>();
	
	/**
	 * Turns comment text with (a)…(/a), (c)…(/c) and (p)…(/p) tags into tag-free text where each
	 * tagged name is a clickable span. Text with no opening tag is returned as plain text.
	 */
	private SpannableString getClickableSpan(String content) {
		SpannableString spanableInfo = null;  
		
		// The list is rebuilt on each call because it is a field shared across calls.
		if (content.contains("(a)") || content.contains("(c)")  || content.contains("(p)")){
			mUnderTextList.clear();
			addUnderText(content, "(p)", "(/p)");
			addUnderText(content, "(a)", "(/a)");
			addUnderText(content, "(c)", "(/c)");
			String plainText = removeTag(content);
			spanableInfo = new SpannableString(plainText);
	
	        for (int i=0; i < mUnderTextList.size(); i++) {
	        	final String attraction_name = mUnderTextList.get(i).attraction;
	        	final String city_name = mUnderTextList.get(i).city;
	        	final String province_name = mUnderTextList.get(i).province;

	        	// An attraction opens AttractionActivity by name with an empty id, while a city or
	        	// province opens ChinaMainActivity in the matching mode. Entries with an empty
	        	// name get no span.
	        	if (!attraction_name.equals("")){
		        	spanableInfo.setSpan(new ClickableAttraction(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                    Intent intent = new Intent(PhotoDetailActivity.this, AttractionActivity.class);
		                    Bundle bundle = new Bundle();
		        			bundle.putString("id", ""); 
		        			bundle.putString("name", attraction_name); 
		        			intent.putExtras(bundle);
		                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    startActivity(intent);	                    
		                }
		            }), mUnderTextList.get(i).start, mUnderTextList.get(i).end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	}
	        	else if (!city_name.equals("")){
	        		spanableInfo.setSpan(new ClickableCity(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                    Intent intent = new Intent(PhotoDetailActivity.this, ChinaMainActivity.class);
		                    intent.putExtra("mode", "city");
		                    intent.putExtra("cityname", city_name);
		                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    startActivity(intent);	                    
		                }
		            }), mUnderTextList.get(i).start, mUnderTextList.get(i).end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	}
	        	else if (!province_name.equals("")){
	        		spanableInfo.setSpan(new ClickableCity(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                    Intent intent = new Intent(PhotoDetailActivity.this, ChinaMainActivity.class);
		                    intent.putExtra("mode", "province");
		                    intent.putExtra("provincename", province_name);
		                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                    startActivity(intent);	                    
		                }
		            }), mUnderTextList.get(i).start, mUnderTextList.get(i).end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	}
	        }
		} else {
			spanableInfo = new SpannableString(content); 
		}
        return spanableInfo;
    }
  
    /**
     * Strips all six tag strings so the text matches the offsets computed by addUnderText.
     */
    private String removeTag(String content){
        content = content.replace("(a)", "").replace("(/a)", "");
        content = content.replace("(c)", "").replace("(/c)", "");
        content = content.replace("(p)", "").replace("(/p)", "");
		return content;	
	}
	
	/**
	 * Finds every segment of one tag kind and records its offsets against the fully tag-free text.
	 * Tags of the other two kinds are removed first, and tags of this kind already handled are
	 * removed in the loop, so each offset already accounts for every removal.
	 */
	private void addUnderText(String content, String tagStart, String tagEnd){
		String st = content;
		if (tagStart.equals("(p)")){
			st = st.replace("(a)", "").replace("(/a)", "");	
			st = st.replace("(c)", "").replace("(/c)", "");		
		}
		else if (tagStart.equals("(c)")){
			st = st.replace("(a)", "").replace("(/a)", "");
			st = st.replace("(p)", "").replace("(/p)", "");	
		}
		else if (tagStart.equals("(a)")){
			st = st.replace("(c)", "").replace("(/c)", "");
			st = st.replace("(p)", "").replace("(/p)", "");	
		}
		
		// Assumes each opening tag is followed by its closing tag. Example with "See (c)Paris(/c)
		// now": start is 4, the closing tag sits at 12, so end is 9; after both removals the text
		// is "See Paris now" and substring(4,9) is "Paris".
		while (st.contains(tagStart))  
		{
			UnderText underText = new UnderText();
			int start = st.indexOf(tagStart);
			// The closing tag is found before the opening tag is removed, so its index is shifted
			// back by the opening tag's three characters.
			int end = st.indexOf(tagEnd) - 3;  // -3 is the removed characters

			st = st.replaceFirst(Pattern.quote(tagStart), "");
			st = st.replaceFirst(Pattern.quote(tagEnd), "");
			
			underText.start = start;
			underText.end = end;

			if (tagStart.equals("(a)")){
				underText.attraction = st.substring(start,end);
				underText.city = "";
				underText.province = "";
			}
			else if (tagStart.equals("(c)")){
				underText.attraction = "";
				underText.city = st.substring(start,end);
				underText.province = "";
			}
			else if (tagStart.equals("(p)")){
				underText.attraction = "";
				underText.city = "";
				underText.province = st.substring(start,end);
			}
			mUnderTextList.add(underText);
		}
		
	}
	
	/**
	 * Underlined, title-bar coloured span for attractions; the click is forwarded to the given
	 * listener.
	 */
	private class ClickableAttraction extends ClickableSpan implements View.OnClickListener {
	    private final View.OnClickListener mListener;
	    public ClickableAttraction(View.OnClickListener listener) {
	        mListener = listener;
	    }
	    public void updateDrawState(TextPaint ds) {
	        super.updateDrawState(ds);
	        ds.setUnderlineText(true); // set to false to remove underline
	        ds.setColor(getResources().getColor(R.color.titlebar_background_color));
	    }
	    public void onClick(View v) {
	        mListener.onClick(v);
	    }
	}
	
	/**
	 * Same colour as attraction links but without underline, used for cities and provinces.
	 */
	private class ClickableCity extends ClickableSpan implements View.OnClickListener {
	    private final View.OnClickListener mListener;
	    public ClickableCity(View.OnClickListener listener) {
	        mListener = listener;
	    }
	    public void updateDrawState(TextPaint ds) {
	        super.updateDrawState(ds);
	        ds.setUnderlineText(false);
	        ds.setColor(getResources().getColor(R.color.titlebar_background_color));
	    }
	    public void onClick(View v) {
	        mListener.onClick(v);
	    }
	}

	
	/***
	 * Make a HTTP request to favorite the photo and get the favorite count
	 * from server.
	 */
	public void startHttpClient_favorites(String myname) {

		// set url string
		String url = GlobalAppConstant.SERVER_HOST2 + "/RunAway_PHP/favorites_photo.php?pstid=" 
				+ mPhotoID + "&myname=" + Uri.encode(myname);
		
		// set entity
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// set client params
		Map<String, Object> params = new HashMap<String, Object>();
		// An empty form entity in the params makes AQuery send the call as a POST; the id and name
		// travel in the URL.
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// A reply with id 1 updates the favorites label with the server's new count; any other
		// reply shows the server's error message, and a null reply shows the network error toast.
		AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
			public void callback(final String url, final JSONObject json, final AjaxStatus status) {

		        Log.v(TAG, "OK");
				if (json == null) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.network_connection_problem), Toast.LENGTH_LONG).show();
				} else if(json.optInt("id") == 1) {
					mAquery.id(R.id.txtviewFavoritesCount).text(json.optString("favorites_count", ""));
				} else {
			            Toast.makeText(getApplicationContext(), 
			            		json.optString("errormsg"), Toast.LENGTH_SHORT).show();
				}
			}	
		};
	
		// The progress view is shown while the request runs.
		mAquery.progress(R.id.progress).ajax(url, params, JSONObject.class, callback);

	}
	
	/***
	 * Make a HTTP request to like the photo and get the like count
	 * from server.
	 */
	public void startHttpClient_like(String myname) {

		// set url string
		String url = GlobalAppConstant.SERVER_HOST2 + "/RunAway_PHP/like_photo.php?pstid=" 
				+ mPhotoID + "&myname=" + Uri.encode(myname);
		
		// set entity
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// set client params
		Map<String, Object> params = new HashMap<String, Object>();
		// An empty POST body is used here as in the favorite request, with the photo id and
		// URL-encoded name in the query.
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// A reply with id 1 puts the server's new like count in the heart label; otherwise the
		// error message or network error is shown.
		AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
			public void callback(final String url, final JSONObject json, final AjaxStatus status) {

		        Log.v(TAG, "OK");
		        
				if (json == null) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.network_connection_problem), Toast.LENGTH_LONG).show();
				} else if(json.optInt("id") == 1) {
					mAquery.id(R.id.txtviewHeartCount).text(json.optString("like_num", ""));
				} else {
			            Toast.makeText(getApplicationContext(), 
			            		json.optString("errormsg"), Toast.LENGTH_SHORT).show();
				}
			}	
		};
	
		mAquery.progress(R.id.progress).ajax(url, params, JSONObject.class, callback);
	
	}
	
	/***
	 * Make a HTTP request to the server and get the photo detail 
	 * from server.
	 */
	public void startHttpClient() {
		
	    // Sends the detail request for the current id, mode, mode id and step, and posts the
	    // network type as a form field.
	    Log.v(TAG, "mPhotoID: " + mPhotoID);
	    Log.v(TAG, "mMode: " + mMode);
	    Log.v(TAG, "mModeId: " + mModeId);

		// set url string
		String url = GlobalAppConstant.SERVER_PHOTO_DETAIL +
                     "?id=" + mPhotoID +
	        		 "&mode=" + mMode + 
	        		 "&mode_id=" + mModeId + 
	        		 "&" + mPrevNext;		
		// set entity
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// The network type is the only form field; id and step go in the URL.
		nvps.add(new BasicNameValuePair("network_type", mNetworkType + ""));
		// set client params
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	
		// On a normal reply the fields are stored first, and the labels are filled only after the
		// bitmap arrives. This keeps the counts and comment matched to the photo actually on
		// screen.
		AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
			public void callback(final String url, final JSONObject json, final AjaxStatus status) {
		        if (json == null) {
		            Toast.makeText(getApplicationContext(), 
		            		getString(R.string.network_connection_problem), Toast.LENGTH_LONG).show();
		        }else{
		        	
		        	// The eol flag means there is no photo in the requested direction.
		        	mEOL = json.optBoolean("eol", false);
		      			
					if (! mEOL){
				        // The server may answer with a neighbouring id, which becomes the current
				        // one; if the reply lacks an id, the old one stays.
				        mPhotoID = Integer.parseInt(json.optString("id", mPhotoID + ""));
				        Log.v(TAG, "json: " + json);
						mImagePath = json.optString("photo_path");
				        Log.v(TAG, "path: " + mImagePath);
				        mCountry = json.optString("country", "");
						// The map icon is hidden when either coordinate is missing.
						if (json.optString("longitude").equals("") || json.optString("latitude").equals(""))
							map.setVisibility(View.INVISIBLE);
						// Each count is kept only when above zero. For example, like "3" stays
						// "3", while like "0" becomes "" so the label shows nothing.
						mHeartCount = Integer.parseInt(json.optString("like", "0"))>0?json.optString("like", "0"):"";
						mFavouriteCount = Integer.parseInt(json.optString("favorites", "0"))>0?json.optString("favorites", "0"):"";
						mCommentCount = Integer.parseInt(json.optString("comments_count", "0"))>0?json.optString("comments_count", "0"):"";
						mComment = json.optString("comments").trim();
						// A cached file means the image can be decoded from disk; otherwise it is
						// downloaded by URL with memory and file caching on.
						File file = mAquery.getCachedFile(mImagePath);
			            if(file == null){
				        BitmapAjaxCallback callbackDownload = new BitmapAjaxCallback() {
							@Override
							public void callback(String url, ImageView imageView,
									Bitmap bitmap, AjaxStatus status) {
        				        Log.v(TAG, "Image from Path : " + url);
		        				  if(bitmap != null) {
		        					  // After a download the image is in AQuery's file cache, so
		        					  // sharing uses that local file path.
		        					  mImgUrl = mAquery.getCachedFile(url).getPath();
		        					  Log.d(TAG, "mImgUrl : " + mImgUrl); 
		        					  // Remembers this id as the last good photo for the
		        					  // end-of-list rollback.
		        					  mTempId = mPhotoID;
			        		        	        
		        					  //get image ratio
		        					  double imageRatio = (double)bitmap.getWidth() / (double)bitmap.getHeight();
		        					  //use maximum width
		        					  if (imageRatio > mDeviceRatio) {
		        						  // Fits the photo inside the maximum area while keeping
		        						  // its ratio. With the 1080x1720 area (ratio 0.628), a
		        						  // 4000x3000 photo (1.333) becomes 1080x810, and a
		        						  // 1000x3000 photo (0.333) becomes 573x1720.
		        						  mImageWidthUserPhoto = mImageMaxWidth;
		        						  mImageHeightUserPhoto = (int) (mImageWidthUserPhoto / imageRatio);
		        					  } else {
		        						  mImageHeightUserPhoto = mImageMaxHeight;
		        						  mImageWidthUserPhoto = (int) (mImageHeightUserPhoto * imageRatio);
		        					  }

		        					  Bitmap image = Bitmap.createScaledBitmap(bitmap, mImageWidthUserPhoto,
		        							  mImageHeightUserPhoto, true);
		        					  // From Jelly Bean on, the rounded ImageHelper is set as the
		        					  // image drawable; older versions receive it as a background
		        					  // together with the screen rectangle.
		        					  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		        						  imageView.setImageDrawable(new ImageHelper(image, 
		        								  GlobalAppConstant.PHOTO_ROUND_PIXEL));
		        					  } else {
		        						  setBackground(imageView, new ImageHelper(image, 
		        								  GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUserPhoto));
		        					  }
									  mTxtviewHeartCount.setText(mHeartCount);
									  mTxtviewFavoritesCount.setText(mFavouriteCount);
									  mTxtviewCommentCount.setText(mCommentCount);
									  mTxtviewComment.setText(getClickableSpan(mComment));
							    	  // LinkMovementMethod is needed for the clickable place spans
							    	  // to receive taps.
							    	  mTxtviewComment.setMovementMethod(LinkMovementMethod.getInstance());
								  }else{
									  mTxtviewComment.setText("");
									  if (!TextUtils.isEmpty(mPrevNext)) startHttpClient(); // skip to the next photo; the same one would fail again
								  }
							}
						};
						// The image request is bound to the photo view, which the callback
						// receives as imageView.
						mAquery.id(R.id.imgDetailPhoto).image(mImagePath, true, true,
							0, 0, callbackDownload);	  
			            }else{
			            BitmapAjaxCallback callbackFile = new BitmapAjaxCallback() {
							@Override
							protected void callback(String url, ImageView imageView,
									Bitmap bitmap, AjaxStatus status) {
        				        Log.v(TAG, "Image from CachedFile : " + url);
		        				  if(bitmap != null) {
		        					  // For a cached load, the URL given to the callback is used
		        					  // as the share path.
		        					  mImgUrl = url;
		        					  mTempId = mPhotoID;
			        		        	        
		        					  //get image ratio
		        					  double imageRatio = (double)bitmap.getWidth() / (double)bitmap.getHeight();
		        					  //use maximum width
		        					  if (imageRatio > mDeviceRatio) {
		        						  mImageWidthUserPhoto = mImageMaxWidth;
		        						  mImageHeightUserPhoto = (int) (mImageWidthUserPhoto / imageRatio);
		        					  } else {
		        						  mImageHeightUserPhoto = mImageMaxHeight;
		        						  mImageWidthUserPhoto = (int) (mImageHeightUserPhoto * imageRatio);
		        					  }

		        					  Bitmap image = Bitmap.createScaledBitmap(bitmap, mImageWidthUserPhoto,
		        							  mImageHeightUserPhoto, true);
		        					  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		        						  imageView.setImageDrawable(new ImageHelper(image, 
		        								  GlobalAppConstant.PHOTO_ROUND_PIXEL));
		        					  } else {
		        						  setBackground(imageView, new ImageHelper(image, 
		        								  GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFUserPhoto));
		        					  }
									  mTxtviewHeartCount.setText(mHeartCount);
									  mTxtviewFavoritesCount.setText(mFavouriteCount);
									  mTxtviewCommentCount.setText(mCommentCount);
									  mTxtviewComment.setText(getClickableSpan(mComment));
							    	  mTxtviewComment.setMovementMethod(LinkMovementMethod.getInstance());
								  }else{
									  mTxtviewComment.setText("");
									  if (!TextUtils.isEmpty(mPrevNext)) startHttpClient(); // skip to the next photo; the same one would fail again
								  }
							}
						};
						mAquery.id(R.id.imgDetailPhoto).image(file, true, 0, callbackFile);		
			            }
		        	}else{
			        	// At the end of the list the id returns to the last photo that displayed,
			        	// and any autoplay is stopped.
			        	mPhotoID = mTempId;
			        	boolean reload = !TextUtils.isEmpty(mPrevNext); // a reload that ends here would repeat forever
			        	mPrevNext = "";
			            Toast.makeText(getApplicationContext(), 
			            		getString(R.string.no_more_photo), Toast.LENGTH_LONG).show();
				        Log.d(TAG, "mPlayMode : " + mPlayMode);
			        	if (mPlayMode){
			        		autonext();
			        	}
			        	if (reload) startHttpClient();
		        	}    
					// App link and Weibo title are read from every non-null reply, including
					// end-of-list replies.
					mAppLink = json.optString("app_link");
					mWeiboTitle = json.optString("weibo_title");
					Log.d(TAG, "mAppLink : " + mAppLink);
		        }
			}	
		};
		
		mAquery.progress(R.id.progress).ajax(url, params, JSONObject.class, callback);

		// The result is set when the request is sent, so it carries the id and position as they
		// stood before this reply updates mPhotoID.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("photoID", mPhotoID);
		returnIntent.putExtra("position", mListPosition);
		setResult(RESULT_OK, returnIntent);
	}
	
    /** called for devices of API lower than 16. */
	@SuppressWarnings("deprecation")
	private void setBackground(ImageView bg, ImageHelper imageHelper) {
		// Used below Jelly Bean, where the rounded image is set as the view background through the
		// deprecated setter.
		Log.d(TAG, "setBackgroundDrawable");
		bg.setBackgroundDrawable(imageHelper);
	}

}
