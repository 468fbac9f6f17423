/*
 * Drives photo uploads end to end against the stub server as the signed-in seed user. The upload
 * helper takes the PhotoUploadActivity that a screen started for a result, waits for its preview,
 * submits a comment, hosts UpyunActivity through Server.runForResult and hands the upload screen's
 * result code back to the caller. Tests then check the stub's photo records and stored files and
 * the lists that show the new photo; others cover cancelled pickers, a missing attraction, failed
 * uploads, search answers arriving out of order and helper edge cases.
 */
package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.runaway.PhotoProcess;
import com.elvirix.runaway.util.Utils;
import com.elvirix.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** Photo upload from the upload screen and from PhotoMainActivity, with the device's camera, gallery and media store played by the test. */
@RunWith(RobolectricTestRunner.class)
public class UploadMainActivityTest {

	private StubServer mServer;
	private Context mApp;

	@Before
	public void signInWithCameraAndGallery() {
		// Each test starts from the stub's seed state of five photos, so the next upload gets id
		// 6.
		mServer = Server.up();
		mApp = RuntimeEnvironment.getApplication();
		Server.signIn();
		Gallery.install();
	}

	/** Previews the picture in the started PhotoUploadActivity, uploads it with a comment, and lets UpyunActivity store it. */
	private PhotoUploadActivity upload(Activity caller, String comment) {
		// Taking the request here removes it from the queue; the same intent is handed back in
		// receiveResult to match its request code.
		Intent i = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals("photo", i.getStringExtra("mode"));
		PhotoUploadActivity up = Robolectric.buildActivity(PhotoUploadActivity.class, i).setup().get();
		ImageView preview = up.findViewById(R.id.thumbnail);
		// Upload is only pressed once the thumbnail holds an ImageHelper drawable.
		Server.await(() -> preview.getDrawable() instanceof ImageHelper);
		((EditText) up.findViewById(R.id.editComments)).setText(comment);
		up.findViewById(R.id.ImgbtnUploadPhoto).performClick();
		// The upload goes through UpyunActivity, which is started for a result; runForResult hosts
		// it until it finishes and passes its result to the upload screen, which then finishes in
		// turn.
		Server.await(() -> shadowOf(up).peekNextStartedActivityForResult() != null);
		assertEquals(UpyunActivity.class, Server.runForResult(up).getClass());
		Server.await(up::isFinishing);
		// Only the result code is passed back, with no data.
		shadowOf(caller).receiveResult(i, shadowOf(up).getResultCode(), null);
		return up;
	}

	private static JSONObject first(Activity a, int list) {
		ListView l = a.findViewById(list);
		// The first photo sits at position 1, so the list must hold more than one entry before it
		// is read.
		Server.await(() -> l.getAdapter() != null && l.getAdapter().getCount() > 1);
		return (JSONObject) l.getAdapter().getItem(1);
	}

