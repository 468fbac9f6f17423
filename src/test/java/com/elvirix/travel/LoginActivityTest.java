/*
 * Exercises the login screen's registration, sign-in and lost-password buttons against the stub
 * server, reading back both what the server stored and what the app wrote to shared preferences.
 * The helpers open the screen once it shows the server's default avatar, fill in the fields and
 * look up a stored user; Gallery supplies the camera, album and media store where a picture is
 * chosen. The Weibo and WeChat buttons fail on this host, so the answers those services would hand
 * back are delivered with callOnActivityResult.
 */
package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.elvirix.stub.StubServer;
import com.elvirix.travel.weibo.WBAuthActivity;
import com.elvirix.travel.wxapi.WXEntryActivity;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration, sign-in and lost password against the stub server; the Weibo and WeChat buttons on this host. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private StubServer mServer;

	@Before
	public void up() {
		mServer = Server.up();
	}

	static String pref(String key) {
		// Each preference sits in a file named after its own key; a missing value comes back as
		// "", which is what a signed-out user shows.
		return RuntimeEnvironment.getApplication().getSharedPreferences(key, Context.MODE_MULTI_PROCESS)
				.getString(key, "");
	}

	static Map<String, String> user(StubServer server, String name) {
		// The users list is scanned while holding the server's monitor, so the scan does not
		// interleave with code locking the same object; null means no user has that name.
		synchronized (server) {
			return server.users.stream().filter(u -> u.get("username").equals(name)).findFirst().orElse(null);
		}
	}

	/** The login screen, once it shows the server's default avatar. */
	private static LoginActivity login(Intent intent) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		ImageView avatar = a.findViewById(R.id.imgviewUser);
		Server.await(() -> avatar.getDrawable() != null);
		return a;
	}

	/** Taps each field and types into it, then presses the button. */
	private static void press(LoginActivity a, int button, String name, String password) {
		for (int id : new int[] { R.id.editTxtUsername, R.id.editTxtPassword }) {
			EditText field = a.findViewById(id);
			// A touch release at (5, 5) is sent before the text, the order a user's tap gives, so
			// the field's touch handling has run before it is filled.
			field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
			field.setText(id == R.id.editTxtUsername ? name : password);
		}
		a.findViewById(button).performClick();
	}

	private static void awaitToast(String text) {
		Server.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}


	@Test
	public void registerKeepsNicknameAndDefaultAvatarShowsEventAndRefusesTakenNameAndOtherCharacters() {
		// With an event title and message set, the server answers registration with an event,
		// which the app shows as a dialog that must be closed before the screen finishes.
		mServer.eventTitle = "欢迎";
		mServer.eventMsg = "送您20元优惠券";
		LoginActivity a = login(null);
		((EditText) a.findViewById(R.id.editTxtNickName)).setText("花花");
		press(a, R.id.imgbtnRegister, "new@example.com", "pw1");
		Server.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("花花", user(mServer, "new@example.com").get("nickname"));
		assertEquals("花花", pref("nickname"));
		// the default avatar (its file name says "default") is kept by upload_user; no picture goes up
		Server.await(() -> "user/default.png".equals(user(mServer, "new@example.com").get("img")));
		// With the default avatar no upload screen is started, unlike the album test where
		// PhotoUploadActivity follows.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("new@example.com", pref("myname"));
		assertEquals("email", pref("logintype"));
		AlertDialog event = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("送您20元优惠券", shadowOf(event).getMessage().toString());
		assertFalse(a.isFinishing());
		event.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Server.await(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		LoginActivity b = login(null);
		press(b, R.id.imgbtnRegister, "莉莉@example.com", "x");
		// No wait here: the toast is already up after the click, so the address with Chinese
		// characters is refused on the device before any request.
		assertEquals(b.getString(R.string.register_rule), ShadowToast.getTextOfLatestToast());
		press(b, R.id.imgbtnRegister, "lily@example.com", "x");
		awaitToast("该用户名已被注册");
		assertFalse(b.isFinishing());
		// another address can be typed after the refusal
		EditText address = b.findViewById(R.id.editTxtUsername);
		address.setText("mina@example.com");
		assertEquals("mina@example.com", address.getText().toString());
		assertEquals("lily123", user(mServer, "lily@example.com").get("password"));
	}

	@Test
	public void registerWithAlbumPictureUploadsItThroughUpyun() throws IOException {
		LoginActivity a = login(null);
		a.findViewById(R.id.btnUserImageUpload).performClick();
		// Row 1 of the popup is the album; Gallery.add then writes a picture and gives back the
		// uri whose media store row the app will query.
		Gallery.choose(1);
		Uri picture = Gallery.add(File.createTempFile("album", ".jpg"));
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picture's uri is handed back as the album would, under the request code the screen
		// used.
		shadowOf(a).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picture));

		press(a, R.id.imgbtnRegister, "pic@example.com", "pw2");
		Server.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		// Registering with a picked picture starts an upload screen for result; the activity
		// Server.runForResult gives back is of class PhotoUploadActivity.
		assertEquals(PhotoUploadActivity.class, Server.runForResult(a).getClass());
		String img = user(mServer, "pic@example.com").get("img");
		// The stored name is "user/", digits and ".jpg", e.g. "user/123.jpg", and the server's
		// files map holds a file under that name.
		assertTrue(img, img.matches("user/\\d+\\.jpg"));
		assertTrue(mServer.files.containsKey(img));
		assertEquals("pic@example.com", pref("myname"));
		// no event from the server: the caller gets its answer at once
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void noUsablePictureKeepsTheDefaultAvatar() throws IOException {
		LoginActivity a = login(null);
		// a camera shot given up: the server's picture shows again
		ImageView avatar = a.findViewById(R.id.imgviewUser);
		// The drawable instance is kept so the wait below can see another object replace it.
		Drawable before = avatar.getDrawable();
		a.findViewById(R.id.btnUserImageUpload).performClick();
		Gallery.choose(0);
		shadowOf(a).callOnActivityResult(shadowOf(a).getNextStartedActivityForResult().requestCode,
				Activity.RESULT_CANCELED, null);
		Server.await(() -> avatar.getDrawable() != before);
		// an album picture the media store has no file for
		a.findViewById(R.id.btnUserImageUpload).performClick();
		Gallery.choose(1);
		// No provider is set up for this authority in these tests, so the app finds no file for
		// the picture and the avatar stays the default.
		shadowOf(a).callOnActivityResult(shadowOf(a).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.example.cloud/photo/1")));
		// no camera when no photo file can be made
		Gallery.noAlbum();
		a.findViewById(R.id.btnUserImageUpload).performClick();
		Gallery.choose(0);
		assertEquals(a.getString(R.string.upload_camera_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		press(a, R.id.imgbtnRegister, "cam@example.com", "pw3");
		// Both checks are needed: user returns null until the server has stored the registration.
		Server.await(() -> user(mServer, "cam@example.com") != null && "user/default.png".equals(user(mServer, "cam@example.com").get("img")));
		assertTrue(a.isFinishing());
	}

	@Test
	public void signInLetsTheCallerGoOnAndWrongPasswordStaysSignedOut() {
		Server.wifi();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.imgbtnMyPage).performClick();
		IntentForResult s;
		// The main screen may start other activities first, so entries are popped until the one
		// for LoginActivity; its request code is needed to hand the result back.
		do {
			s = shadowOf(main).getNextStartedActivityForResult();
		} while (!s.intent.getComponent().getClassName().equals(LoginActivity.class.getName()));

		LoginActivity a = login(s.intent);
		press(a, R.id.imgbtnLogin, "lily@example.com", "wrong");
		awaitToast("用户名或密码错误");
		assertFalse(a.isFinishing());
		assertEquals("", pref("myname"));

		press(a, R.id.imgbtnLogin, "lily@example.com", "lily123");
		Server.await(a::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("lily@example.com", pref("myname"));
		assertEquals("莉莉", pref("nickname"));
		assertEquals("email", pref("logintype"));
		// Feeding the login result back to the main screen is what makes it go on to
		// MyPageActivity, the button first pressed.
		shadowOf(main).callOnActivityResult(s.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals(MyPageActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lostPasswordShowsServerAnswer() {
		LoginActivity a = login(null);
		press(a, R.id.btnPasswordLost, "traveler@example.com", "");
		awaitToast("新密码已发送到 traveler@example.com");
		press(a, R.id.btnPasswordLost, "nobody@example.com", "");
		awaitToast("该邮箱没有注册");
	}

	@Test
	public void weiboAndWeixinButtonsAndWhatTheyReturn() {
		LoginActivity a = login(null);
		a.findViewById(R.id.imgbtnWeiboLogin).performClick();
		// On this host the Weibo SDK cannot sign in, so running its auth screen ends in the
		// weibo_login_fail toast; the WeChat screen likewise leaves nobody signed in.
		assertEquals(WBAuthActivity.class, Server.runForResult(a).getClass());
		assertEquals(a.getString(R.string.weibo_login_fail), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.imgbtnWeixinLogin).performClick();
		assertEquals(WXEntryActivity.class, Server.runForResult(a).getClass());
		assertEquals("", pref("myname"));
		assertFalse(a.isFinishing());

		// what the services hand back when they are there: a known Weibo id signs in
		shadowOf(a).callOnActivityResult(LoginActivity.WEIBO_REGISTER_REQUEST, Activity.RESULT_OK,
				new Intent().putExtra("idstr", "wb12345").putExtra("nickname", "微博用户"));
		Server.await(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("wb12345", pref("myname"));
		assertEquals("weibo", pref("logintype"));
		// a new WeChat openId (written by WXEntryActivity) registers with the default avatar
		LoginActivity b = login(null);
		// The openId has to be in place before the result arrives, since the result carries no
		// intent to read it from.
		b.getSharedPreferences("myname", Context.MODE_MULTI_PROCESS).edit().putString("myname", "wxopen1").commit();
		shadowOf(b).callOnActivityResult(LoginActivity.WEIXIN_REGISTER_REQUEST, Activity.RESULT_OK, null);
		// Registration finishes asynchronously: user is null until the server stores it, and the
		// default avatar's image name contains "default".
		Server.await(() -> user(mServer, "wxopen1") != null && user(mServer, "wxopen1").get("img").contains("default"));
		assertTrue(b.isFinishing());
		assertEquals("weixin", user(mServer, "wxopen1").get("type"));
		assertEquals("weixin", pref("logintype"));
	}
}
