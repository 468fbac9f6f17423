/*
 * Lets the user either take a photo with a camera app or pick one from the gallery, then passes
 * the result to an upload activity in the same package. Taking a photo first creates a timestamped
 * JPEG in an album directory and stores its absolute path in mCurPhotoPath. The camera writes into
 * that file, and after a successful capture the file is sent to the media scanner and its path is
 * passed on as "fileAbsolutePath". Picking a photo passes on only the returned Uri. Each step
 * reports back through onActivityResult by request code, and the path is kept across recreation in
 * the saved instance state.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.elvirix.runaway.image.AlbumStorageDirFactory;
import com.elvirix.runaway.image.BaseAlbumDirFactory;
import com.elvirix.runaway.image.FroyoAlbumDirFactory;
import com.elvirix.travel.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PhotoMainActivity extends Activity {
    private static final String TAG = "RunAwayPhotoMain";
    /**
     * The three request codes tell results apart in onActivityResult, and uploads started from
     * either source report back under the same upload code.
     */
    private static final int REQ_CODE_TAKE_PHOTO = 100;
    private static final int REQ_CODE_SELECT_PHOTO = 101;
    private static final int REQ_CODE_UPLOAD_PHOTO = 102;
    private static final String IMG_FILE_PREFIX = "Camera_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    /**
     * Holds the path of the file handed to the camera. It is set by preparePhotoFile, cleared when
     * file creation throws, and read after the capture returns; null means no file is prepared.
     */
    private String mCurPhotoPath = null;
    private AlbumStorageDirFactory mAlbumStorageDirFactory = null;

	Button mBtnSelectPhoto;
	Button mBtnTakePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_main);
        Log.d(TAG, "onCreate");
        
        // restore save parameters
        if (savedInstanceState != null) {
        	// The system may destroy this activity while the camera app is in front, so the path
        	// must come back from the bundle. Without it the path would be null on return, and the
        	// media scan would be skipped.
        	mCurPhotoPath = savedInstanceState.getString("mCurPhotoPath");
        	Log.d(TAG, "mCurPhotoPath: " + mCurPhotoPath);
        }
        
		// FROYO is API level 8, and older devices fall back to the base factory.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		} else {
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}


        mBtnTakePhoto = (Button)findViewById(R.id.btnTakePhoto);
        mBtnTakePhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startTakePhotoIntent();
			}
		});
        
        mBtnSelectPhoto = (Button)findViewById(R.id.btnSelectImageGallery);
        mBtnSelectPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startSelectImageIntent();
				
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
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate, and the key must match the one read there.
		outState.putString("mCurPhotoPath", mCurPhotoPath);
	}



    
    public void startSelectImageIntent() { 
    	Intent imageIntent = new Intent();
    	imageIntent.setAction(Intent.ACTION_PICK);
    	imageIntent.setType("image/*");
    	Log.d(TAG, "startSelectImageIntent()");
        PackageManager pm = this.getPackageManager();
        // MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT, as
        // startActivityForResult needs. When none match, the method only logs, and the user sees
        // nothing.
        List<ResolveInfo> activities = pm.queryIntentActivities(imageIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (activities.size() <= 0) {
        	Log.d(TAG, "no image picker intent on this hardware");
        }
        else {
            startActivityForResult(imageIntent, REQ_CODE_SELECT_PHOTO);
        }
    }
    
    public void startTakePhotoIntent() {
    	Log.d(TAG, "startTakePhotoIntent()");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no camera app resolves the intent, the method returns silently without creating a
        // file.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
            	File photoFile = preparePhotoFile();
            	// EXTRA_OUTPUT asks the camera to write the full image into the prepared file
            	// through a file Uri.
            	takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "  IOException while preparePhotoFile()");
                ex.printStackTrace();
                // Without a file the camera is not launched.
                mCurPhotoPath = null;
                Toast.makeText(getApplicationContext(), getString(R.string.upload_camera_error), Toast.LENGTH_LONG).show();
                return;
            }
            startActivityForResult(takePictureIntent, REQ_CODE_TAKE_PHOTO);           
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onAcitivityResult: requestCode(" + requestCode + "), resultCode(" + resultCode + ")");
        switch (requestCode) {
            case REQ_CODE_TAKE_PHOTO: {
                if (resultCode == RESULT_OK) {

                    // The scan runs only when mCurPhotoPath is non-null, but the upload below is
                    // started either way, possibly with a null path.
                    saveCapturedPicture();
                    
                	Intent intent = new Intent();
                	if (data != null) {
                		Uri uri = data.getData();
                		if (uri != null) {
                			intent.setData(uri);
                			Log.d(TAG, "uri is not null");
                		}
                	}
                	
            		// The target is built from the app's package name plus ".PhotoUploadActivity",
            		// so that class must exist under exactly that name in this package.
            		intent.setComponent(new ComponentName(getApplication().getPackageName(), getApplication().getPackageName() + ".PhotoUploadActivity"));
            		Log.d(TAG, " currentPhotoPath: " + mCurPhotoPath);
            		intent.putExtra("fileAbsolutePath", mCurPhotoPath);
            		intent.putExtra("mode", "photo");
                	startActivityForResult(intent, REQ_CODE_UPLOAD_PHOTO);        		
                
                }

                break;
            }
            case REQ_CODE_SELECT_PHOTO: {
            	// This case never reads resultCode; whether an upload starts depends only on the
            	// returned data carrying a non-null Uri.
            	Log.d(TAG, "REQ_CODE_SELECT_PHOTO");
            	Intent intent = new Intent();
            	if (data != null) {
            		Uri uri = data.getData();
            		if (uri != null) {
            			intent.setData(uri);
                		intent.setComponent(new ComponentName(getApplication().getPackageName(), getApplication().getPackageName() + ".PhotoUploadActivity"));
                		intent.putExtra("mode", "photo");
                    	startActivityForResult(intent, REQ_CODE_UPLOAD_PHOTO);
            		}     		
            		else {
            			Log.d(TAG, "uri is null");
            		}
            	}
            	else {
            		Log.d(TAG, "data is null");
            	}
                
                break;
            }
            
            case REQ_CODE_UPLOAD_PHOTO: {        
            	// Any result other than RESULT_OK, including a cancel, shows the failure toast.
            	if (resultCode == RESULT_OK) {
            		Log.d(TAG, "PhotoUpload Success!!");
            	}
            	else {
            		Log.d(TAG, "PhotoUpload Failure!!");
            		Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
            	}           	
            }
        }
    }
    
    private File preparePhotoFile() throws IOException {
    	Log.d(TAG, "preparePhotoFile");
        File imageFile = createImageFile();
        // The path is recorded before the camera starts, so onSaveInstanceState and
        // onActivityResult can use it later.
        mCurPhotoPath = imageFile.getAbsolutePath();
        
        Log.d(TAG, "preparePhotoFile: " + mCurPhotoPath);
        
        return imageFile;
    }
    
    private File createImageFile() throws IOException {
    	Log.d(TAG, "createImageFile()");
        // The format uses the default locale and time zone, with one-second resolution. Two shots
        // in the same second share a prefix, and the generated part that createTempFile adds keeps
        // their names apart.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = IMG_FILE_PREFIX + timeStamp;
        File storageDir = getGalleryDir();
        // createTempFile adds generated characters between the prefix and ".jpg" and creates an
        // empty file. When storageDir is null, it uses the system's default temporary directory
        // instead.
        File imageFile = File.createTempFile(
            imageFileName,  /* prefix */
            JPEG_FILE_SUFFIX,         /* suffix */
            storageDir      /* directory */
        );
        
        Log.d(TAG, "  imageFile: " + imageFile.getAbsolutePath());
        return imageFile;
    }
    
    private String getGalleryName() {
    	return getString(R.string.gallery_name);
    }
    private File getGalleryDir() {
    	Log.d(TAG, "getGalleryDir()");
    	File storageDir = null;
    	
        // The album directory is used only when external storage is mounted read/write; otherwise
        // null is returned.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getGalleryName());
        	
            if (storageDir != null) {
                // mkdirs returns false when the directory already exists, so exists() tells that
                // case apart from a real failure. Null is returned only when the directory is
                // still missing after the attempt.
                if (! storageDir.mkdirs()) {
                    if (! storageDir.exists()){
                        Log.e(TAG, "  failed to create directory: " + storageDir.getAbsolutePath());
                        storageDir = null;
                    } else {
                        Log.d(TAG, "  succeeded to create directory: " + storageDir.getAbsolutePath());
                    }
                }
            }
        } else {
            Log.e(getString(R.string.app_name), "  External storage is not mounted READ/WRITE.");

        }
        
    	return storageDir;
    }
    
    private void saveCapturedPicture() {
    	// The path is null when file creation failed or was never done for this capture, and then
    	// there is nothing to scan.
    	if (mCurPhotoPath != null) {
    		addPictureToGallery();
    	}
    }
    
    private void addPictureToGallery() {
    	Log.d(TAG, "addPictureToGallery()");
    	
    	File f = new File(mCurPhotoPath);
    	Log.d(TAG, "  file: " + f.getAbsolutePath());
    	Uri fileUri = Uri.fromFile(f);
    	Log.d(TAG, "  fileUri: " + fileUri.toString());
    	// Broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE with the file Uri asks the media scanner to
    	// index the new JPEG so that gallery apps can list it.
    	Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    	mediaScanIntent.setData(fileUri);
    	this.sendBroadcast(mediaScanIntent);
    }

}
