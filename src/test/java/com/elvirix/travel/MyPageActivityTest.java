/*
 * Drives MyPageActivity under Robolectric against a StubServer that is started, with the seed user
 * signed in, before each test, then checks what the page shows and which screens its clicks start.
 * Most tests go through open(), which builds the page, waits for a header row plus two photo rows
 * and returns the header view. openHidden instead keeps the list from being laid out, so rows are
 * bound and scrolls fired only by the test. Assertions read back the server's records, marks,
 * sessions and files, and the preferences through LoginActivityTest's user and pref helpers.
 */
package com.elvirix.travel;

import static com.elvirix.travel.LoginActivityTest.pref;
import static com.elvirix.travel.LoginActivityTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elvirix.stub.StubServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** My page and its favourite users, signed in as the seed user, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MyPageActivityTest {

	/**
	 * The seed account's user name: the header shows it, the page passes it as the mode_id, myname
	 * and username extras, and the server keys its user record by it.
	 */
	private static final String ME = "traveler@example.com";
	/**
	 * Reassigned when a test stops the server and brings up a new one, so later reads go to the
	 * live instance.
	 */
	private StubServer mServer;
	/**
	 * Set by open() or openHidden(); the helpers below read it and the list, so one of those must
	 * run first.
	 */
	private MyPageActivity mPage;
	private ListView mList;

	@Before
	public void signIn() {
		// The server comes up before sign-in, so every test begins with its own seed data and the
		// seed user's session.
		mServer = Server.up();
		Server.signIn();
	}

	/** My page with its header and the user's two photos. */
	private View open() {
		// setup() runs create, start, resume and visible in one call, so the page starts loading
		// as soon as it is built.
		mPage = Robolectric.buildActivity(MyPageActivity.class).setup().get();
		mList = mPage.findViewById(R.id.list_view);
		// The adapter is set after the server answers, so the check guards against null before
		// counting: three rows are the header and the seed user's two photos.
		Server.await(() -> mList.getAdapter() != null && mList.getAdapter().getCount() == 3);
		// Makes the shadow list build its item views so clicks by position reach real rows.
		shadowOf(mList).populateItems();
		// Position 0 is the header; getting it straight from the adapter gives a view whose fields
		// can be read and whose buttons can be clicked.
		return mList.getAdapter().getView(0, null, mList);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the action, then pops the next started intent and returns its class name; it fails with
	 * a null pointer if the action started nothing.
	 */
	private String started(Runnable action) {
		action.run();
		return shadowOf(mPage).getNextStartedActivity().getComponent().getClassName();
	}

	/** Opens the settings popup and picks an entry. */
	private void setting(int item) {
		// The same image view anchors the settings popup here and serves as the confirm button
		// once a field is being edited, as the edit tests rely on.
		mPage.findViewById(R.id.imgviewOperation).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's item listener directly with the item found by id, without showing the
		// popup.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
	}

	@Test
	public void headerPhotosAndFavourites() {
		View h = open();
		assertEquals(ME, text(h, R.id.txtviewUserName));
		assertEquals("小明", text(h, R.id.editTextNickName));
		assertEquals("爱旅行，爱拍照", text(h, R.id.editTextSignature));
		// Likes, favourites and the four counts below come from the stub server's seed data for
		// this user.
		assertEquals("3", text(h, R.id.txtviewUserLikeCount));
		assertEquals("2", text(h, R.id.txtviewUserFavoritesCount));
		// The coupon price is the amount followed by the yuan string resource.
		assertEquals("20" + mPage.getString(R.string.yuan), text(h, R.id.txtviewUserCouponPrice));
		assertEquals("2", text(h, R.id.txtviewCityCount));
		assertEquals("1", text(h, R.id.txtviewAttractionCount));
		assertEquals("1", text(h, R.id.txtviewUserCount));
		assertEquals("1", text(h, R.id.txtviewPhotoCount));
		// The avatar image loads separately from the text fields, so it gets its own wait.
		Server.await(() -> ((ImageView) h.findViewById(R.id.imgviewUser)).getDrawable() != null);

		// the header row opens nothing; a photo opens its page
		mList.performItemClick(h, 0, 0);
		// A click on the header row starts no activity at all.
		assertNull(shadowOf(mPage).getNextStartedActivity());
		// Row 1 is the first photo, id 5; the extras tell the photo page it belongs to the my-page
		// list of this user.
		mList.performItemClick(null, 1, 1);
		Intent photo = shadowOf(mPage).getNextStartedActivity();
		assertEquals(PhotoDetailActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals("mypage", photo.getStringExtra("mode"));
		assertEquals(ME, photo.getStringExtra("mode_id"));
		assertEquals(5, photo.getIntExtra("id", 0));

		// The city and attraction buttons both carry a mypage extra, which tells the started
		// screen which favourites to list.
		h.findViewById(R.id.imgbtnCity).performClick();
		Intent city = shadowOf(mPage).getNextStartedActivity();
		assertEquals(ChinaMainActivity.class.getName(), city.getComponent().getClassName());
		assertEquals("myfavorite_city", city.getStringExtra("mypage"));
		h.findViewById(R.id.imgbtnAttraction).performClick();
		assertEquals("myfavorite_attraction", shadowOf(mPage).getNextStartedActivity().getStringExtra("mypage"));
		assertEquals(PhotoDisplayActivity.class.getName(), started(() -> h.findViewById(R.id.imgbtnPhoto).performClick()));
		assertEquals(MyCouponActivity.class.getName(),
				started(() -> h.findViewById(R.id.imgviewUserCoupon).performClick()));
	}

	@Test
	public void favouriteUsersOpenTheirPage() {
		// The favourite-users button starts a list screen; Server.activityClass gives its class so
		// it can be built with that same intent and read its extras.
		View h = open();
		h.findViewById(R.id.imgbtnUser).performClick();
		Intent i = shadowOf(mPage).getNextStartedActivity();
		Activity users = Robolectric.buildActivity(Server.activityClass(i), i).setup().get();
		ListView list = users.findViewById(R.id.list_view);
		// The seed user has one favourite user, so the list holds one row.
		Server.await(() -> list.getAdapter().getCount() == 1);
		assertEquals(users.getString(R.string.favorites_user), text(users.getWindow().getDecorView(), R.id.textTitle));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("莉莉", text(row, R.id.txtviewNickName));
		// A click on that row opens that user's page by user name.
		list.performItemClick(row, 0, 0);
		Intent page = shadowOf(users).getNextStartedActivity();
		assertEquals(UserMainActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("lily@example.com", page.getStringExtra("username"));
	}

	@Test
	public void editNicknameAndSignatureRefusingEmptyOne() {
		open();
		// The operation image view doubles as the confirm button while a field is edited.
		View ok = mPage.findViewById(R.id.imgviewOperation);
		setting(R.id.menu_changenickname);
		EditText nickname = mPage.findViewById(R.id.editTextNickName);
		// A nickname of a single space counts as empty and is refused with the nickname_notempty
		// toast.
		nickname.setText(" ");
		ok.performClick();
		assertEquals(mPage.getString(R.string.nickname_notempty), ShadowToast.getTextOfLatestToast());
		nickname.setText("大明");
		ok.performClick();
		// The success toast appears only after the server answers, hence the wait.
		Server.await(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("大明", user(mServer, ME).get("nickname"));
		setting(R.id.menu_feedback);
		// The feedback screen gets the new nickname, so the page's own copy changed along with the
		// server's.
		assertEquals("大明", shadowOf(mPage).getNextStartedActivity().getStringExtra("nickname"));

		// Cleared so the wait below cannot be satisfied by the nickname's earlier success toast.
		ShadowToast.reset();
		setting(R.id.menu_changesign);
		((EditText) mPage.findViewById(R.id.editTextSignature)).setText("下一站，西湖");
		ok.performClick();
		Server.await(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("下一站，西湖", user(mServer, ME).get("signature"));
	}

	@Test
	public void editNicknameAfterComingBackFromAPhoto() {
		View h = open();
		// the photo's page was left with the photo made a favourite: the header's count follows
		mServer.marks.add("fav|photo|5|" + ME);
		// The photo page's result says the photo at list position 2, id 5, changed; the mark added
		// above makes the server count it as a favourite.
		shadowOf(mPage).callOnActivityResult(MyPageActivity.PHOTOID_REQUEST, Activity.RESULT_OK,
				new Intent().putExtra("position", 2).putExtra("photoID", 5));
		// The photo count going from 1 to 2 shows the page reloaded its header after the result.
		Server.await(() -> "2".equals(text(h, R.id.txtviewPhotoCount)));
		setting(R.id.menu_changenickname);
		((EditText) mPage.findViewById(R.id.editTextNickName)).setText("大明");
		mPage.findViewById(R.id.imgviewOperation).performClick();
		Server.await(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// The edit made after that reload still reaches the server.
		assertEquals("大明", user(mServer, ME).get("nickname"));
	}

	/** My page with its list not laid out (only the test binds rows and scrolls), once it holds rows items. */
	private void openHidden(int rows) {
		// Only create runs here, so the list can be hidden before start and resume.
		ActivityController<MyPageActivity> c = Robolectric.buildActivity(MyPageActivity.class).create();
		mList = c.get().findViewById(R.id.list_view);
		// A GONE list is never laid out, so the adapter binds rows and the scroll listener fires
		// only when the test calls them.
		mList.setVisibility(View.GONE);
		c.start().resume().visible();
		Server.await(() -> mList.getAdapter() != null && mList.getAdapter().getCount() == rows);
	}

	@Test
	public void photosWhoseImageFailsAreDropped() {
		// Every photo points at a file that does not exist, so each image load fails.
		for (Map<String, String> p : mServer.photos) {
			p.put("file", "missing.png");
		}
		openHidden(3);
		// both rows are bound, then their image fails
		mList.getAdapter().getView(1, null, mList);
		mList.getAdapter().getView(2, null, mList);
		Server.await(() -> mList.getAdapter().getCount() == 1);
	}

	/** Eight more photos of mine on the server, copies of the first. */
	private void addPhotos() {
		// Ids 100 to 107: eight copies of the first photo, so the user has ten photos in all.
		for (int id = 100; id < 108; id++) {
			Map<String, String> p = new HashMap<>(mServer.photos.get(0));
			p.put("id", String.valueOf(id));
			mServer.photos.add(p);
		}
	}

	@Test
	public void photosPageOnAfterAFailedRequest() {
		addPhotos();
		openHidden(8); // the header and the first seven of ten photos
		// Taken before the server stops, so the test can fire scrolls itself.
		AbsListView.OnScrollListener scroll = shadowOf(mList).getOnScrollListener();
		mServer.stop();
		// First visible item 0, five visible, eight in total; with the server down the request for
		// more fails and the page shows the network problem toast.
		scroll.onScroll(mList, 0, 5, 8);
		String problem = mList.getContext().getString(R.string.network_connection_problem);
		Server.await(() -> problem.equals(ShadowToast.getTextOfLatestToast()));
		// the server is back: the next scroll loads the rest
		mServer = Server.up();
		addPhotos();
		scroll.onScroll(mList, 0, 5, 8);
		// Eleven rows: the header plus all ten photos, the three missing ones loaded by this
		// scroll.
		Server.await(() -> mList.getAdapter().getCount() == 11);
	}

	@Test
	public void avatarPictureThatCannotBeReadKeepsThePage() throws IOException {
		View h = open();
		// no camera when no photo file can be made
		Gallery.noAlbum();
		h.findViewById(R.id.imgviewUser).performClick();
		// Choice 0 is the camera: with no file to shoot into, the page shows upload_camera_error
		// and starts nothing for a result.
		Gallery.choose(0);
		assertEquals(mPage.getString(R.string.upload_camera_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mPage).getNextStartedActivityForResult());
		// an album picture the media store has no file for: the upload screen gets its uri
		h.findViewById(R.id.imgviewUser).performClick();
		// Choice 1 is the album; the result hands back a content uri with no file behind it.
		Gallery.choose(1);
		Uri cloud = Uri.parse("content://com.example.cloud/photo/1");
		shadowOf(mPage).callOnActivityResult(shadowOf(mPage).getNextStartedActivityForResult().requestCode,
				Activity.RESULT_OK, new Intent().setData(cloud));
		// The page stays open and passes the uri to the upload screen as its data.
		assertFalse(mPage.isFinishing());
		Intent upload = shadowOf(mPage).getNextStartedActivityForResult().intent;
		assertEquals(cloud, upload.getData());
		// The upload screen built from that intent finishes itself instead of crashing the flow.
		assertTrue(Robolectric.buildActivity(PhotoUploadActivity.class, upload).setup().get().isFinishing());
	}

	@Test
	public void avatarFromCameraIsUploaded() throws IOException {
		View h = open();
		h.findViewById(R.id.imgviewUser).performClick();
		Gallery.choose(0);
		// The camera choice starts an image-capture intent for a result.
		IntentForResult shot = shadowOf(mPage).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		Gallery.shoot();
		// The camera's result carries no data intent.
		shadowOf(mPage).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
		// Accepting the dialog starts the upload.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Server.await(() -> shadowOf(mPage).peekNextStartedActivityForResult() != null);
		// Server.runForResult runs the started upload screen and returns it, so the server record
		// and stored file can be checked next.
		assertEquals(PhotoUploadActivity.class, Server.runForResult(mPage).getClass());
		String img = user(mServer, ME).get("img");
		// The avatar is stored under user/ with a numeric name and a .jpg ending, and the server
		// holds a file under the same key.
		assertTrue(img, img.matches("user/\\d+\\.jpg"));
		assertTrue(mServer.files.containsKey(img));
		assertEquals(ME, pref("myname"));
	}

	@Test
	public void settingsOpenScreensAndLogoutClearsPrefs() {
		open();
		// The order and coupon menu entries open their screens.
		assertEquals(MyOrderingActivity.class.getName(), started(() -> setting(R.id.menu_orderinfo)));
		assertEquals(MyCouponActivity.class.getName(), started(() -> setting(R.id.menu_couponinfo)));
		setting(R.id.menu_feedback);
		Intent feedback = shadowOf(mPage).getNextStartedActivity();
		assertEquals(UserFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
		assertEquals(ME, feedback.getStringExtra("myname"));

		// A session is added so its removal by logout can be seen.
		mServer.sessions.add(ME);
		setting(R.id.menu_logout);
		// The negative button cancels: after the main looper runs, the user is still in the
		// preferences.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ME, pref("myname"));
		setting(R.id.menu_logout);
		// Confirming logs out: once the page finishes, the three preferences are empty, the server
		// session is gone and the page has set RESULT_OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Server.await(mPage::isFinishing);
		assertEquals("", pref("myname"));
		assertEquals("", pref("nickname"));
		assertEquals("", pref("logintype"));
		assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
		assertFalse(mServer.sessions.contains(ME));
		assertEquals(Activity.RESULT_OK, shadowOf(mPage).getResultCode());
	}
}
