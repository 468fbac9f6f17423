package com.elvirix.travel.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.stub.StubServer;
import com.elvirix.travel.LoginActivity;
import com.elvirix.travel.R;
import com.elvirix.travel.Server;
import com.elvirix.travel.UserMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A photo's comments against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

	private StubServer mServer;
	private Context mApp;

	@Before
	public void up() {
		mServer = Server.up();
		mApp = RuntimeEnvironment.getApplication();
	}

	private CommentActivity open() {
		Intent i = new Intent(mApp, CommentActivity.class).putExtra("id", 1).putExtra("mode", "photo")
				.putExtra("country", "cn").putExtra("commentcount", 2);
		return Robolectric.buildActivity(CommentActivity.class, i).setup().get();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void commentsPageInNewestFirstAndOwnCommentShowsOnTop() {
		Server.signIn();
		CommentActivity a = open();
		ListView list = a.findViewById(R.id.list_view);
		Server.await(() -> list.getAdapter().getCount() == 2);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("wb12345", text(first, R.id.txtviewNickName)); // no nickname: the user name
		assertEquals("我也去过，人很多。", text(first, R.id.txtviewComments));
		assertEquals("莉莉", text(list.getAdapter().getView(1, null, list), R.id.txtviewNickName));
		first.findViewById(R.id.imgviewUser).performClick();
		Intent user = shadowOf(a).getNextStartedActivity();
		assertEquals(UserMainActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("wb12345", user.getStringExtra("username"));

		((EditText) a.findViewById(R.id.editTxtComment)).setText("真美！");
		a.findViewById(R.id.btnComment).performClick();
		Server.await(() -> list.getAdapter().getCount() == 3);
		View top = list.getAdapter().getView(0, null, list);
		assertEquals("小明", text(top, R.id.txtviewNickName));
		assertEquals("真美！", text(top, R.id.txtviewComments));
		assertEquals("真美！", mServer.comments.get(mServer.comments.size() - 1).get("comment"));
	}

	@Test
	public void signedOutTheCommentFieldOpensLogin() {
		CommentActivity a = open();
		a.findViewById(R.id.editTxtComment).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
