package com.elvirix.travel;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowResolveInfo;

/** Test helper: the device's media store, holding one picture, and a camera and an album picker. */
public final class Gallery extends ContentProvider {
	private static final Uri PICTURE = Uri.parse("content://media/external/images/media/1");
	/**
	 * This is static so the provider instance set up by Robolectric and the static helpers share
	 * one file.
	 */
	private static File sFile;

	/** Puts the media store and the camera and album apps on the device. */
	static void install() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
				ShadowResolveInfo.newResolveInfo("camera", "com.example.camera", "com.example.camera.Shoot"));
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"),
				ShadowResolveInfo.newResolveInfo("album", "com.example.album", "com.example.album.Pick"));
		// Media store lookups by the app land in this class.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	/** Taps a row of the "choose photo" popup: 0 the camera, 1 the album. */
	static void choose(int row) {
		// install runs before the tap so both popup choices resolve to an app. The popup must
		// already be showing.
		install();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_remain_item);
		list.performItemClick(null, row, row);
	}

	/** Puts a picture in file and in the media store. */
	static Uri add(File file) throws IOException {
		sFile = file;
		return shoot();
	}

	/** No photo file can be made: a file stands where the app's album folder goes. */
	static void noAlbum() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted storage and a plain file named "Runaway" under Pictures mean no album directory
		// can be made at that path. The parent is made first so createNewFile succeeds.
		File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Runaway");
		album.getParentFile().mkdirs();
		album.createNewFile();
	}

	/** The camera writes a picture to the file that the media store was given. */
	static Uri shoot() throws IOException {
		// 400 by 300 matches the width and height columns in query.
		Bitmap bm = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLUE);
		try (OutputStream out = new FileOutputStream(sFile)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Any thumbnail asked of the media store is this blue bitmap.
		ShadowMediaStore.setStubBitmapForThumbnails(bm);
		return PICTURE;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "datetaken", "_size", "width", "height",
				"latitude", "longitude", "orientation" });
		// The row is the same for every uri, projection and selection. _size is read from the
		// file, so it counts the JPEG just written. sFile must be set first by add or call, or
		// this throws.
		c.addRow(new Object[] { 1, sFile.getAbsolutePath(), 1400000000000L, sFile.length(), 400, 300,
				30.25, 120.15, 0 });
		return c;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// The caller's argument is taken as the path of the file the camera will fill. Later query
		// and shoot calls use that file.
		sFile = new File(arg);
		Bundle b = new Bundle();
		b.putParcelable(Intent.EXTRA_STREAM, PICTURE); // scan_file
		return b;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Nothing is ever stored.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
