/*
 * Robolectric tests for ChinaMainActivity in its hotplace, province and city modes, and for
 * SearchActivity. They use a StubServer whose attractions list some tests extend. The grid is a
 * HeaderGridView whose first getNumColumns() positions are the header, and the helpers read and
 * tap items past that header by name. The tests follow the drill-down and its Back stack, paging,
 * removal of rows whose images fail, search results, and heart marks that need a sign-in. signIn
 * is static, and the attraction page tests reuse it for their own login requests.
 */
package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.stub.StubServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The China browser and the search screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ChinaMainActivityTest {

	private StubServer mServer;

	@Before
	public void up() {
		mServer = Server.up();
	}

	/**
	 * Extras come in key/value pairs. An odd count throws on the missing value.
	 */
	static ChinaMainActivity open(String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChinaMainActivity.class);
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		return Robolectric.buildActivity(ChinaMainActivity.class, i).setup().get();
	}

	/** The names in the grid, past its header row. */
	static List<String> names(ChinaMainActivity a) {
		List<String> l = new ArrayList<>();
		HeaderGridView g = a.findViewById(R.id.headerGridview);
		// Each item is a JSONObject, and optString gives "" for an item without a name.
		for (int i = g.getNumColumns(); i < g.getAdapter().getCount(); i++) {
			l.add(((JSONObject) g.getAdapter().getItem(i)).optString("name"));
		}
		return l;
	}

	static void awaitNames(ChinaMainActivity a, String... expected) {
		Server.await(() -> names(a).equals(List.of(expected)));
	}

	static void tap(ChinaMainActivity a, String name) {
		HeaderGridView g = a.findViewById(R.id.headerGridview);
		// Position is header columns plus the name's index. An absent name gives index -1 and so
		// taps the last header position.
		int p = g.getNumColumns() + names(a).indexOf(name);
		g.performItemClick(null, p, g.getAdapter().getItemId(p));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The hot places of China, switched to the province list. */
	private static ChinaMainActivity provinces() {
		// Starts from China's five hot places, then the city button switches the grid to the four
		// provinces.
		ChinaMainActivity a = open("mode", "hotplace", "name", "中国");
		awaitNames(a, "故宫", "西湖", "外滩", "宽窄巷子", "景山公园");
		a.mImgbtnCity.performClick();
		awaitNames(a, "北京", "上海", "浙江", "四川");
		return a;
	}

	/** n more attractions of 杭州 (1501), 景点0 on, least liked, with the given image file. */
	private void more(int n, String img) {
		for (int i = 0; i < n; i++) {
			// Copies the seed attraction at index 3 with ids 100 and up, names 景点0 and up, a like
			// count of 0 and the given image.
			Map<String, String> r = new LinkedHashMap<>(mServer.attractions.get(3));
			r.put("id", "" + (100 + i));
			r.put("name", "景点" + i);
			r.put("like", "0");
			r.put("img", img);
			mServer.attractions.add(r);
		}
	}

	/** Signs in as the seed user in the LoginActivity the caller started, and hands its result back. */
	static void signIn(Activity caller, int request) {
		// Asserts that the caller started LoginActivity with this request code. It signs in with
		// the seed credentials, waits for the login screen to finish, and delivers its result code
		// and intent to the caller.
		IntentForResult f = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), f.intent.getComponent().getClassName());
		assertEquals(request, f.requestCode);
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, f.intent).setup().get();
		((EditText) l.findViewById(R.id.editTxtUsername)).setText("traveler@example.com");
		((EditText) l.findViewById(R.id.editTxtPassword)).setText("secret1");
		l.findViewById(R.id.imgbtnLogin).performClick();
		Server.await(l::isFinishing);
		shadowOf(caller).receiveResult(f.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
	}

	@Test
	public void drillsDownWithProvinceShortCutAndClimbsBack() {
		ChinaMainActivity a = provinces();

		// 北京 (1) has one city: its attractions come at once, and Back returns to the provinces
		tap(a, "北京");
		awaitNames(a, "故宫", "景山公园");
		assertEquals("北京", text(a, R.id.textTitle));
		a.onBackPressed();
		awaitNames(a, "北京", "上海", "浙江", "四川");
		// The heart bar stays hidden on the province list and shows for a city.
		assertEquals(View.GONE, a.findViewById(R.id.rltvlayoutHeart).getVisibility());

		tap(a, "浙江");
		awaitNames(a, "杭州", "宁波");
		tap(a, "杭州");
		awaitNames(a, "西湖");
		Server.await(() -> text(a, R.id.txtviewHeartCount).equals("10"));
		assertEquals("4", text(a, R.id.txtviewFavoritesCount));
		assertEquals(View.VISIBLE, a.findViewById(R.id.rltvlayoutHeart).getVisibility());
		tap(a, "西湖");
		Intent attraction = AttractionActivityTest.started(a, AttractionActivity.class);
		assertEquals("4", attraction.getStringExtra("id"));

		// Back climbs one level at a time: city, province, province list, and then the activity
		// finishes.
		a.onBackPressed();
		awaitNames(a, "杭州", "宁波");
		assertEquals("浙江", text(a, R.id.textTitle));
		a.onBackPressed();
		awaitNames(a, "北京", "上海", "浙江", "四川");
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void cityFromOutsidePagesOnWithItsCodeOrNameAndBackCloses() {
		// Fifteen extra attractions plus 西湖 make 16 in 杭州.
		more(15, "green.png");
		ChinaMainActivity a = open("mode", "city", "citycode", "1501", "cityname", "杭州");
		// the first page is 13; the grid's layout scrolls near its end and asks for the rest
		Server.await(() -> names(a).size() == 16);
		assertEquals("景点14", names(a).get(15));
		a.onBackPressed();
		assertTrue(a.isFinishing());

		// opened by its name only (a push, a link), the city's heart acts on it
		Server.signIn();
		// Opened with a name and no city code. The like mark carries code 2301, so the city's code
		// comes from the reply.
		ChinaMainActivity named = open("mode", "city", "cityname", "成都");
		awaitNames(named, "宽窄巷子");
		named.findViewById(R.id.imgbtnHeart).performClick();
		Server.await(() -> text(named, R.id.txtviewHeartCount).equals("7"));
		assertTrue(mServer.marks.contains("like|city|2301|traveler@example.com"));
	}

	@Test
	public void searchedCityListsItsAttractionsAndHeartCountsItAfterSignIn() {
		ChinaMainActivity a = provinces();
		tap(a, "浙江"); // leaves a drill-down behind
		awaitNames(a, "杭州", "宁波");
		a.findViewById(R.id.imgbtnSearch).performClick();
		IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("city", f.intent.getStringExtra("mode"));
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class, f.intent).setup().get();
		((EditText) s.findViewById(R.id.editTxtSearch)).setText("北");
		ListView results = s.findViewById(R.id.listview);
		Server.await(() -> results.getAdapter().getCount() == 1);
		// The search button alone does not accept a partial name, so the screen stays open.
		s.findViewById(R.id.imgbtnSearch).performClick(); // "北" names no city
		assertFalse(s.isFinishing());
		// Picking the result finishes the screen with that city.
		results.performItemClick(null, 0, 0);
		assertTrue(s.isFinishing());
		shadowOf(a).receiveResult(f.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		awaitNames(a, "故宫", "景山公园");
		assertEquals("北京", text(a, R.id.textTitle));
		Server.await(() -> text(a, R.id.txtviewHeartCount).equals("12"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.rltvlayoutHeart).getVisibility());

		// signed out, Heart asks to sign in first; signing in through My page then lets it count
		a.findViewById(R.id.imgbtnHeart).performClick();
		assertEquals(ChinaMainActivity.HEART_LOGIN_REQUEST, shadowOf(a).getNextStartedActivityForResult().requestCode);
		a.findViewById(R.id.imgbtnMyPage).performClick();
		signIn(a, ChinaMainActivity.MYPAGE_LOGIN_REQUEST);
		Intent myPage = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MyPageActivity.class.getName(), myPage.getComponent().getClassName());
		a.findViewById(R.id.imgbtnHeart).performClick();
		// Now signed in, heart asks for no login, and the mark for 北京 (city 101) is recorded.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		Server.await(() -> text(a, R.id.txtviewHeartCount).equals("13"));
		assertTrue(mServer.marks.contains("like|city|101|traveler@example.com"));

		a.onBackPressed(); // a search result closes the screen
		assertTrue(a.isFinishing());
	}

	@Test
	public void hotplaceSearchOpensTheAttractionAndRemembersIt() throws InterruptedException {
		ChinaMainActivity a = open("mode", "hotplace", "name", "中国");
		a.findViewById(R.id.imgbtnSearch).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
		EditText box = s.findViewById(R.id.editTxtSearch);
		box.setText("外");
		Thread.sleep(300); // its answer is in, not yet handled, when the text changes
		box.setText("西湖");
		ListView results = s.findViewById(R.id.listview);
		// Only 西湖's result must remain, so the late "外" answer must not replace it.
		Server.await(() -> results.getAdapter().getCount() == 1);
		s.findViewById(R.id.imgbtnSearch).performClick();
		Intent attraction = AttractionActivityTest.started(s, AttractionActivity.class);
		assertEquals("4", attraction.getStringExtra("id"));

		// A new search screen from the same intent shows the last query.
		SearchActivity again = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
		assertEquals("西湖", ((EditText) again.findViewById(R.id.editTxtSearch)).getText().toString());
		((EditText) again.findViewById(R.id.editTxtSearch)).setText("长城");
		again.findViewById(R.id.imgbtnSearch).performClick();
		// A name with no attraction is answered by the no_attraction toast.
		assertEquals(again.getString(R.string.no_attraction), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backFromACityWhosePagesStillComeListsAllTheProvincesCities() throws InterruptedException {
		more(15, "green.png");
		ChinaMainActivity a = open("mode", "province", "citycode", "15", "provincename", "浙江");
		awaitNames(a, "杭州", "宁波");
		tap(a, "杭州");
		Server.await(() -> !names(a).isEmpty());
		// Back while a page is still pending must end on the province's cities, not on the city's
		// late rows.
		Thread.sleep(300); // the next page's answer is in, not yet handled
		a.onBackPressed();
		awaitNames(a, "杭州", "宁波");
	}

	@Test
	public void rowsWhoseImagesFailAreTheOnesRemoved() throws InterruptedException {
		more(15, "green.png");
		int n = mServer.attractions.size();
		// The last two rows are 景点13 and 景点14.
		mServer.attractions.get(n - 2).put("img", "none.png"); // the server has neither
		mServer.attractions.get(n - 1).put("img", "none2.png");
		ChinaMainActivity a = open("mode", "city", "citycode", "1501", "cityname", "杭州");
		Server.await(() -> names(a).size() == 16);
		HeaderGridView g = a.findViewById(R.id.headerGridview);
		// both rows are below the screen so far; the first fails before the second is drawn
		g.getAdapter().getView(g.getNumColumns() + 14, null, g);
		Thread.sleep(300);
		g.getAdapter().getView(g.getNumColumns() + 15, null, g);
		// Both failed rows go, leaving 14, with 景点12 last.
		Server.await(() -> names(a).size() == 14);
		assertEquals("景点12", names(a).get(13));
	}

	@Test
	public void cityHeartsSayWhenTheServerIsGone() {
		Server.signIn();
		ChinaMainActivity a = open("mode", "province", "citycode", "15", "provincename", "浙江");
		awaitNames(a, "杭州", "宁波");
		mServer.stop();
		tap(a, "杭州"); // neither its list nor its counts come
		a.findViewById(R.id.imgbtnHeart).performClick();
		// One network error toast for each tap.
		Server.await(() -> ShadowToast.shownToastCount() == 1);
		a.findViewById(R.id.imgbtnFavorites).performClick();
		Server.await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(a.getString(R.string.network_connection_problem), ShadowToast.getTextOfLatestToast());
	}
}
