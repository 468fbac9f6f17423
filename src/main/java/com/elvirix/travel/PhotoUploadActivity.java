/*
 * Shows a photo and uploads it with its metadata. onCreate takes the photo either from the
 * intent's content URI or from a file path that is first run through the media scanner. Both
 * routes end in getPhotoDetails, which copies MediaStore columns into the fields and then posts to
 * the handler. The handler draws the thumbnail and, in "user" mode, starts the upload at once; in
 * any other mode the upload button does, but only after mIsCameraFinished is true. doUploadTask
 * packs the fields into strings for SendHttpRequestTask, which posts them and starts
 * UpyunActivity, whose result onActivityResult passes back before closing this activity.
 */
package com.elvirix.travel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvirix.runaway.PhotoProcess;
import com.elvirix.travel.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

public class PhotoUploadActivity extends Activity {
	
	private static final String TAG = "RunawayPhotoUpload";
	private static final String IMAGE_FILE_FORMAT = "image/*";
	
	String mNickname;
	String mMyname;
	String mType;
	/**
	 * Mode from the intent: "user" hides every view and uploads without a button; any other value
	 * shows the preview. It also picks the server URL and the "/user/" or "/photo/" prefix of
	 * param12.
	 */
	String mMode;
	String newFileName=null, newPathFileName=null;
	Uri mPhotoUri = null;
	Long mId;
	Date mDateTaken = null;
	Long mOriginalFileSize=null;
	/**
	 * Stays 0.0 unless the MediaStore row has coordinates; doUploadTask sends latitude and
	 * longitude only when both are nonzero.
	 */
	Double mLatitude=0.0;
	Double mLongitude=0.0;
	/**
	 * Rotation in degrees from the MediaStore ORIENTATION column; it rotates the thumbnail and is
	 * passed to PhotoProcess.postProcess.
	 */
	int mOrientation=0;
	String mFileAbsPath="";
	int resolution_width=0;
	int resolution_height=0;
	String fileName=null;
	String country ="";
	String region ="";
    Bitmap curThumb = null;
    /**
     * False while the media scanner is still working on a captured file, true once the photo's row
     * is known; the upload button only uploads while it is true.
     */
    Boolean mIsCameraFinished = false;
	
	ImageView mPhotoThumbnail;
	TextView mPhotoDetails, mTextStatus;
	EditText mEditComments;
	ImageButton mImgbtnUpload;
	
	PhotoProcess mPhotoProcess;
	
	/**
	 * Request code for UpyunActivity; onActivityResult acts on this code alone.
	 */
	static final int UPLOAD_REQUEST = 1;  // The request code

