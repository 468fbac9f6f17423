package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.elvirix.stub.StubServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The photo feed (Hotplace / Latest) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PhotoDisplayActivityTest {

	/**
	 * Replaced when a test restarts the server, so later steps reach the running instance.
	 */
	private StubServer mServer;

	@Before
	public void up() {
		// Each test starts from the seed photos, whatever an earlier test added or stopped.
		mServer = Server.up();
	}

	/** The feed's list once it holds the header and the given number of photos. */
	static ListView feed(Activity a, int photos) {
		ListView list = a.findViewById(R.id.listview);
		// The adapter's count includes the header row, so 5 photos means a count of 6. The rows
		// come from an HTTP answer, so the list has to be polled.
		Server.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == photos + 1);
		return list;
	}

	static JSONObject item(ListView list, int position) {
		// Position 0 is the header, so photo rows start at position 1.
		return (JSONObject) list.getAdapter().getItem(position);
	}

	@Test
	public void feedOpensPhotoAndUserSwitchesTabsAndEndsWithErrormsg() throws Exception {
		PhotoDisplayActivity a = Robolectric.buildActivity(PhotoDisplayActivity.class).setup().get();
		ListView list = feed(a, 5);
		assertEquals(3, item(list, 1).getInt("id")); // most liked first
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("傍晚的杭州西湖", ((TextView) row.findViewById(R.id.txtviewComments)).getText().toString());
		View latest = shadowOf(list).getHeaderViews().get(0).findViewById(R.id.imgbtnLatest);
		list.performItemClick(null, 0, 0); // the header row opens nothing
		assertNull(shadowOf(a).getNextStartedActivity());

		// Position 2 is the second photo in Hotplace order, which is photo 1.
		list.performItemClick(null, 2, 0);
		Intent detail = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(PhotoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("hotplace", detail.getStringExtra("mode"));
		assertEquals(1, detail.getIntExtra("id", 0));
		PhotoDetailActivity d = Robolectric.buildActivity(PhotoDetailActivity.class, detail).setup().get();
		d.finish();
		// Handing back the detail screen's result makes the feed scroll back to the row that was
		// opened.
		shadowOf(a).receiveResult(detail, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		Server.await(() -> list.getFirstVisiblePosition() == 2);

		list.getAdapter().getView(1, null, list).findViewById(R.id.imgviewUser).performClick();
		Intent user = shadowOf(a).getNextStartedActivity();
		assertEquals(UserMainActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("lily@example.com", user.getStringExtra("username"));

		// at the last row, the end of the list shows the server's errormsg
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// With 5 photos at positions 1 to 5, this selects the last row.
		list.setSelection(5);
		Server.await(() -> {
			// Fired again on every pass, because the request for more rows only goes out from an
			// idle scroll at the end, and the toast only follows the server's answer.
			scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			return "没有更多内容了".equals(ShadowToast.getTextOfLatestToast());
		});

		// Latest (taps within 2 s of the last switch are ignored), and the user drags the list at once
		Server.await(() -> {
			// Tapping on every pass lets the first tap after the ignored window select the tab.
			latest.performClick();
			return latest.isSelected();
		});
		long t = SystemClock.uptimeMillis();
		// A downward finger move of 100 px, sent while Latest is still loading. The feed must
		// still end up showing Latest's rows.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		// Both tabs hold 5 photos, so the count alone can't tell them apart. The row's "mode"
		// shows which tab the rows came from.
		Server.await(() -> list.getAdapter().getCount() == 6 && item(list, 1).optString("mode").equals("latest"));
		assertEquals(5, item(list, 1).getInt("id")); // newest first
	}

	@Test
	public void myPageModeListsTheFavouritePhotosWithoutTabs() {
		Context app = RuntimeEnvironment.getApplication();
		// As the app stores it: one preferences file per key, named after that key.
		app.getSharedPreferences("myname", Context.MODE_MULTI_PROCESS).edit().putString("myname", "traveler@example.com").commit();
		Intent i = new Intent(app, PhotoDisplayActivity.class).putExtra("mode", "mypage");
		PhotoDisplayActivity a = Robolectric.buildActivity(PhotoDisplayActivity.class, i).setup().get();
		assertEquals(a.getString(R.string.favorites_photo), ((TextView) a.findViewById(R.id.textTitle)).getText().toString());
		ListView list = a.findViewById(R.id.listview);
		// A count of 1 means no header row and one favourite photo.
		Server.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0); // no header: the first row is a photo
		assertEquals(3, shadowOf(a).getNextStartedActivityForResult().intent.getIntExtra("id", 0));
	}

	/** Rows ask for the original photo when 2/3 of the screen width exceed 480 px, "!w480" above 320 px, else "!w320". */
	@Test
	public void imageWidthSuffixFollowsScreenWidth() {
		// Qualifiers without a density give mdpi, so 1 dp is 1 px. Two thirds of 320 is 213, which
		// gives "!w320". Two thirds of 600 is 400, which gives "!w480". Two thirds of 800 is 533,
		// above 480, which gives the original.
		String[][] cases = { { "w320dp-h640dp", "!w320" }, { "w600dp-h900dp", "!w480" }, { "w800dp-h1200dp", "" } };
		for (String[] c : cases) {
			// Must come before the activity is built, since the rows size their image requests
			// from the screen at creation.
			RuntimeEnvironment.setQualifiers(c[0]);
			PhotoDisplayActivity a = Robolectric.buildActivity(PhotoDisplayActivity.class).setup().get();
			ListView list = feed(a, 5);
			list.getAdapter().getView(1, null, list);
			String url = item(list, 1).optString("photo_path") + c[1];
			// A cached file under the suffixed URL shows which size was fetched. The fetch is
			// asynchronous.
			Server.await(() -> new AQuery(a).getCachedFile(url) != null);
		}
	}

	/** Latest tapped while Hotplace's first answer is still to be handled: its chain ends, each latest row comes once. */
	@Test
	public void aTabSwitchEndsTheOldTabsChain() throws Exception {
		ActivityController<PhotoDisplayActivity> c = Robolectric.buildActivity(PhotoDisplayActivity.class).create().start()
				.postCreate(null).resume();
		// A plain sleep doesn't run the main looper, so Hotplace's answer is still queued when
		// Latest is tapped.
		Thread.sleep(2100); // the answer is in, and the tabs take taps again
		c.get().findViewById(R.id.imgbtnLatest).performClick();
		ListView list = feed(c.visible().get(), 5);
		long end = System.currentTimeMillis() + 1000;
		// Runs the looper for a full second, so any late page from the old chain would land and
		// show up twice.
		Server.await(() -> System.currentTimeMillis() > end);
		StringBuilder ids = new StringBuilder();
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			ids.append(item(list, i).getInt("id"));
		}
		// Latest's rows newest first, each exactly once. A repeated row would lengthen the string.
		assertEquals("54321", ids.toString());
	}

	/** Five more photos like photo 5, with ids 10 to 14: ten, past the first page of seven rows. */
	private void morePhotos() {
		// Photo 5 sits at index 4 of the seed list and serves as the template.
		for (int n = 10; n < 15; n++) {
			Map<String, String> p = new HashMap<>(mServer.photos.get(4));
			p.put("id", String.valueOf(n));
			mServer.photos.add(p);
		}
	}

	/** A failed first request, rows that come while the user pages by key, a row without date or avatar, failed images. */
	@Test
	public void aFailedRequestOddRowsAndFailedImagesLeaveTheFeedWorking() throws Exception {
		// Stopped before the activity is built, so its very first request fails.
		mServer.stop(); // the first request fails
		PhotoDisplayActivity a = Robolectric.buildActivity(PhotoDisplayActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listview);
		long end = System.currentTimeMillis() + 1000;
		Server.await(() -> System.currentTimeMillis() > end);

		// The new server comes back reset to the seed, so extra photos have to be added after
		// this.
		mServer = Server.up();
		morePhotos();
		// With 10 photos, newest not first, photo 5 ends up at position 10, the row checked below.
		mServer.photos.get(4).put("taken_time", ""); // photo 5, the last row
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		Server.await(() -> {
			// A visible count equal to the total count means the list's end is on screen.
			scroll.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount()); // the user scrolls on,
			list.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN)); // by key too
			// 11 means the header plus all 10 photos.
			return list.getAdapter().getCount() == 11;
		});
		assertEquals("", ((TextView) list.getAdapter().getView(10, null, list).findViewById(R.id.takenDate)).getText().toString());
		// Removed from the row's own JSON, so the row is built without an avatar.
		item(list, 1).remove("user_img");
		assertNotNull(list.getAdapter().getView(1, null, list));

		// the images of photos 1 and 4 fail, one after the other: each takes its own row away
		AjaxCallback.setNetworkLimit(1);
		for (int position : new int[] { 2, 4 }) {
			// A path the server doesn't have.
			item(list, position).put("photo_path", item(list, position).getString("photo_path") + ".gone");
			list.getAdapter().getView(position, null, list);
		}
		// Two rows fewer than 11.
		Server.await(() -> list.getAdapter().getCount() == 9);
		// The row that was at position 5 moves up to position 3 once positions 2 and 4 are gone.
		assertEquals(14, item(list, 3).getInt("id"));
		// The limit is static and would otherwise carry over to later tests.
		AjaxCallback.setNetworkLimit(8); // as the app's screens set it
	}
}
