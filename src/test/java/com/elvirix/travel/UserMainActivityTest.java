/*
 * Tests UserMainActivity, a user's photo page, against the stub server. The first test checks the
 * header profile, the heart and favorites counts and how a click raises each, and which activity a
 * photo row or its attraction icon opens. The second test drives paging with the list's scroll
 * listener. It shows that a page whose request failed is asked for again and not skipped, and that
 * a photo whose image fails to load loses its row.
 */
package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.elvirix.stub.StubServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A user's page against the stub server, seen by another signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class UserMainActivityTest {

	/**
	 * Reads the TextView with the given id under v as a plain String, so asserts can compare it
	 * with literals.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void profileCountsAndPhotosOpenPhotoAndAttraction() {
		StubServer server = Server.up();
		Context app = RuntimeEnvironment.getApplication();
		// Stores the viewing user's name before the activity starts; that name ends up as the last
		// field of the favorites mark checked below.
		app.getSharedPreferences("myname", Context.MODE_MULTI_PROCESS).edit().putString("myname", "lily@example.com").commit();
		// "username" names the user whose page is shown, who is someone other than the viewer
		// stored above.
		Intent i = new Intent(app, UserMainActivity.class).putExtra("username", "traveler@example.com");
		UserMainActivity a = Robolectric.buildActivity(UserMainActivity.class, i).setup().get();
		ListView list = a.findViewById(R.id.list_view);
		// The adapter's count includes the header view, so 3 means the header plus two photo rows.
		Server.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3); // the header and 2 photos
		View header = shadowOf(list).getHeaderViews().get(0);
		assertEquals("小明", text(header, R.id.txtviewNickName));
		assertEquals("爱旅行，爱拍照", text(header, R.id.txtviewSignature));
		// The attraction image loads asynchronously, so the test waits for the drawable to become
		// an ImageHelper instead of asserting at once.
		Server.await(() -> ((ImageView) header.findViewById(R.id.imgviewAttraction)).getDrawable() instanceof ImageHelper);
		View page = a.getWindow().getDecorView();
		assertEquals("3", text(page, R.id.txtviewHeartCount));
		assertEquals("2", text(page, R.id.txtviewFavoritesCount));
		// The click raises the heart count from 3 to 4 only once the server answers, hence the
		// wait rather than a direct assert.
		a.findViewById(R.id.imgbtnHeart).performClick();
		Server.await(() -> text(page, R.id.txtviewHeartCount).equals("4"));
		a.findViewById(R.id.imgbtnFavorites).performClick();
		Server.await(() -> text(page, R.id.txtviewFavoritesCount).equals("3"));
		// The server records the mark as the kind, the mode, the page owner and the viewer from
		// the preference above, joined by '|'.
		assertTrue(server.marks.contains("fav|user|traveler@example.com|lily@example.com"));

		// Position 0 is the header, so position 1 is the first photo row.
		View row = list.getAdapter().getView(1, null, list); // the newest photo
		assertEquals("宽窄巷子", text(row, R.id.txtviewDesAttractionName));
		assertEquals("2014-09-05", text(row, R.id.txtviewTakenDate));
		list.performItemClick(row, 1, 0);
		Intent photo = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(PhotoDetailActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals("user", photo.getStringExtra("mode"));
		assertEquals("traveler@example.com", photo.getStringExtra("mode_id"));
		// The photo id goes out as an int extra, while the attraction id below is the String "5";
		// getIntExtra gives the default 0 if the key is missing or has another type.
		assertEquals(5, photo.getIntExtra("id", 0));

		// The icon has its own click handler, separate from the row click above, and starts a
		// plain activity, not one for a result.
		row.findViewById(R.id.imgviewAttractionIcon).performClick();
		Intent attraction = shadowOf(a).getNextStartedActivity();
		assertEquals(AttractionActivity.class.getName(), attraction.getComponent().getClassName());
		assertEquals("5", attraction.getStringExtra("id"));
	}

	/** Eight more photos of traveler@example.com like photo 1, ids 10 to 17: ten, past the first page of seven rows. */
	private static StubServer morePhotos(StubServer server) {
		// n runs from 10 to 17, so this adds eight photos to the seeded two, ten in all.
		for (int n = 10; n < 18; n++) {
			// Each copy is a new map, so putting the new id leaves photo 1's own entry unchanged.
			Map<String, String> p = new HashMap<>(server.photos.get(0));
			p.put("id", String.valueOf(n));
			server.photos.add(p);
		}
		// A blank taken_time gives the row with an empty date that the second test checks.
		server.photos.get(4).put("taken_time", ""); // photo 5, the last but one
		return server;
	}

	@Test
	public void laterPagesComeAfterAFailedRequestAndFailedImagesTakeTheirOwnRows() throws Exception {
		StubServer server = morePhotos(Server.up());
		Intent i = new Intent(RuntimeEnvironment.getApplication(), UserMainActivity.class).putExtra("username", "traveler@example.com");
		UserMainActivity a = Robolectric.buildActivity(UserMainActivity.class, i).setup().get();
		ListView list = a.findViewById(R.id.list_view);
		// The first page holds seven photos, so a count of 8 means the header plus one full page.
		Server.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8); // the header and 7 photos
		// The test keeps the scroll listener so it can call it directly and drive paging by hand.
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// With the server stopped, the next page request fails.
		server.stop();
		// Here the first visible row is 0, 8 rows are visible and there are 8 in total. The last
		// row is therefore on screen, which counts as near the end.
		scroll.onScroll(list, 0, 8, 8); // near the end: the next page, which fails
		long end = System.currentTimeMillis() + 1000;
		// A fixed one-second wait lets the failed request's callback run before a server comes
		// back up.
		Server.await(() -> System.currentTimeMillis() > end);

		// The new server starts from the seed again, so the eight extra photos must be added once
		// more.
		morePhotos(Server.up());
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		Server.await(() -> {
			scroll.onScroll(list, 0, 8, list.getAdapter().getCount()); // the user scrolls again,
			// The cap of 20 tasks bounds each poll. A page-down after each task moves the list on
			// as new rows arrive.
			for (int k = 0; k < 20 && !looper.isIdle(); k++) { // and pages down by key as the rows come
				looper.runOneTask();
				list.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
			}
			// 11 is the header plus all ten photos.
			return list.getAdapter().getCount() == 11;
		});
		// Position 8 is the first row of the second page; id 10 there shows that the page which
		// failed earlier was requested again.
		assertEquals(10, PhotoDisplayActivityTest.item(list, 8).getInt("id")); // the failed line, not skipped
		assertEquals("", text(list.getAdapter().getView(9, null, list), R.id.txtviewTakenDate));
		// With img_main removed, getView must still build a row.
		PhotoDisplayActivityTest.item(list, 10).remove("img_main");
		assertNotNull(list.getAdapter().getView(10, null, list));

		// the images of the first two rows fail, one after the other: each takes its own row away
		AjaxCallback.setNetworkLimit(1);
		for (int position = 1; position < 3; position++) {
			// These paths point at images the stub server does not have, so each load fails.
			PhotoDisplayActivityTest.item(list, position).put("photo_path", "http://127.0.0.1:" + server.port + "/img/gone" + position);
			list.getAdapter().getView(position, null, list);
		}
		// Each failed image removes its row: 11 - 2 = 9.
		Server.await(() -> list.getAdapter().getCount() == 9);
		// Once rows 1 and 2 are gone, the row that was at position 3 moves up to position 1.
		assertEquals(15, PhotoDisplayActivityTest.item(list, 1).getInt("id"));
		// The network limit is static, so it is restored for later tests.
		AjaxCallback.setNetworkLimit(8); // as the app's screens set it
	}
}