	/**
	 * Created with the activity, so handleMessage runs on the UI thread even when getPhotoDetails
	 * is called from the media scanner callback. It ignores the message content and reads mId
	 * directly.
	 */
	final Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			ContentResolver crThumb = getContentResolver();
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inSampleSize = 1;
			// MediaStore MINI_KIND thumbnail for mId at full sample size; if it is null nothing is
			// shown and, in user mode, no upload starts.
			curThumb = MediaStore.Images.Thumbnails.getThumbnail(crThumb, mId, MediaStore.Images.Thumbnails.MINI_KIND, options);
			if (curThumb!= null) {
				if (mOrientation != 0) {
					curThumb = PhotoProcess.rotate(curThumb,mOrientation);
				}
				mPhotoThumbnail.setImageBitmap(curThumb);
	    		DisplayMetrics dm = new DisplayMetrics();
	    		Display display = getWindowManager().getDefaultDisplay();
	    		display.getMetrics(dm);
	    		RectF rec = new RectF();
	    		// In user mode the thumbnail is only loaded, never shown, and the upload starts
	    		// right away with empty attraction values.
	    		if (mMode.equals("user")) {
	    			doUploadTask(mMyname, "", ""); //don't show thumbnail, just upload
	    		} else {
					mPhotoThumbnail.setVisibility(View.VISIBLE);
					mEditComments.setVisibility(View.VISIBLE);
					mEditComments.setHint(getString(R.string.personal_expression));
		    		// Height is 30% of the screen, width keeps the thumbnail's ratio. Example: a
		    		// 1920 px screen gives 1920*3/10 = 576 (integer math first); a 512x384
		    		// thumbnail then gives width 576*512/384 = 768.
		    		rec.bottom = dm.heightPixels*3/10;
		    		rec.left = rec.bottom*curThumb.getWidth()/curThumb.getHeight();
		    		Bitmap bitmap = Bitmap.createScaledBitmap(curThumb, (int)rec.left,(int)rec.bottom,true);
		            // From Jelly Bean on the rounded drawable becomes the image itself; older
		            // versions set it as the background and also pass the target rectangle.
		            if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.JELLY_BEAN){
		            	mPhotoThumbnail.setImageDrawable(new ImageHelper(bitmap,GlobalAppConstant.PHOTO_ROUND_PIXEL));
		            }else{
		            	setBackground(mPhotoThumbnail,new ImageHelper(bitmap,GlobalAppConstant.PHOTO_ROUND_PIXEL,rec));
		            }
	    		}
			}
		}
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_upload);
		// Values read from shared preferences; of these only mMyname reaches the upload, as
		// param2.
		mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
		mType = AppSharedPreferences.getStringSharedPreferences(this, "logintype");
		mNickname = AppSharedPreferences.getStringSharedPreferences(this, "nickname");
		
	    Intent photoUploadIntent = getIntent();
		final String myname = photoUploadIntent.getStringExtra("myname");
		final String attractionId = photoUploadIntent.getStringExtra("attractionId");
		final String attractionName = photoUploadIntent.getStringExtra("attractionName");
		mFileAbsPath = photoUploadIntent.getStringExtra("fileAbsolutePath");
		mMode = photoUploadIntent.getStringExtra("mode");
		
		Log.i(TAG, "PhotoUpload starts");
		Log.d(TAG, "myname : " + myname + " attractionId : " + attractionId + " attractionName : " + attractionName);
		
		mPhotoThumbnail = (ImageView) findViewById(R.id.thumbnail);
		mPhotoDetails = (TextView) findViewById(R.id.photoDetails);
		mEditComments = (EditText) findViewById(R.id.editComments);
		mImgbtnUpload = (ImageButton) findViewById(R.id.ImgbtnUploadPhoto);
		mTextStatus = (TextView) findViewById(R.id.photoUploadStatus);
		
		if (mMode.equals("user")) {
			mPhotoThumbnail.setVisibility(View.GONE);
			mPhotoDetails.setVisibility(View.GONE);
			mEditComments.setVisibility(View.GONE);
			mImgbtnUpload.setVisibility(View.GONE);
			mTextStatus.setVisibility(View.GONE);
		}

		// A null or empty path means the photo is the intent's data URI. If its row can't be read
		// the activity finishes before the button gets a listener.
		if (TextUtils.isEmpty(mFileAbsPath) || mFileAbsPath.equals("")) {
			// mFileAbsPath is empty, so the photo comes from the intent data uri
			Intent intent = getIntent();
			mPhotoUri = intent.getData();
			mIsCameraFinished = true;
			boolean ret = getPhotoDetails();
			if (!ret){
				Log.e(TAG, "getPhotoDetails error");
				finish();
				return;
			}
		} else {
			// A captured file is scanned first; getPhotoDetails then runs from the scan callback,
			// and until then the button only shows a wait toast.
			saveCapturedPicture();
		}
		
    	mPhotoProcess = new PhotoProcess();
    	
		// attractionId and attractionName are the intent extras captured above.
		mImgbtnUpload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "Upload Button is clicked");
				Log.d(TAG, "attractionId : " + attractionId);
				if (mIsCameraFinished) {
					doUploadTask(mMyname, attractionId, attractionName);
				} else {
					Toast.makeText(PhotoUploadActivity.this, getString(R.string.upload_wait), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    // Releases the MediaStore thumbnail loaded by the handler.
	    if(curThumb != null) {
	    		curThumb.recycle();
	    		curThumb=null;
	    }
	    Log.d(TAG, "onDestroy");
	}
	
	/**
	 * Returns false without posting when the query gives no cursor or no rows; the zero-row case
	 * also shows a toast. On the first row it fills mId, mDateTaken, size, resolution, coordinates
	 * and orientation before posting, so the handler and any upload see complete fields.
	 */
	private boolean getPhotoDetails(){
		boolean ret = false;
		Log.d(TAG, "getPhotoDetails");
    	Cursor cursor = getContentResolver().query(mPhotoUri,null,null,null,null);
    	if(cursor == null){
    		Log.e(TAG, "  cursor is null");
    		return ret;
    	}
    	
    	if(cursor.getCount() == 0){
    		Log.e(TAG, "cursor== not a valid photo uri");
    		Toast.makeText(PhotoUploadActivity.this, "not a valid photo uri",Toast.LENGTH_LONG).show();
    		cursor.close();
    		return ret;
    	}
    	
    	if(cursor.moveToFirst()) {
        		ret = true;
	    	mId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
	    	// DATE_TAKEN is in milliseconds since the epoch; doUploadTask formats it as param4.
	    	mDateTaken = new Date(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)));
	    	SimpleDateFormat formateDate = new SimpleDateFormat("EEE, MMM d, yyyy hh:mm aaa");
	        Configuration userConfig = new Configuration();
	        Settings.System.getConfiguration(getContentResolver(), userConfig);
	        Calendar cal = Calendar.getInstance(userConfig.locale);
	        TimeZone tz = cal.getTimeZone();
	        formateDate.setTimeZone(tz);
	    	mOriginalFileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
	        // WIDTH and HEIGHT exist from Jelly Bean on; before it the resolution stays 0.
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				resolution_width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH));
				resolution_height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT));
	        }
	    		mLatitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE));
	    		mLongitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE));
	    		mOrientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
			Log.d(TAG, "orientation : " + mOrientation);
			// The message only wakes the handler on the UI thread; the id travels in the field
			// too.
			Message msg = handler.obtainMessage();
			msg.obj=mId;
			handler.sendMessage(msg);
		}
    	cursor.close();
    	return ret;
	}

	/**
	 * Older-platform path that sets the drawable as the view's background.
	 */
	@SuppressWarnings("deprecation")
	private void setBackground(ImageView iv, ImageHelper ih){
		Log.d(TAG, "setBackgroundDrawable");
		iv.setBackgroundDrawable(ih);
	}
	/**
	 * Builds 17 form values in a fixed order; SendHttpRequestTask reads them back by position,
	 * index 0 being the URL, so a new field must be added in both places. Empty strings are sent
	 * as empty fields.
	 */
	private void doUploadTask(final String myname, final String attractionId, final String attractionName) {
		
		Log.d(TAG, "doUploadTask");

		String param1=""; //token
		String param2=myname;
		String param3=""; //gid
		String param4=""; //time
		String param5="";
		String param6="image"; //suffix
		String param7="jpg"; //mime
		String param8=""; //comments, default ""
		// param9 to param12 are only logged; doInBackground sends PhotoProcess's width, height,
		// size and prefixed file name in their place.
		String param9=resolution_width +"";
		String param10=resolution_height + "";
		String param11=""; //file size
		String param12=fileName +"";
		String param13=""; //latitude
		String param14=""; //longitude
		String param15=MyInfo.current_country + "";
		String param16=region + "";
		String param17=attractionId +"";
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // mDateTaken is set by getPhotoDetails, which always runs before either upload trigger.
        param4 = sdf.format(mDateTaken);
		// Comments are URL-encoded as UTF-8, so "a b" becomes "a+b"; if encoding throws, the raw
		// text is sent.
		if (!mMode.equals("user")) { //no comment input for User upload
			param8=mEditComments.getText().toString(); //comments
			try {
				param8 = URLEncoder.encode(param8, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A zero in either coordinate is taken as no location, and both fields stay empty.
		if(mLatitude!=0 && mLongitude!=0){
			param13=mLatitude.toString(); //latitude
			param14=mLongitude.toString(); //longitude
		}

    	SendHttpRequestTask t = new SendHttpRequestTask();
		// From Honeycomb on the task runs on the thread pool so it runs in parallel with other
		// tasks; older versions use plain execute.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (mMode.equals("user") ?GlobalAppConstant.SERVER_UPLOAD_USER:GlobalAppConstant.SERVER_UPLOAD_PHOTO),
					param1,param2,param3,param4, param5, param6,param7,param8,param9,param10, param11,param12,param13,param14, param15,param16,param17
					);
		} else  { 
			t.execute((mMode.equals("user") ?GlobalAppConstant.SERVER_UPLOAD_USER:GlobalAppConstant.SERVER_UPLOAD_PHOTO),
					param1,param2,param3,param4, param5, param6,param7,param8,param9,param10, param11,param12,param13,param14, param15,param16,param17
					); 
		} 


	}


	/**
	 * Hands UpyunActivity's result code to this activity's caller and closes; other request codes
	 * are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == UPLOAD_REQUEST) {
			setResult(resultCode);
			finish();
		}
	}

    /**
     * Post-processes the photo into the cache directory, posts the metadata as multipart text
     * fields, then starts UpyunActivity with the processed file path. This activity finishes when
     * that activity returns a result. A failure returns the text that onPostExecute shows.
     */
    private class SendHttpRequestTask extends AsyncTask<String, Void, String> {
    		
 	    @Override
    	    protected String doInBackground(String... params) {
    	    		String tag = "doInBackground";

    	    		// Positions match the argument order built in doUploadTask.
    	    		String url = params[0];
    	    	        String param1 = params[1];
    	    	        String param2 = params[2];
    	    	        String param3 = params[3];
    	    	        String param4 = params[4];
    	    	        String param5 = params[5];
    	    	        String param6 = params[6];
    	    	        String param7 = params[7];
    	    	        String param8 = params[8];
    	    	        String param9 = params[9];
    	    	        String param10 = params[10];
    	    	        String param11 = params[11];
    	    	        String param12 = params[12];
    	    	        String param13 = params[13];
    	    	        String param14 = params[14];
    	    	        String param15 = params[15];
    	    	        String param16 = params[16];
    	    	        String param17 = params[17];
    	    	        Log.d(TAG, tag + ":" + "\n"
    	    	                + "  url: " + url + "\n"
    	    	                + "  param1: " + param1 + "\n"
    	    	                + "  param2: " + param2 + "\n"
    	    	                + "  param3: " + param3 + "\n"
    	    	                + "  param4: " + param4 + "\n"
    	    	                + "  param5: " + param5 + "\n"
    	    	                + "  param6: " + param6 + "\n"
    	    	                + "  param7: " + param7 + "\n"
    	    	                + "  param8: " + param8 + "\n"
    	    	                + "  param9: " + param9 + "\n"
    	    	                + "  param10: " + param10 + "\n"
    	    	                + "  param11: " + param11 + "\n"
    	    	                + "  param12: " + param12 + "\n"
    	    	                + "  param13: " + param13 + "\n"
    	    	                + "  param14: " + param14 + "\n"
    	    	                + "  param15: " + param15 + "\n"
    	    	                + "  param16: " + param16 + "\n"
    	    	                + "  param17: " + param17 + "\n"
    	    	        		);
    	    	    	
	        try {
	        		// The file path comes from the DATA column; postProcess writes a processed
	        		// copy into the cache directory and returns its path, or null, which ends the
	        		// task with the error text.
	        		final String photoFilePath = getPathFromUri(mPhotoUri);
				newPathFileName = PhotoProcess.postProcess(mMode,photoFilePath,getBaseContext().getCacheDir().getAbsolutePath(), mOrientation);
				if (newPathFileName == null) {
					return getString(R.string.upload_error);
				}
				// These static getters are read right after postProcess; the width, height, size
				// and file name sent come from them, not from doUploadTask.
				newFileName = PhotoProcess.getNewFileName();
				HttpPost httpRequest =new HttpPost(url);
		        MultipartEntityBuilder meb = MultipartEntityBuilder.create();
		        meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);	
 
		        meb.addTextBody("param1", param1);
		        meb.addTextBody("param2", param2);
		        meb.addTextBody("param3", param3);
		        meb.addTextBody("param4", param4);
		        meb.addTextBody("param5", param5);
		        meb.addTextBody("param6", param6);
		        meb.addTextBody("param7", param7);
		        meb.addTextBody("param8", param8);
		        meb.addTextBody("param9", PhotoProcess.getNewWidth());
		        meb.addTextBody("param10", PhotoProcess.getNewHeight());
		        meb.addTextBody("param11", PhotoProcess.getNewFileSize());
		        if (mMode.equals("user")) {
		        		meb.addTextBody("param12", "/user/"+newFileName);
		        }else {
		        		meb.addTextBody("param12", "/photo/"+newFileName);
		        }

		        meb.addTextBody("param13", param13);
		        meb.addTextBody("param14", param14);
		        meb.addTextBody("param15", param15);
		        meb.addTextBody("param16", param16);
		        meb.addTextBody("param17", param17);
		        
				HttpEntity entity = meb.build();

		        httpRequest.setEntity(entity);
		        //接手http响应
		        HttpResponse httpResponse;
		    	try {
		    		httpResponse = new DefaultHttpClient().execute(httpRequest);
		    	}catch (HttpHostConnectException e) {
		            Log.e(TAG,"Server is not reachable"); 
		            // An unreachable host closes the activity, and the upload activity is never
		            // started; onPostExecute says so.
		            finish();
		    		return getString(R.string.upload_error);
		    	}

				// The response text is only logged; any response, whatever its status, goes on to
				// start UpyunActivity.
				String result_string="Did not work!";			
				InputStream inputStream = httpResponse.getEntity().getContent();
				if (inputStream != null){
					result_string = convertInputStreamToString(inputStream);
				}
				Log.d(TAG, "  httpResponse: " + result_string);
				Calendar startUpload = Calendar.getInstance();
				long startUploadMilliSec = startUpload.getTimeInMillis();	
				Log.d(TAG, "  ***** startUploadMillSec: " + startUploadMilliSec);
				// UpyunActivity receives the mode and the processed file path; its result closes
				// this activity through onActivityResult.
				Intent intent = new Intent(getApplicationContext(), UpyunActivity.class);
				intent.putExtra("mode", mMode);
				intent.putExtra("PathFile", newPathFileName);
				startActivityForResult(intent, UPLOAD_REQUEST);

	        } catch (Throwable t) {
	            t.printStackTrace();
	            return getString(R.string.upload_error);
	        }
	        // Null means success: onPostExecute then clears the status text and shows no toast.
	        return null;    	            
    	    }
    	    
        @Override
        protected void onPreExecute() {
             Log.d(TAG, "SendHttpRequestTask onPreExecute");
             super.onPreExecute();
         }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.d(TAG, "SendHttpRequestTask onProgressUpdate");
            super.onProgressUpdate(values);
         }

        @Override
         protected void onPostExecute(String result) {
            Log.d(TAG, "SendHttpRequestTask onPostExecute[result: " + result + "]");

    		Calendar endUpload = Calendar.getInstance();
    		long endUploadMilliSec = endUpload.getTimeInMillis();
            Log.d(TAG, "  ***** endUploadMilliSec: " + endUploadMilliSec);
            
            // A null result leaves the status view empty; a non-null one is both shown here and
            // toasted.
            mTextStatus.setText(result);
            if (result != null) {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }
         }
     }
    
    /**
     * Joins lines with no separator, so "a\nb" becomes "ab", using the platform default charset,
     * and closes the stream when done.
     */
    private static String convertInputStreamToString(InputStream inputStream)
            throws IOException {
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream));
        String result = "", line = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

	/**
	 * Returns the DATA column, the file path on disk, of the first row the URI's query yields.
	 */
	String getPathFromUri(Uri uri) {
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		cursor.moveToNext();
		final String path = cursor.getString(cursor
				.getColumnIndex(MediaStore.MediaColumns.DATA));
		cursor.close();
		return path;
	}
	
	 /**
	  * Reached only from onCreate when a file path was given.
	  */
	 private void saveCapturedPicture() {
	    	if (mFileAbsPath != null) {
	    		addPictureToGallery();
	    	}
	    }

	 /**
	  * Sends the scan broadcast and also opens a scanner connection; only the connection's
	  * callback sets mIsCameraFinished back to true.
	  */
	 private void addPictureToGallery() {
	    	Log.d(TAG, "addPictureToGallery()");

	    	File file = new File(mFileAbsPath);
	    	Log.d(TAG, "  file: " + file.getAbsolutePath());
	    	Uri fileUri = Uri.fromFile(file);
	    	Log.d(TAG, "  fileUri: " + fileUri.toString());

	    	// set mIsCameraFinished to false to prevent upload during MediaScan
	    	mIsCameraFinished = false;
	    	Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    	mediaScanIntent.setData(fileUri);
	    	sendBroadcast(mediaScanIntent);
		    new MediaScanning(this, file);
	    }


	 
	 /**
	  * connect() leads to onMediaScannerConnected, which starts the scan; onScanCompleted then
	  * disconnects and reads the new row.
	  */
	 public class MediaScanning implements MediaScannerConnection.MediaScannerConnectionClient {

		    private MediaScannerConnection mConnection;
		    private File mTargetFile;

		    public MediaScanning(Context context, File targetFile) {
		        mTargetFile = targetFile;
		        mConnection = new MediaScannerConnection(context, this);
		        mConnection.connect();
		    }

		    public void onMediaScannerConnected() {
		        // A null MIME type lets the scanner infer it from the file extension.
		        mConnection.scanFile(mTargetFile.getAbsolutePath(), null);
		    }

		    public void onScanCompleted(String path, Uri uri) {
		        mConnection.disconnect();
		        Log.d(TAG, "onScanCompleted - path : " +  path + "  uri : " +uri);
		        
		        // set mIsCameraFinished to true to allow upload
		        mIsCameraFinished = true;
		        // The URI the scanner returns becomes the photo URI; getPhotoDetails then posts to
		        // the handler, which loads the thumbnail.
		        mPhotoUri = uri;
		        getPhotoDetails();
		    }
		}

}
