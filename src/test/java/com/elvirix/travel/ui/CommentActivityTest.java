/*
 * Tests CommentActivity, which shows a photo's comments. Each test gets a fresh stub server from
 * the @Before method. A signed-in user sees the comments newest first, and a posted comment
 * appears at the top and is stored on the server. Signed out, tapping the comment field opens
 * LoginActivity. Paging is driven through the list's scroll listener, and a page whose request
 * failed is asked for again.
 */
package com.elvirix.travel.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.stub.StubServer;
import com.elvirix.travel.LoginActivity;
import com.elvirix.travel.R;
import com.elvirix.travel.Server;
import com.elvirix.travel.UserMainActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A photo's comments against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

	/**
	 * Reassigned after the stop in the paging test, so moreComments then adds to the new server.
	 */
	private StubServer mServer;
	private Context mApp;

	@Before
	public void up() {
		mServer = Server.up();
		mApp = RuntimeEnvironment.getApplication();
	}

	private CommentActivity open() {
		return open(2);
	}

	/**
	 * "commentcount" tells the activity how many comments to expect; the default 2 matches the two
	 * seeded comments on photo 1.
	 */
	private CommentActivity open(int count) {
		Intent i = new Intent(mApp, CommentActivity.class).putExtra("id", 1).putExtra("mode", "photo")
				.putExtra("country", "cn").putExtra("commentcount", count);
		return Robolectric.buildActivity(CommentActivity.class, i).setup().get();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void commentsPageInNewestFirstAndOwnCommentShowsOnTop() {
		// Signing in first makes the posted comment appear under the signed-in user's nickname.
		Server.signIn();
		CommentActivity a = open();
		ListView list = a.findViewById(R.id.list_view);
		Server.await(() -> list.getAdapter().getCount() == 2);
		View first = list.getAdapter().getView(0, null, list);
		// This row's user has no nickname, so the user name is shown instead.
		assertEquals("wb12345", text(first, R.id.txtviewNickName)); // no nickname: the user name
		assertEquals("我也去过，人很多。", text(first, R.id.txtviewComments));
		assertEquals("莉莉", text(list.getAdapter().getView(1, null, list), R.id.txtviewNickName));
		first.findViewById(R.id.imgviewUser).performClick();
		Intent user = shadowOf(a).getNextStartedActivity();
		assertEquals(UserMainActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("wb12345", user.getStringExtra("username"));

		((EditText) a.findViewById(R.id.editTxtComment)).setText("真美！");
		a.findViewById(R.id.btnComment).performClick();
		// The post adds one row, 2 becomes 3, and the new comment is at position 0.
		Server.await(() -> list.getAdapter().getCount() == 3);
		View top = list.getAdapter().getView(0, null, list);
		assertEquals("小明", text(top, R.id.txtviewNickName));
		assertEquals("真美！", text(top, R.id.txtviewComments));
		assertEquals("真美！", mServer.comments.get(mServer.comments.size() - 1).get("comment"));
	}

	@Test
	public void signedOutTheCommentFieldOpensLogin() {
		CommentActivity a = open();
		// There is no signIn in this test, so a tap on the field opens login instead of editing.
		a.findViewById(R.id.editTxtComment).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** Photo 1 gets 14 more comments: 16 in all, past the first page of 13 rows. */
	private void moreComments() {
		// Adds fourteen comments, "第0条" to "第13条", so photo 1 has 2 + 14 = 16.
		for (int n = 0; n < 14; n++) {
			// Map.of gives an immutable map, so it is copied into a HashMap before "comment" is
			// added.
			Map<String, String> c = new HashMap<>(Map.of("mode", "photo", "id", "1", "username", "lily@example.com"));
			c.put("comment", "第" + n + "条");
			mServer.comments.add(c);
		}
	}

	@Test
	public void laterPagesShowRowByRowAndComeAfterAFailedRequest() {
		moreComments();
		CommentActivity a = open(16);
		ListView list = a.findViewById(R.id.list_view);
		// This list has no header view, so the count is the number of comment rows: one page of
		// 13.
		Server.await(() -> list.getAdapter().getCount() == 13);
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		mServer.stop();
		// The first visible row is 0 and 13 of 13 rows are visible, so the last row is on screen
		// and the next page is requested while the server is down.
		scroll.onScroll(list, 0, 13, 13); // near the end: the next page, which fails
		long end = System.currentTimeMillis() + 1000;
		Server.await(() -> System.currentTimeMillis() > end); // the failure lands

		mServer = Server.up();
		// The restarted server starts from the seed, so the fourteen comments are added again.
		moreComments();
		Server.await(() -> {
			scroll.onScroll(list, 0, 13, list.getAdapter().getCount()); // the user scrolls again,
			list.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN)); // by key too
			return list.getAdapter().getCount() == 16;
		});
		// Position 13 is the first row of the second page; finding "第0条" there shows that the
		// failed page was requested again.
		assertEquals("第0条", text(list.getAdapter().getView(13, null, list), R.id.txtviewComments)); // the failed line, not skipped
	}
}
