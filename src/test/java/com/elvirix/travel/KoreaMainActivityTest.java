/*
 * Drives the Korea home screen against the stub server over a simulated Wi-Fi connection, checking
 * its title, the season button that follows the current month, the grid of area 1's places with
 * their thumbnails, and the page a tapped place opens. A second test stops the server so the
 * screen's network error toast shows, then starts it again so later tests still find one.
 */
package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KoreaMainActivityTest {

	/**
	 * One drawable per month, indexed by Calendar.MONTH, which counts from 0: index 0 (January)
	 * and 11 (December) give sub_winter, index 5 (June) gives sub_summer.
	 */
	private static final int[] SEASONS = { R.drawable.sub_winter, R.drawable.sub_winter, R.drawable.sub_spring,
			R.drawable.sub_spring, R.drawable.sub_spring, R.drawable.sub_summer, R.drawable.sub_summer,
			R.drawable.sub_summer, R.drawable.sub_autumn, R.drawable.sub_autumn, R.drawable.sub_autumn,
			R.drawable.sub_winter };

	/**
	 * Kept so a test can stop the server it was given.
	 */
	private StubServer mServer;

	@Before
	public void wifi() {
		mServer = Server.up();
		Server.wifi();
	}

	@Test
	public void showsKoreaPlacesAndOpensOne() {
		KoreaMainActivity korea = Robolectric.buildActivity(KoreaMainActivity.class).setup().get();
		assertEquals("韩国", ((TextView) korea.findViewById(R.id.textTitle)).getText().toString());
		ImageButton season = (ImageButton) korea.findViewById(R.id.imgbtnSeason);
		assertEquals(SEASONS[Calendar.getInstance().get(Calendar.MONTH)],
				shadowOf(season.getDrawable()).getCreatedFromResId());
		// The stub answers resultCode 30 (key not registered) when the request has no ServiceKey.
		Server.await(() -> ShadowLog.getLogsForTag("RunawayKoreaMain").stream()
				.anyMatch(l -> l.msg.equals("resultCode:0000resultMsg:OK")));

		// Area 1's places fill the grid past its header row, with their thumbnails.
		HeaderGridView grid = korea.findViewById(R.id.headerGridview);
		List<String> names = new ArrayList<>();
		// Positions 0 and 1 hold the header row, so the places start at 2; each item is a map
		// whose "name" entry is read.
		for (int i = 2; i < grid.getAdapter().getCount(); i++) {
			names.add(String.valueOf(((Map<?, ?>) grid.getAdapter().getItem(i)).get("name")));
		}
		assertEquals(List.of("景福宫", "N首尔塔", "明洞"), names);
		shadowOf(grid).populateItems();
		Server.await(() -> ((ImageView) grid.getChildAt(2).findViewById(R.id.thumbnailKorea)).getDrawable() != null);

		// A tap opens that place's page, which the server knows under the tour API's id.
		grid.performItemClick(null, 3, grid.getAdapter().getItemId(3));
		// Position 3 is the second place, N首尔塔, so the id and the description asserted below are
		// that place's.
		Intent opened = shadowOf(korea).getNextStartedActivity();
		assertEquals("126535", opened.getStringExtra("id"));
		AttractionActivity page = Robolectric.buildActivity(AttractionActivity.class, opened).setup().get();
		ListView list = page.findViewById(R.id.list_view);
		Server.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertTrue(AttractionActivityTest.text(list.getAdapter().getView(0, null, list), R.id.txtviewAttractionDesc)
				.startsWith("N首尔塔位于南山"));

		korea.findViewById(R.id.appIcon).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(korea).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serverDownShowsTheNetworkProblem() {
		mServer.stop();
		// The finally starts the server again even when the wait fails, so the tests after this
		// one still find a running server.
		try {
			KoreaMainActivity korea = Robolectric.buildActivity(KoreaMainActivity.class).setup().get();
			String problem = korea.getString(R.string.network_connection_problem);
			Server.await(() -> problem.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			StubServer.start();
		}
	}
}
