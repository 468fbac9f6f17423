package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.TextView;

import com.elvirix.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class KoreaMainActivityTest {

	private static final int[] SEASONS = { R.drawable.sub_winter, R.drawable.sub_winter, R.drawable.sub_spring,
			R.drawable.sub_spring, R.drawable.sub_spring, R.drawable.sub_summer, R.drawable.sub_summer,
			R.drawable.sub_summer, R.drawable.sub_autumn, R.drawable.sub_autumn, R.drawable.sub_autumn,
			R.drawable.sub_winter };

	private StubServer mServer;

	@Before
	public void wifi() {
		mServer = Server.up();
		Server.wifi();
	}

	@Test
	public void showsKoreaAndReadsTheTourApiResult() {
		KoreaMainActivity korea = Robolectric.buildActivity(KoreaMainActivity.class).setup().get();
		assertEquals("韩国", ((TextView) korea.findViewById(R.id.textTitle)).getText().toString());
		ImageButton season = (ImageButton) korea.findViewById(R.id.imgbtnSeason);
		assertEquals(SEASONS[Calendar.getInstance().get(Calendar.MONTH)],
				shadowOf(season.getDrawable()).getCreatedFromResId());
		// The stub answers resultCode 30 (key not registered) when the request has no ServiceKey.
		Server.await(() -> ShadowLog.getLogsForTag("RunawayKoreaMain").stream()
				.anyMatch(l -> l.msg.equals("resultCode:0000resultMsg:OK")));

		korea.findViewById(R.id.appIcon).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(korea).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serverDownShowsTheNetworkProblem() {
		mServer.stop();
		try {
			KoreaMainActivity korea = Robolectric.buildActivity(KoreaMainActivity.class).setup().get();
			String problem = korea.getString(R.string.network_connection_problem);
			Server.await(() -> problem.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			StubServer.start();
		}
	}
}