	@Test
	public void cameraPhotoOfChosenAttractionIsUploadedAndListed() throws Exception {
		UploadMainActivity a = Robolectric.buildActivity(UploadMainActivity.class).setup().get();
		// The nickname comes from the stored sign-in and is awaited rather than read at once.
		Server.await(() -> ((TextView) a.findViewById(R.id.txtviewNickName)).getText().toString().equals("小明"));
		assertEquals("traveler@example.com", ((TextView) a.findViewById(R.id.txtviewUserName)).getText().toString());

		((EditText) a.findViewById(R.id.editTxtSearch)).setText("西湖");
		ListView found = a.findViewById(R.id.listview);
		Server.await(() -> found.getAdapter().getCount() == 1);
		found.performItemClick(null, 0, 0);
		assertEquals("西湖", ((EditText) a.findViewById(R.id.editTxtSearch)).getText().toString());
		// A fresh screen shows the same attraction, so the choice outlives the activity.
		UploadMainActivity again = Robolectric.buildActivity(UploadMainActivity.class).setup().get();
		assertEquals("西湖", ((EditText) again.findViewById(R.id.editTxtSearch)).getText().toString()); // remembered

		a.findViewById(R.id.btnTakePhoto).performClick();
		Gallery.shoot(); // to the file the app chose, which the host handed the camera as a media URI
		// RESULT_OK arrives with no data, so the picture has to come from the file the app chose
		// and not from the returned intent.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(upload(a, "湖边的傍晚")).getResultCode());

		// The stub appends new photos, so the upload is the last record; attraction 4 is 西湖, as
		// the intent below shows.
		Map<String, String> photo = mServer.photos.get(mServer.photos.size() - 1);
		assertEquals("6", photo.get("id"));
		assertEquals("4", photo.get("attraction"));
		assertEquals("湖边的傍晚", photo.get("comments"));
		assertTrue(mServer.files.get(photo.get("file")).length > 0);

		// the new photo is the newest in Latest, the attraction's list and the user's photos
		PhotoDisplayActivity feed = Robolectric.buildActivity(PhotoDisplayActivity.class).setup().get();
		ListView list = feed.findViewById(R.id.listview);
		View latest = shadowOf(list).getHeaderViews().get(0).findViewById(R.id.imgbtnLatest);
		// The click is retried until the tab turns selected, since a tap may be ignored.
		Server.await(() -> latest.performClick() && latest.isSelected());
		// Waits until the first row comes from the Latest answer rather than the earlier Hotplace
		// one.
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
		// Without a stored attraction, both buttons only show a toast and start nothing.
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
			// A cancelled camera or gallery result gives its own toast and opens no upload screen.
			shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
			assertEquals(b.getString(c[1]), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(b).getNextStartedActivityForResult());
		}
	}

	@Test
	public void photoMainUploadsAGalleryPicture() throws Exception {
		PhotoMainActivity a = Robolectric.buildActivity(PhotoMainActivity.class).setup().get();
		a.findViewById(R.id.btnSelectImageGallery).performClick();
		// The gallery answers with the Uri that Gallery.add gives for the file.
		Uri picture = Gallery.add(new File(mApp.getCacheDir(), "gallery.jpg"));
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(picture));
		upload(a, "");
		assertNotEquals("图片上传失败", ShadowToast.getTextOfLatestToast());
		// Five seed photos plus this one; the new record is at index 5.
		assertEquals(6, mServer.photos.size());
		assertTrue(mServer.files.containsKey(mServer.photos.get(5).get("file")));
	}

	@Test
	public void searchListsOnlyTheLatestTextsMatches() {
		UploadMainActivity a = Robolectric.buildActivity(UploadMainActivity.class).setup().get();
		EditText search = a.findViewById(R.id.editTxtSearch);
		search.setText("西");
		// Both texts are set before the first answer arrives, so only the second text's matches
		// may remain.
		search.setText("西湖"); // typed before the first answer came
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ListView found = a.findViewById(R.id.listview);
		// No busy pool thread means every search task is done; the extra idle then runs anything
		// those tasks posted, so a late answer for 西 would show up in the count.
		Server.await(() -> pool.getActiveCount() == 0 && found.getAdapter().getCount() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, found.getAdapter().getCount());
	}

	@Test
	public void failedUploadsSaySoAndStoreNothing() throws Exception {
		File f = new File(mApp.getCacheDir(), "gallery.jpg");
		// The upload screen is started directly with the picture's Uri, without a picker.
		Intent i = new Intent(mApp, PhotoUploadActivity.class).setData(Gallery.add(f)).putExtra("mode", "photo");
		mServer.stop(); // no network
		PhotoUploadActivity up = Robolectric.buildActivity(PhotoUploadActivity.class, i).setup().get();
		up.findViewById(R.id.ImgbtnUploadPhoto).performClick();
		// The toast count covers the whole test: 1 after the first failure, 2 after the second.
		Server.await(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(up.getString(R.string.upload_error), ShadowToast.getTextOfLatestToast());

		mServer = Server.up();
		Files.write(f.toPath(), new byte[] { 1, 2, 3 }); // not a picture, which the device can't decode
		// With invalid data refused, decoding these three bytes fails as it would on a device.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		up = Robolectric.buildActivity(PhotoUploadActivity.class, i).setup().get();
		up.findViewById(R.id.ImgbtnUploadPhoto).performClick();
		Server.await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(up.getString(R.string.upload_error), ((TextView) up.findViewById(R.id.photoUploadStatus)).getText().toString());
		// After the failure the screen stays open and the stub still holds only its five seed
		// photos.
		assertFalse(up.isFinishing());
		assertEquals(5, mServer.photos.size());
	}

	/** The helpers' cases that no upload reaches. */
	@Test
	public void helpersTakeFractionalRatiosAndOddPaths() throws Exception {
		Activity a = Robolectric.buildActivity(PhotoMainActivity.class).setup().get();
		Bitmap tall = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		// From the same 300 by 400 source, a last argument of 1 gives the 3:4 upright 600 by 800,
		// and 0 gives the 4:3 720 by 540.
		Bitmap fit = BitMapUtils.getInstance(tall, a, 736, 1200, 3, 4, 1);
		assertEquals(600 + "x" + 800, fit.getWidth() + "x" + fit.getHeight());
		fit = BitMapUtils.getInstance(tall, a, 736, 1200, 3, 4, 0);
		assertEquals(720 + "x" + 540, fit.getWidth() + "x" + fit.getHeight());

		// The dot in the directory name is not taken for an extension, so an extensionless name
		// comes back whole.
		assertEquals("IMG_1", Utils.getFileName_Ext("/sdcard/Runaway.old/IMG_1"));
		File f = new File(mApp.getCacheDir(), "gallery.jpg");
		Gallery.add(f);
		// With a third path that the test never creates, postProcess returns null.
		assertNull(PhotoProcess.postProcess("photo", f.getPath(), new File(mApp.getCacheDir(), "gone").getPath(), 0));
	}
}
