/*
 * Names an album directory inside the shared public Pictures directory of external storage. The
 * File is only built, not created on disk.
 */
package com.elvirix.runaway.image;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {
	private static final String TAG = "TestCamera";
	
	@Override
	public File getAlbumStorageDir(String albumName) {
		Log.d(TAG, "getAlbumStorageDir()");
		
		File file = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), albumName);
		
		Log.d(TAG, "  file: " + file.getAbsolutePath());
		
		return file;
	}

}
