/*
 * Shrinks an image file to fit upload bounds picked by the "user" flag, optionally rotates it, and
 * saves it as an 80-quality JPEG in a given directory, returning the new path. postProcess reads
 * the dimensions through the header-only decoders, computes a target size, decodes with
 * subsampling, scales, rotates, then writes the file. The target size, file name, path and byte
 * size go into static fields that the getters read afterwards. The getters therefore reflect only
 * the latest call, and before any call they give "0" or null.
 */
package com.elvirix.runaway;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class PhotoProcess {

	private static final String TAG = "PhotoProcess";
	
	/**
	 * Target size from the latest postProcess; each call overwrites both.
	 */
	private static Double newWidth=0.0;
	private static Double newHeight=0.0;
	
	/**
	 * Set while saving; the getters return them as stored.
	 */
	private static String newFileSize=null;
	private static String newFileName=null;
	private static String newPathFileName=null;
	
	/*
	 *  === post processes ===
	 *  1. resize to fit the upload bounds
	 *      - according to the orientation
	 *  2. rotate if necessary
	 *  3. save as JPEG into outPath
	 *  
	 *  returns the saved path, or null if the image can't be decoded or the file can't be opened
	 */
	
	public static String postProcess(String userORphoto, 
										String inFile, String outPath,
										int rotateDegree){

		// setup target photo size
		    	    
	    Double orgWidth = (double) getBitmapOfWidth(inFile);
	    Double orgHeight = (double) getBitmapOfHeight(inFile);
	    
		Double orgRatio = orgWidth / orgHeight;
			
		Log.d(TAG, "  original: "+ orgWidth+" x "+ orgHeight + " [ratio: "+ orgRatio+"]");
		

		Double largeW =0.0, largeH=0.0;
		Double smallW =0.0, smallH=0.0;
		Double largeRatio =0.0, smallRatio=0.0;

		// Any value other than exactly "user" selects the photo bounds. The small pair is the
		// large pair turned on its side and is used for portrait input.
		if (userORphoto.equals("user") ){
			largeW = GlobalConstant.UPLOAD_USER_LONG;
			largeH = GlobalConstant.UPLOAD_USER_SHORT;
			largeRatio = GlobalConstant.UPLOAD_USER_LONG / GlobalConstant.UPLOAD_USER_SHORT;
			smallW = GlobalConstant.UPLOAD_USER_SHORT;
			smallH = GlobalConstant.UPLOAD_USER_LONG;
			smallRatio = GlobalConstant.UPLOAD_USER_SHORT / GlobalConstant.UPLOAD_USER_LONG;
		}
		else{
			largeW = GlobalConstant.UPLOAD_PHOTO_LONG;
			largeH = GlobalConstant.UPLOAD_PHOTO_SHORT;
			largeRatio = GlobalConstant.UPLOAD_PHOTO_LONG /GlobalConstant.UPLOAD_PHOTO_SHORT;
			smallW = GlobalConstant.UPLOAD_PHOTO_SHORT;
			smallH = GlobalConstant.UPLOAD_PHOTO_LONG;
			smallRatio = GlobalConstant.UPLOAD_PHOTO_SHORT / GlobalConstant.UPLOAD_PHOTO_LONG;
		}
		
	
		// A ratio of exactly 1.0 (square) takes the portrait branch. Images already inside the
		// bounds keep their size; otherwise the side that overflows more is pinned. E.g. with
		// bounds 1280x960 (ratio 1.33), 4000x2000 (ratio 2) pins the width, giving 1280x640, while
		// 3000x2800 (ratio 1.07) pins the height, giving about 1028.6x960.
		if (orgRatio >1.0){	// landscape mode	
			if ((orgWidth <= largeW) && (orgHeight <= largeH)){
				newWidth = orgWidth;
				newHeight = orgHeight;
			}
			else{
				if (largeRatio > orgRatio){
					newWidth = largeH * orgRatio;
					newHeight = largeH;
				}else{
					newWidth = largeW;
					newHeight = largeW / orgRatio;
				}
			}
		}
		else{	// portrait mode
			if ((orgWidth <= smallW) && (orgHeight <= smallH)){
				newWidth = orgWidth;
				newHeight = orgHeight;
			}
			else{
				// A portrait image narrower than the bounds' ratio is limited by its height,
				// otherwise by its width.
				if (smallRatio > orgRatio) {
					newWidth = smallH * orgRatio;
					newHeight = smallH;
				}else{
					newWidth = smallW;
					newHeight = smallW / orgRatio;
				}
			}
		}

		Double newRatio = newWidth / newHeight;

		Log.d(TAG, "  resized: "+ newWidth+" x "+ newHeight + " [ratio:"+ newRatio + "]");
		

		Calendar now = Calendar.getInstance();

		long time = now.getTimeInMillis();
		Log.d(TAG, "  ***** before resizing ["+ time+"]");
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// Integer subsampling factor, truncated: 4000/1280 = 3.125 gives 3, so the decoded bitmap
		// stays at least as large as the target and createScaledBitmap then sets the exact size.
		// Images kept at their own size get 1.
		if (orgRatio >1.0)
			options.inSampleSize = (int) (orgWidth / newWidth);
		else
			options.inSampleSize = (int) (orgHeight / newHeight);
		
		Bitmap orgBitmap = BitmapFactory.decodeFile(inFile, options);

		// This is null when the file cannot be decoded, and nothing has been written yet at this
		// point. The scaling below truncates the doubles, so 1028.6 becomes 1028.
		if (orgBitmap == null) {
			 Log.e(TAG, "decodeResource returned null");
			 return null;
		 }

		// scale bitmap to new size
		Bitmap bitmap = Bitmap.createScaledBitmap(orgBitmap, newWidth.intValue(), newHeight.intValue(), true);

		Log.d(TAG, "orientation : " + rotateDegree);
		// Rotation comes after scaling, so a 90 or 270 degree turn makes the saved file's width
		// and height the reverse of newWidth and newHeight.
		if ( rotateDegree != 0) {

			// rotate bitmap accordingly
			bitmap = rotate(bitmap, rotateDegree);
		}
		
		now = Calendar.getInstance();
		time = now.getTimeInMillis();
		Log.d(TAG, "  ***** after resizing ["+ time+"]");

	
		// save to file
		newFileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
		Log.d(TAG, "  newFileName: " + newFileName);
		
		// A slash is always inserted between outPath and the time-based name.
		newPathFileName = outPath.concat("/" + newFileName);
		
		File fileCacheItem = new File(newPathFileName);
		OutputStream out = null; 
		
		// A failure to create the file is only printed; opening the stream below decides whether
		// saving goes on, and a failure there returns null.
		try {
			fileCacheItem.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		} 
				
		try {
			out = new FileOutputStream(fileCacheItem);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		
		// The path is returned whether compress succeeds or not, and only the log tells the two
		// apart. The finally closes the stream even if compress throws.
		try {
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)){
				Log.d(TAG, "  compress succeeded");
			}
			else
				Log.d(TAG, "  compress failed");
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// get file size
		newFileSize = String.valueOf(fileCacheItem.length());
		
		Log.d(TAG, "  newPathFileName: " + newPathFileName +"  size: "+ newFileSize);
		
		Calendar CalAfterComp = Calendar.getInstance();
		long afterComp = CalAfterComp.getTimeInMillis();
		Log.d(TAG, "  ***** after compress [" + afterComp +"]");
		
		// Both bitmaps are freed before returning, so callers receive only the path.
		if (orgBitmap != null)
			orgBitmap.recycle();
		if (bitmap != null)
			bitmap.recycle();
		
		return newPathFileName;
	}
	
	/**
	 * Rotates about the bitmap centre into a new bitmap sized to fit the turned image, e.g.
	 * 1280x960 at 90 degrees becomes 960x1280. The input is recycled when a new bitmap is made, so
	 * callers must use only the returned one. A zero angle, a null bitmap or running out of memory
	 * returns the input unchanged.
	 */
	public static Bitmap rotate(Bitmap bitmap, int rotateDegree) {
	    
		Matrix matrix = new Matrix();

	    if (rotateDegree != 0 && bitmap != null) {
	    	
	    		matrix.setRotate(rotateDegree, (float)bitmap.getWidth()/2, (float)bitmap.getHeight()/2);
	        
	    		try {
	    			Bitmap resulted_bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	    			Log.d(TAG, "        bitmap - width:"+ bitmap.getWidth() + " height:" + bitmap.getHeight());
	    			Log.d(TAG, "rotated bitmap - width:"+ resulted_bitmap.getWidth() + " height:" + resulted_bitmap.getHeight());
	    			if (bitmap != resulted_bitmap) {
	    				bitmap.recycle();
	    				bitmap = resulted_bitmap;
	    			}
	    		} catch (java.lang.OutOfMemoryError ex){
    			ex.printStackTrace();
    		}
	    	}
	    
	    return bitmap;
	}
	
	/**
	 * Map EXIF orientation values to degrees.
	 * 
	 * @param orientation The orientation.
	 * @return The number of degrees.
	 */
	@SuppressWarnings("unused")
	public int exifOrientationToDegrees(int orientation) {
	    
		// Flipped, normal and undefined orientations all fall through to 0. Unlike the rest of the
		// class, this is an instance method.
		if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
	        return 90;
	    }
	    else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
	        return 180;
	    }
	    else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
	        return 270;
	    }
	    
	    return 0;
	}
	
	/**
	 * Reads only the image header (inJustDecodeBounds), so no pixel memory is allocated; any
	 * exception leaves 0.
	 */
	public static int getBitmapOfWidth(String fileName){

	    int origWidth = 0;
		try {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
        
	        BitmapFactory.decodeFile(fileName, options);
	        origWidth = options.outWidth;
			
		} catch (Exception e) {}

		return origWidth;
	}
	
	/**
	 * Same header-only read as getBitmapOfWidth but for the height, so postProcess parses the
	 * header twice.
	 */
	public static int getBitmapOfHeight(String fileName){

		int origHeight = 0;
		try {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
        	        
	        BitmapFactory.decodeFile(fileName, options);
	        origHeight = options.outHeight;
			
		} catch (Exception e) {}

		return origHeight;
	}

	/**
	 * Truncated to whole pixels, e.g. 1028.6 gives "1028", the same size that was passed to
	 * createScaledBitmap.
	 */
	public static String getNewWidth(){
	    
		return String.valueOf(newWidth.intValue());
	}
	
	public static String getNewHeight(){
	    
		return String.valueOf(newHeight.intValue());
	}

	public static String getNewFileName(){
		
		return newFileName;
	}

	public static String getNewFileSize(){
		
		return newFileSize;
	}
	
}
