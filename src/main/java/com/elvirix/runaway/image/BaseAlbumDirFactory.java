/*
 * Names an album directory by joining, as plain strings, the external storage root, "/dcim/" and
 * the album name. The directory is only named, not created.
 */
package com.elvirix.runaway.image;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

	// Standard storage location for digital camera files
	private static final String CAMERA_DIR = "/dcim/";
	private static final String TAG = "TestCamera";
	
	@Override
	public File getAlbumStorageDir(String albumName) {
		Log.d(TAG, "getAlbumStorageDir()");
		File file = new File(Environment.getExternalStorageDirectory()
			+ CAMERA_DIR + albumName);
		
		Log.d(TAG, "  file: " + file.getAbsolutePath());
		
		return file;
		
	}

}
