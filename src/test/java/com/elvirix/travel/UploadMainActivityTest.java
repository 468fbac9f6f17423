package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.stub.StubServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

/** Photo upload from the upload screen and from PhotoMainActivity, with the device's camera, gallery and media store played by the test. */
@RunWith(RobolectricTestRunner.class)
public class UploadMainActivityTest {

	/** The media store: one picture, found by the scanner and by its content URI. */
	public static class MediaStoreProvider extends ContentProvider {
		static final Uri PICTURE = Uri.parse("content://media/external/images/media/7");
		static File sFile;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { Media._ID, Media.DATE_TAKEN, Media.SIZE, Media.WIDTH,
					Media.HEIGHT, Media.LATITUDE, Media.LONGITUDE, Media.ORIENTATION, Media.DATA });
			c.addRow(new Object[] { 7, 1400000000000L, sFile.length(), 64, 48, 30.25, 120.15, 0, sFile.getPath() });
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) { // the scanner's scan_file
			sFile = new File(arg);
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, PICTURE);
			return b;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private StubServer mServer;
	private Context mApp;

	@Before
	public void signInWithCameraAndGallery() {
		mServer = Server.up();
		mApp = RuntimeEnvironment.getApplication();
		for (String[] kv : new String[][] { { "myname", "traveler@example.com" }, { "nickname", "小明" }, { "logintype", "email" } }) {
			mApp.getSharedPreferences(kv[0], Context.MODE_MULTI_PROCESS).edit().putString(kv[0], kv[1]).commit();
		}
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		for (Intent i : new Intent[] { new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new Intent(Intent.ACTION_PICK).setType("image/*") }) {
			ResolveInfo r = new ResolveInfo();
			r.activityInfo = new ActivityInfo();
			r.activityInfo.packageName = "com.android.gallery3d";
			r.activityInfo.name = "Picker";
			shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(i, r);
		}
	}

	/** Writes the picture the camera took or the gallery holds. */
	private static void picture(File f) throws Exception {
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
		MediaStoreProvider.sFile = f;
		ShadowMediaStore.setStubBitmapForThumbnails(BitmapFactory.decodeFile(f.getPath()));
	}

	/** Previews the picture in the started PhotoUploadActivity, uploads it with a comment, and lets UpyunActivity store it. */
	private PhotoUploadActivity upload(Activity caller, String comment) {
		Intent i = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals("photo", i.getStringExtra("mode"));
		PhotoUploadActivity up = Robolectric.buildActivity(PhotoUploadActivity.class, i).setup().get();
		ImageView preview = up.findViewById(R.id.thumbnail);
		Server.await(() -> preview.getDrawable() instanceof ImageHelper);
		((EditText) up.findViewById(R.id.editComments)).setText(comment);
		up.findViewById(R.id.ImgbtnUploadPhoto).performClick();
		Server.await(() -> shadowOf(up).peekNextStartedActivityForResult() != null);
		assertEquals(UpyunActivity.class, Server.runForResult(up).getClass());
		Server.await(up::isFinishing);
		shadowOf(caller).receiveResult(i, shadowOf(up).getResultCode(), null);
		return up;
	}

	private static JSONObject first(Activity a, int list) {
		ListView l = a.findViewById(list);
		Server.await(() -> l.getAdapter() != null && l.getAdapter().getCount() > 1);
		return (JSONObject) l.getAdapter().getItem(1);
	}

	@Test
	public void cameraPhotoOfChosenAttractionIsUploadedAndListed() throws Exception {
		UploadMainActivity a = Robolectric.buildActivity(UploadMainActivity.class).setup().get();
		Server.await(() -> ((TextView) a.findViewById(R.id.txtviewNickName)).getText().toString().equals("小明"));
		assertEquals("traveler@example.com", ((TextView) a.findViewById(R.id.txtviewUserName)).getText().toString());

		((EditText) a.findViewById(R.id.editTxtSearch)).setText("西湖");
		ListView found = a.findViewById(R.id.listview);
		Server.await(() -> found.getAdapter().getCount() == 1);
		found.performItemClick(null, 0, 0);
		assertEquals("西湖", ((EditText) a.findViewById(R.id.editTxtSearch)).getText().toString());
		UploadMainActivity again = Robolectric.buildActivity(UploadMainActivity.class).setup().get();
		assertEquals("西湖", ((EditText) again.findViewById(R.id.editTxtSearch)).getText().toString()); // remembered

		a.findViewById(R.id.btnTakePhoto).performClick();
		picture(MediaStoreProvider.sFile); // the file the app chose, which the host handed the camera as a media URI
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(upload(a, "湖边的傍晚")).getResultCode());

		Map<String, String> photo = mServer.photos.get(mServer.photos.size() - 1);
		assertEquals("6", photo.get("id"));
		assertEquals("4", photo.get("attraction"));
		assertEquals("湖边的傍晚", photo.get("comments"));
		assertTrue(mServer.files.get(photo.get("file")).length > 0);

		// the new photo is the newest in Latest, the attraction's list and the user's photos
		PhotoDisplayActivity feed = Robolectric.buildActivity(PhotoDisplayActivity.class).setup().get();
		ListView list = feed.findViewById(R.id.listview);
		View latest = shadowOf(list).getHeaderViews().get(0).findViewById(R.id.imgbtnLatest);
		Server.await(() -> latest.performClick() && latest.isSelected());
		Server.await(() -> first(feed, R.id.listview).optString("mode").equals("latest"));
		assertEquals(6, first(feed, R.id.listview).getInt("id"));
		assertTrue(first(feed, R.id.listview).getString("photo_path").endsWith(photo.get("file")));
		Intent place = new Intent(mApp, AttractionActivity.class).putExtra("id", "4").putExtra("name", "西湖");
		assertEquals(6, first(Robolectric.buildActivity(AttractionActivity.class, place).setup().get(), R.id.list_view).getInt("id"));
		Intent user = new Intent(mApp, UserMainActivity.class).putExtra("username", "traveler@example.com");
		assertEquals(6, first(Robolectric.buildActivity(UserMainActivity.class, user).setup().get(), R.id.list_view).getInt("id"));
	}

	@Test
	public void withoutAttractionNoPickerStartsAndCancelledPickersSaySo() {
		UploadMainActivity a = Robolectric.buildActivity(UploadMainActivity.class).setup().get();
		for (int button : new int[] { R.id.btnTakePhoto, R.id.btnSelectImageGallery }) {
			a.findViewById(button).performClick();
			assertEquals(a.getString(R.string.choose_attraction), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(a).getNextStartedActivityForResult());
		}

		// with an attraction chosen before
		mApp.getSharedPreferences("attractionID", Context.MODE_MULTI_PROCESS).edit().putString("attractionID", "1").commit();
		mApp.getSharedPreferences("attractionName", Context.MODE_MULTI_PROCESS).edit().putString("attractionName", "故宫").commit();
		UploadMainActivity b = Robolectric.buildActivity(UploadMainActivity.class).setup().get();
		int[][] cases = { { R.id.btnTakePhoto, R.string.upload_camera_cancel }, { R.id.btnSelectImageGallery, R.string.upload_gallery_cancel } };
		for (int[] c : cases) {
			b.findViewById(c[0]).performClick();
			shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
			assertEquals(b.getString(c[1]), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(b).getNextStartedActivityForResult());
		}
	}

	@Test
	public void photoMainUploadsAGalleryPicture() throws Exception {
		PhotoMainActivity a = Robolectric.buildActivity(PhotoMainActivity.class).setup().get();
		a.findViewById(R.id.btnSelectImageGallery).performClick();
		picture(new File(mApp.getCacheDir(), "gallery.jpg"));
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(MediaStoreProvider.PICTURE));
		upload(a, "");
		assertNotEquals("图片上传失败", ShadowToast.getTextOfLatestToast());
		assertEquals(6, mServer.photos.size());
		assertTrue(mServer.files.containsKey(mServer.photos.get(5).get("file")));
	}
}
