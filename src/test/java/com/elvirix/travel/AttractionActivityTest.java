/*
 * Robolectric tests for AttractionActivity and AttractionInfoActivity, each run against its own
 * StubServer from Server.up(). The tests tap views and then check the intents the page starts, the
 * counts in the bottom bar, the toasts and the records the stub server keeps. The helpers open,
 * text and started are static so that the ticket and China browser tests can reuse them.
 * Server.await is given the condition that the next step depends on, such as an adapter being set
 * or a count changing, because replies and images arrive asynchronously.
 */
package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.elvirix.stub.StubServer;
import com.elvirix.travel.ui.CommentActivity;
import com.elvirix.travel.weibo.WBShareActivity;
import com.elvirix.travel.wxapi.WXEntryActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The attraction page and its description screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AttractionActivityTest {

	/**
	 * Set afresh before each test. Tests seed its photos list before opening a page and read its
	 * marks set afterwards.
	 */
	private StubServer mServer;

	@Before
	public void up() {
		mServer = Server.up();
	}

	/**
	 * Builds the page with the country, id and name extras and runs it through setup(). It returns
	 * only once the list has an adapter, which needs the attraction reply. An empty id opens the
	 * page by name alone.
	 */
	static AttractionActivity open(String id, String name) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AttractionActivity.class).putExtra("country", "China")
				.putExtra("id", id).putExtra("name", name);
		AttractionActivity a = Robolectric.buildActivity(AttractionActivity.class, i).setup().get();
		ListView list = a.findViewById(R.id.list_view);
		Server.await(() -> list.getAdapter() != null);
		return a;
	}

	static String text(View v, int id) {
		// The view under that id must be a TextView, or the cast throws.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A count in the bottom bar (the rows have views of the same ids). */
	static String bar(Activity a, int id) {
		// Searches from the heart button's parent and not from the activity root, because a plain
		// findViewById could match the same id in a list row first.
		return text((View) a.findViewById(R.id.imgbtnHeart).getParent(), id);
	}

	static Intent started(Activity a, Class<?> c) {
		// Takes the next recorded start off the shadow's queue, so consecutive calls see
		// consecutive starts. If nothing was started, the null intent fails the test at
		// getComponent.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void pageShowsHeaderAndVisitorsPhotosAndOpensItsScreens() {
		// Id 3 is the seed attraction whose photo belongs to wb12345.
		AttractionActivity a = open("3", "外滩");
		ListView list = a.findViewById(R.id.list_view);
		Server.await(() -> list.getAdapter().getCount() == 2); // header + the photo of wb12345
		View header = list.getAdapter().getView(0, null, list);
		assertEquals("上海", text(header, R.id.txtviewCityName));
		assertEquals("外滩是上海的象征，对岸是陆家嘴。", text(header, R.id.txtviewAttractionDesc)); // no link markers
		assertEquals("26\u2103", text(header, R.id.txtviewAttractionWeather));
		assertEquals("15", bar(a, R.id.txtviewHeartCount));
		assertEquals("6", bar(a, R.id.txtviewFavoritesCount));
		assertEquals(View.GONE, a.findViewById(R.id.imgbtnTicket).getVisibility()); // attraction_sell_id "0"

		View row = list.getAdapter().getView(1, null, list);
		assertEquals("wb12345", text(row, R.id.txtviewNickName)); // no nickname, a short name without '@'
		row.findViewById(R.id.imgviewUser).performClick();
		assertEquals("wb12345", started(a, UserMainActivity.class).getStringExtra("username"));
		// Position 1 is the first photo row, because position 0 is the header.
		list.performItemClick(row, 1, 0);
		Intent photo = started(a, PhotoDetailActivity.class);
		assertEquals("3", photo.getStringExtra("mode_id"));
		assertEquals(4, photo.getIntExtra("id", 0));
		// Plays back PhotoDetailActivity returning position 1. The page is expected to select that
		// row in its list.
		shadowOf(a).receiveResult(photo, Activity.RESULT_OK, new Intent().putExtra("position", 1));
		assertEquals(1, list.getSelectedItemPosition());

		header.findViewById(R.id.txtviewAttractionDesc).performClick();
		Intent info = started(a, AttractionInfoActivity.class);
		assertEquals("3", info.getStringExtra("id"));
		assertEquals("外滩", info.getStringExtra("name"));
		a.findViewById(R.id.imgbtnComment).performClick();
		Intent comment = started(a, CommentActivity.class);
		assertEquals(3, comment.getIntExtra("id", 0));
		assertEquals("attraction", comment.getStringExtra("mode"));

		// Registers a handler for the geo URI so the intent resolves. The near button must start
		// exactly this URI, and the assertion compares the data only.
		Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:31.240,121.490"));
		ResolveInfo map = new ResolveInfo();
		map.activityInfo = new ActivityInfo();
		map.activityInfo.packageName = "com.example.maps";
		map.activityInfo.name = "Map";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(geo, map);
		header.findViewById(R.id.imgbtnNear).performClick();
		assertEquals(geo.getData(), shadowOf(a).getNextStartedActivity().getData());

		Server.await(() -> !a.mAttractionFilePath.isEmpty()); // the header image is cached
		a.findViewById(R.id.imgbtnShare).performClick();
		// The share button shows a popup menu. Its listener is read from the shadow, so the menu
		// items can be picked without drawing the popup.
		PopupMenu share = ShadowPopupMenu.getLatestPopupMenu();
		PopupMenu.OnMenuItemClickListener pick = shadowOf(share).getOnMenuItemClickListener();
		pick.onMenuItemClick(share.getMenu().findItem(R.id.menu_weixin_friend));
		Intent wx = started(a, WXEntryActivity.class);
		assertEquals("friend", wx.getStringExtra("mode"));
		// The WeChat share carries the path of the cached header image, which is why the test
		// waited for mAttractionFilePath to be set.
		assertEquals(a.mAttractionFilePath, wx.getStringExtra("PathFile"));
		pick.onMenuItemClick(share.getMenu().findItem(R.id.menu_weibo));
		assertEquals("外滩", started(a, WBShareActivity.class).getStringExtra("WeiboTitle"));
	}

	@Test
	public void heartAsksSignInFirstThenCountsAndTicketsShow() {
		AttractionActivity a = open("1", "故宫");
		// Attraction 1 sells tickets, unlike attraction 3, so the ticket button shows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgbtnTicket).getVisibility());
		// While signed out, heart starts LoginActivity for HEART_LOGIN_REQUEST. After signIn
		// returns its result, the heart count is expected to become 26.
		a.findViewById(R.id.imgbtnHeart).performClick();
		ChinaMainActivityTest.signIn(a, AttractionActivity.HEART_LOGIN_REQUEST);
		Server.await(() -> bar(a, R.id.txtviewHeartCount).equals("26"));
		a.findViewById(R.id.imgbtnFavorites).performClick();
		// Once signed in, favorites goes straight to the server without asking for a login.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		Server.await(() -> bar(a, R.id.txtviewFavoritesCount).equals("10"));
		// Marks are recorded as kind|target type|id|user.
		assertTrue(mServer.marks.contains("fav|attraction|1|traveler@example.com"));
	}

	@Test
	public void openedByNameShowsThePlainNameOnTicketsAndDescription() {
		// Opened with an empty id, the page still knows attraction id "1" from the attraction
		// reply, and it passes that id to the ticket screen.
		AttractionActivity a = open("", "故宫");
		a.findViewById(R.id.imgbtnTicket).performClick();
		Intent tickets = started(a, AttractionTicketActivity.class);
		assertEquals("故宫", tickets.getStringExtra("attractionName"));
		assertEquals("1", tickets.getStringExtra("attractionId"));
	}

	/** Taps the link over the given text in the description. */
	static void tapLink(AttractionInfoActivity a, String link) {
		// Finds the first occurrence of the link text. It then requires exactly one ClickableSpan
		// lying exactly over that text before it calls the span's onClick.
		TextView desc = a.findViewById(R.id.txtviewAttractionDesc);
		Spanned s = (Spanned) desc.getText();
		int at = s.toString().indexOf(link);
		ClickableSpan[] spans = s.getSpans(at, at + link.length(), ClickableSpan.class);
		assertEquals(1, spans.length);
		assertEquals(at, s.getSpanStart(spans[0]));
		assertEquals(at + link.length(), s.getSpanEnd(spans[0]));
		spans[0].onClick(desc);
	}

	@Test
	public void descriptionLinksOpenTheAttractionCityAndProvince() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AttractionInfoActivity.class).putExtra("id", "4")
				.putExtra("name", "西湖");
		AttractionInfoActivity a = Robolectric.buildActivity(AttractionInfoActivity.class, i).setup().get();
		TextView desc = a.findViewById(R.id.txtviewAttractionDesc);
		// The shown text has no link markers left, and the place names inside it carry the spans.
		Server.await(() -> desc.getText().toString().equals("西湖位于浙江省杭州市西部，以湖光山色著称。"));
		assertEquals("西湖", text(a.getWindow().getDecorView(), R.id.textTitle));
		// The province link opens ChinaMainActivity. Building that activity from the started
		// intent checks that it lists the province's cities.
		tapLink(a, "浙江");
		Intent province = started(a, ChinaMainActivity.class);
		ChinaMainActivity china = Robolectric.buildActivity(ChinaMainActivity.class, province).setup().get();
		ChinaMainActivityTest.awaitNames(china, "杭州", "宁波");
		tapLink(a, "杭州");
		Intent city = started(a, ChinaMainActivity.class);
		china = Robolectric.buildActivity(ChinaMainActivity.class, city).setup().get();
		ChinaMainActivityTest.awaitNames(china, "西湖");

		// The same intent is reused, and putExtra replaces the earlier id and name.
		i.putExtra("id", "2").putExtra("name", "景山公园");
		a = Robolectric.buildActivity(AttractionInfoActivity.class, i).setup().get();
		TextView desc2 = a.findViewById(R.id.txtviewAttractionDesc);
		Server.await(() -> desc2.getText().toString().startsWith("景山公园在故宫北面"));
		tapLink(a, "故宫");
		Intent attraction = started(a, AttractionActivity.class);
		// A link to another attraction passes an empty id and the name, so the attraction page
		// resolves it by name.
		assertEquals("", attraction.getStringExtra("id"));
		assertEquals("故宫", attraction.getStringExtra("name"));

		// opened by name: the description comes with the id that the attraction reply gives
		i.putExtra("id", "").putExtra("name", "西湖");
		TextView desc3 = Robolectric.buildActivity(AttractionInfoActivity.class, i).setup().get()
				.findViewById(R.id.txtviewAttractionDesc);
		Server.await(() -> desc3.getText().toString().startsWith("西湖位于浙江省"));
	}

	@Test
	public void failedRequestsLeaveThePageStanding() {
		// Signed in first, so the heart and favorites taps below make requests instead of opening
		// the login screen.
		Server.signIn();
		mServer.stop();
		// open() is not used here because it waits for an adapter that the stopped server would
		// never supply.
		AttractionActivity a = Robolectric.buildActivity(AttractionActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), AttractionActivity.class).putExtra("country", "China")
				.putExtra("id", "3").putExtra("name", "外滩")).setup().get();
		a.findViewById(R.id.imgbtnComment).performClick(); // before the attraction reply: nothing opens
		assertNull(shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.imgbtnHeart).performClick();
		a.findViewById(R.id.imgbtnFavorites).performClick();
		// One network error toast for each of the two taps.
		Server.await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(a.getString(R.string.network_connection_problem), ShadowToast.getTextOfLatestToast());
	}

	/** More photos of 外滩 (id 3), newest first: ids 20+count-1 down to 20; the oldest ones missing on the image host. */
	void addPhotos(int count, int missing) {
		for (int n = 0; n < count; n++) {
			// Copies the seed photo at index 3, overriding its id, date and file. For example,
			// addPhotos(5, 2) adds ids 20 to 24 dated the 10th to the 14th, and ids 20 and 21
			// point at files the host lacks.
			Map<String, String> p = new HashMap<>(mServer.photos.get(3));
			p.put("id", "" + (20 + n));
			p.put("taken_time", "2014-08-" + (10 + n) + " 20:05:00");
			p.put("file", n < missing ? "gone" + n + ".png" : "blue.png");
			mServer.photos.add(p);
		}
	}

	@Test
	public void aTapWhileMorePhotosComeInFindsTheListUpToDate() throws InterruptedException {
		// Ten new photos plus the seed's one make eleven rows, which is twelve list positions with
		// the header.
		addPhotos(10, 0);
		AttractionActivity a = open("3", "外滩");
		ListView list = a.findViewById(R.id.list_view);
		// The first page is seven photos, so 8 positions with the header.
		Server.await(() -> list.getCount() == 8); // the first seven
		list.setSelection(7); // to the end: the rest are asked for
		Server.await(() -> list.getFirstVisiblePosition() > 0);
		// one main-thread task at a time (a reply, the layout it asks for, ...), and the user taps a row after each
		for (long end = System.currentTimeMillis() + 15000; list.getCount() < 12; Thread.sleep(5)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).runOneTask();
			View row = list.getChildAt(list.getChildCount() - 1);
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				// The MotionEvent has down time 0, event time 0, x 10 and y 10 pixels inside the
				// row, with no meta state.
				list.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, row.getTop() + 10, 0));
			}
		}
	}

	@Test
	public void aFailedPhotoDropsItsOwnRow() {
		// Five photos (ids 20 to 24, with 20 and 21 missing) plus the seed photo make six rows, or
		// 7 positions.
		addPhotos(5, 2);
		AttractionActivity a = open("3", "外滩");
		ListView list = a.findViewById(R.id.list_view);
		Server.await(() -> list.getCount() == 7);
		AjaxCallback.setNetworkLimit(1); // the images load one after another, as a slow network has them
		View[] rows = new View[6]; // drawn, and held as the screen holds them
		for (int i = 0; i < 6; i++) {
			// Creating views for positions 1 to 6 starts each row's image load.
			rows[i] = list.getAdapter().getView(i + 1, null, list);
		}
		// The two failed images drop their rows: 7 positions less 2 leaves 5.
		Server.await(() -> list.getAdapter().getCount() == 5);
		// The network limit is a static setting, so it is raised again before the test ends.
		AjaxCallback.setNetworkLimit(8);
		String ids = "";
		// Reads the ids of positions 1 to 4. The expected result is the newest first (24, 23, 22),
		// then the older seed photo 4, with 21 and 20 gone.
		for (int i = 1; i < 5; i++) {
			ids += ((JSONObject) list.getAdapter().getItem(i)).optInt("id") + " ";
		}
		assertEquals("24 23 22 4 ", ids);
	}
}
