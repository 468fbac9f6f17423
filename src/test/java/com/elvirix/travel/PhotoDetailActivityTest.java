/*
 * Tests PhotoDetailActivity, opened with mode, mode_id, id and position extras naming a photo
 * within a list, against a fresh stub server. open() treats the heart count reaching an expected
 * value as the sign that the photo's data arrived. touch() sends a down, move and up to the
 * activity: a 250-pixel move swipes between photos and a zero-length one taps. clickSpan fires the
 * first clickable span of the comment text and returns the intent it starts. Tests cover swiping,
 * autoplay, sign-in before like and favourite, sharing, hiding the bars, offline and landscape
 * opening, and images that fail to load.
 */
package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elvirix.stub.StubServer;
import com.elvirix.travel.ui.CommentActivity;
import com.elvirix.travel.weibo.WBShareActivity;
import com.elvirix.travel.wxapi.WXEntryActivity;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The photo page against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PhotoDetailActivityTest {

	private StubServer mServer;

	@Before
	public void up() {
		mServer = Server.up();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The page of a photo of a list, once its image and counts are shown. */
	private static PhotoDetailActivity open(String mode, String modeId, int id, String likes) {
		PhotoDetailActivity a = Robolectric.buildActivity(PhotoDetailActivity.class, intent(mode, modeId, id)).setup().get();
		Server.await(() -> text(a, R.id.txtviewHeartCount).equals(likes));
		return a;
	}

	private static Intent intent(String mode, String modeId, int id) {
		// The position extra is always 1 here.
		return new Intent(RuntimeEnvironment.getApplication(), PhotoDetailActivity.class).putExtra("mode", mode)
				.putExtra("mode_id", modeId).putExtra("id", id).putExtra("position", 1);
	}

	/** Runs the app for a second of real time. */
	private static void runOneSecond() {
		// Measured in wall-clock time, not looper time, so the server's answers and image loads
		// get a real second to arrive.
		long end = System.currentTimeMillis() + 1000;
		Server.await(() -> System.currentTimeMillis() > end);
	}

	private static void touch(Activity a, float fromX, float toX) {
		// All three events share one down time; the move sits halfway and the up comes 40 ms after
		// the down, at a fixed y of 200.
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	private static Intent clickSpan(Activity a) {
		TextView tv = a.findViewById(R.id.txtviewComment);
		((Spanned) tv.getText()).getSpans(0, tv.length(), ClickableSpan.class)[0].onClick(tv);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void pageShowsCountsAndLinksAndSwipesThroughItsList() {
		// Photo 3 of the hot-place list, with 9 likes.
		PhotoDetailActivity a = open("hotplace", "", 3, "9");
		assertEquals("傍晚的杭州西湖", text(a, R.id.txtviewComment));
		assertEquals("3", text(a, R.id.txtviewFavoritesCount));
		assertEquals("1", text(a, R.id.txtviewCommentCount));
		// This photo's comment links to its city; the next photo's links to its attraction.
		Intent city = clickSpan(a);
		assertEquals(ChinaMainActivity.class.getName(), city.getComponent().getClassName());
		assertEquals("杭州", city.getStringExtra("cityname"));

		// A right-to-left move of 250 pixels goes forward in the list.
		touch(a, 300, 50); // to the next photo of the list
		Server.await(() -> text(a, R.id.txtviewComment).equals("故宫的红墙黄瓦"));
		assertEquals("6", text(a, R.id.txtviewHeartCount));
		Intent attraction = clickSpan(a);
		assertEquals(AttractionActivity.class.getName(), attraction.getComponent().getClassName());
		assertEquals("故宫", attraction.getStringExtra("name"));

		touch(a, 50, 300); // back to the first, then past the start
		Server.await(() -> text(a, R.id.txtviewComment).equals("傍晚的杭州西湖"));
		touch(a, 50, 300);
		// Past the start the page shows no_more_photo and stays on the first photo.
		Server.await(() -> a.getString(R.string.no_more_photo).equals(ShadowToast.getTextOfLatestToast()));
		Server.await(() -> text(a, R.id.txtviewComment).equals("傍晚的杭州西湖"));
	}

	@Test
	public void playStepsOnItsOwnAndStopsAtTheEnd() {
		PhotoDetailActivity a = open("user", "traveler@example.com", 5, "1");
		// Here the operation button starts play: one second of looper time steps to the next
		// photo, and after three more the end is reached, the toast shows and the icon is back to
		// play.
		a.findViewById(R.id.imgviewOperation).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Server.await(() -> text(a, R.id.txtviewComment).equals("故宫的红墙黄瓦"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Server.await(() -> a.getString(R.string.no_more_photo).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(a.getDrawable(R.drawable.icon_play).getConstantState(),
				((ImageView) a.findViewById(R.id.imgviewOperation)).getDrawable().getConstantState());
	}

	@Test
	public void heartAndFavoritesSignInFirstThenRaiseCountsAndMenusOpenTheirScreens() {
		PhotoDetailActivity a = open("latest", "", 2, "3");
		// Signed out, the heart starts login for a result; once signed in and that result arrives,
		// the like goes through and the count goes from 3 to 4.
		a.findViewById(R.id.imgbtnHeart).performClick();
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		Server.signIn();
		shadowOf(a).receiveResult(login, Activity.RESULT_OK, new Intent());
		Server.await(() -> text(a, R.id.txtviewHeartCount).equals("4"));
		a.findViewById(R.id.imgbtnFavorites).performClick();
		// The favourite needs no second login and raises the count to 2; both marks reach the
		// server.
		Server.await(() -> text(a, R.id.txtviewFavoritesCount).equals("2"));
		assertTrue(mServer.marks.contains("like|photo|2|traveler@example.com"));
		assertTrue(mServer.marks.contains("fav|photo|2|traveler@example.com"));

		a.findViewById(R.id.imgbtnComment).performClick();
		Intent comment = shadowOf(a).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals(2, comment.getIntExtra("id", 0));
		assertEquals("photo", comment.getStringExtra("mode"));

		a.findViewById(R.id.imgbtnShare).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Both WeChat items open WXEntryActivity and the Weibo item opens WBShareActivity; each
		// intent's PathFile names a file that exists.
		Class<?>[] share = { WXEntryActivity.class, WXEntryActivity.class, WBShareActivity.class };
		int[] items = { R.id.menu_weixin_page, R.id.menu_weixin_friend, R.id.menu_weibo };
		for (int i = 0; i < 3; i++) {
			shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(items[i]));
			Intent s = shadowOf(a).getNextStartedActivity();
			assertEquals(share[i].getName(), s.getComponent().getClassName());
			assertTrue(new File(s.getStringExtra("PathFile")).isFile());
		}

		// a tap hides the bars, another shows them
		touch(a, 100, 100);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.photoDetailsBottomMenu).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.title).getVisibility());
		touch(a, 100, 100);
		assertEquals(View.VISIBLE, a.findViewById(R.id.photoDetailsBottomMenu).getVisibility());
	}

	@Test
	public void commentTapWithoutTheAnswerLandscapePhotoFitsAndRotationShowsTheCounts() {
		mServer.stop(); // the photo's answer doesn't come
		PhotoDetailActivity offline = Robolectric.buildActivity(PhotoDetailActivity.class, intent("latest", "", 2)).setup().get();
		offline.findViewById(R.id.imgbtnComment).performClick();
		// With no answer from the server, the comment screen gets a comment count of 0.
		assertEquals(0, shadowOf(offline).getNextStartedActivity().getIntExtra("commentcount", -1));

		mServer = Server.up();
		// The landscape qualifier applies to the activity built next; its photo must fit within
		// the screen's height.
		RuntimeEnvironment.setQualifiers("+land");
		PhotoDetailActivity a = Robolectric.buildActivity(PhotoDetailActivity.class, intent("latest", "", 2)).setup().get();
		Server.await(() -> text(a, R.id.txtviewHeartCount).equals("3"));
		Drawable photo = ((ImageView) a.findViewById(R.id.imgDetailPhoto)).getDrawable();
		assertTrue(photo.getIntrinsicHeight() <= a.getResources().getDisplayMetrics().heightPixels);

		a.onConfigurationChanged(a.getResources().getConfiguration()); // the page handles the rotation itself
		// The counts are cleared right away, then reloaded along with the comment.
		assertEquals("", text(a, R.id.txtviewHeartCount));
		Server.await(() -> text(a, R.id.txtviewHeartCount).equals("3") && text(a, R.id.txtviewComment).equals("太和殿前的广场"));
	}

	@Test
	public void photosWhoseImageFailsAreAskedForOnceAndSwipingPastThemEnds() {
		// Every photo gets its own missing file name, so each image load fails.
		for (Map<String, String> p : mServer.photos) {
			p.put("file", "gone" + p.get("id") + ".png");
		}
		Map<String, String> third = mServer.photos.get(2);
		PhotoDetailActivity a = Robolectric.buildActivity(PhotoDetailActivity.class, intent("hotplace", "", 3)).setup().get();
		runOneSecond();
		// After a second the third photo's view value reads 42, which the test takes as the photo
		// being requested once despite its failing image.
		assertEquals("42", third.get("view")); // asked for once

		touch(a, 300, 50); // on through the list, whose photos all fail
		Server.await(() -> a.getString(R.string.no_more_photo).equals(ShadowToast.getTextOfLatestToast()));
		runOneSecond();
		// With no further toasts during another second, the failing photos are not retried over
		// and over after the end.
		int toasts = ShadowToast.shownToastCount();
		runOneSecond();
		assertEquals(toasts, ShadowToast.shownToastCount());
	}
}
