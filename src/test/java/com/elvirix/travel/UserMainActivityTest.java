package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A user's page against the stub server, seen by another signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class UserMainActivityTest {

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void profileCountsAndPhotosOpenPhotoAndAttraction() {
		StubServer server = Server.up();
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("myname", Context.MODE_MULTI_PROCESS).edit().putString("myname", "lily@example.com").commit();
		Intent i = new Intent(app, UserMainActivity.class).putExtra("username", "traveler@example.com");
		UserMainActivity a = Robolectric.buildActivity(UserMainActivity.class, i).setup().get();
		ListView list = a.findViewById(R.id.list_view);
		Server.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3); // the header and 2 photos
		View header = shadowOf(list).getHeaderViews().get(0);
		assertEquals("小明", text(header, R.id.txtviewNickName));
		assertEquals("爱旅行，爱拍照", text(header, R.id.txtviewSignature));
		Server.await(() -> ((ImageView) header.findViewById(R.id.imgviewAttraction)).getDrawable() instanceof ImageHelper);
		View page = a.getWindow().getDecorView();
		assertEquals("3", text(page, R.id.txtviewHeartCount));
		assertEquals("2", text(page, R.id.txtviewFavoritesCount));
		a.findViewById(R.id.imgbtnHeart).performClick();
		Server.await(() -> text(page, R.id.txtviewHeartCount).equals("4"));
		a.findViewById(R.id.imgbtnFavorites).performClick();
		Server.await(() -> text(page, R.id.txtviewFavoritesCount).equals("3"));
		assertTrue(server.marks.contains("fav|user|traveler@example.com|lily@example.com"));

		View row = list.getAdapter().getView(1, null, list); // the newest photo
		assertEquals("宽窄巷子", text(row, R.id.txtviewDesAttractionName));
		assertEquals("2014-09-05", text(row, R.id.txtviewTakenDate));
		list.performItemClick(row, 1, 0);
		Intent photo = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(PhotoDetailActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals("user", photo.getStringExtra("mode"));
		assertEquals("traveler@example.com", photo.getStringExtra("mode_id"));
		assertEquals(5, photo.getIntExtra("id", 0));

		row.findViewById(R.id.imgviewAttractionIcon).performClick();
		Intent attraction = shadowOf(a).getNextStartedActivity();
		assertEquals(AttractionActivity.class.getName(), attraction.getComponent().getClassName());
		assertEquals("5", attraction.getStringExtra("id"));
	}
}
