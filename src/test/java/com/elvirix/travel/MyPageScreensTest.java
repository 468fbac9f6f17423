/*
 * Tests the screens reached from my page (coupons, orders with their detail and contact link,
 * order feedback and user feedback), each built with Robolectric against a fresh stub server with
 * the seed user signed in. loadedList waits until a screen's list holds a given number of rows,
 * and text reads a field of a bound row. addRows grows the server's coupon and order tables with
 * copies of their first rows, so the paging test has more than one page. The feedback tests read
 * what the server received from mServer.feedback.
 */
package com.elvirix.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.stub.StubServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** My page's screens against the stub server, signed in as the seed user. */
@RunWith(RobolectricTestRunner.class)
public class MyPageScreensTest {

	private static final String ME = "traveler@example.com";
	private StubServer mServer;
	/**
	 * The application context builds intents and reads strings before any activity exists.
	 */
	private Context mApp;

	@Before
	public void signIn() {
		mServer = Server.up();
		mApp = RuntimeEnvironment.getApplication();
		Server.signIn();
	}

	private static ListView loadedList(Activity a, int rows) {
		ListView list = a.findViewById(R.id.list_view);
		// Server.await is handed a check on the adapter's count, which must reach exactly rows.
		Server.await(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Adds rows to the user's coupons and orders, copies of the first seed rows. */
	private void addRows(int n) {
		for (int i = 0; i < n; i++) {
			// Coupons are copied unchanged; orders get the ids 900, 901 and so on, so no two added
			// orders share an id.
			mServer.coupons.add(new HashMap<>(mServer.coupons.get(0)));
			Map<String, String> order = new HashMap<>(mServer.orders.get(0));
			order.put("order_id", "90" + i);
			mServer.orders.add(order);
		}
	}

	@Test
	public void couponsShowUnitsAndState() {
		// A fourth coupon whose used price equals its price, so it is used up; with the three seed
		// coupons the list holds four rows.
		mServer.coupons.add(Map.of("myname", ME, "coupon_price_unit", "RMB", "coupon_price", "5.5", "coupon_used_price",
				"5.5", "expiretime", "2030-06-30 23:59:59"));
		MyCouponActivity a = Robolectric.buildActivity(MyCouponActivity.class).setup().get();
		ListView list = loadedList(a, 4);
		View[] rows = new View[4];
		for (int i = 0; i < 4; i++) {
			// Each row is bound with no view to reuse, so every one is a fresh view.
			rows[i] = list.getAdapter().getView(i, null, list);
		}
		String valid = a.getString(R.string.coupon_valid), yuan = a.getString(R.string.yuan);
		assertEquals("20" + yuan, text(rows[0], R.id.txtviewUserCouponPrice));
		assertEquals(valid, text(rows[0], R.id.txtviewCouponExpired));
		// used up: still valid, but greyed out
		assertEquals("10" + yuan, text(rows[1], R.id.txtviewCouponUsedPrice));
		assertEquals(valid, text(rows[1], R.id.txtviewCouponExpired));
		assertEquals(Color.GRAY, ((TextView) rows[1].findViewById(R.id.txtviewUserCouponPrice)).getCurrentTextColor());
		// Row 2 is expired: it shows coupon_invalid and hides its used-price section.
		assertEquals("30" + yuan, text(rows[2], R.id.txtviewUserCouponPrice));
		assertEquals(a.getString(R.string.coupon_invalid), text(rows[2], R.id.txtviewCouponExpired));
		assertEquals(View.GONE, rows[2].findViewById(R.id.linearLayoutCouponUsed).getVisibility());
		// a price with decimals, used up
		assertEquals("5.5" + yuan, text(rows[3], R.id.txtviewUserCouponPrice));
		assertEquals(Color.GRAY, ((TextView) rows[3].findViewById(R.id.txtviewCouponUsedPrice)).getCurrentTextColor());
		// the expired row's view, recycled for the valid first coupon, shows it as a fresh one does
		int plain = ((TextView) rows[0].findViewById(R.id.txtviewUserCouponPrice)).getCurrentTextColor();
		// Reusing the expired row's view for row 0 checks that binding resets the grey colour and
		// the hidden section.
		View again = list.getAdapter().getView(0, rows[2], list);
		assertEquals(plain, ((TextView) again.findViewById(R.id.txtviewUserCouponPrice)).getCurrentTextColor());
		assertEquals(View.VISIBLE, again.findViewById(R.id.linearLayoutCouponUsed).getVisibility());
	}

	@Test
	public void couponsAndOrdersPageOnAfterAFailedRequest() {
		String problem = mApp.getString(R.string.network_connection_problem);
		// The same paging run for both screens; each adds five rows to both tables first.
		for (Class<? extends Activity> screen : List.of(MyCouponActivity.class, MyOrderingActivity.class)) {
			addRows(5);
			ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).create();
			ListView list = c.get().findViewById(R.id.list_view);
			list.setVisibility(View.GONE); // not laid out: only the scrolls below ask for more rows
			c.start().resume().visible();
			// The first page shows six rows.
			Server.await(() -> list.getAdapter().getCount() == 6);
			AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
			mServer.stop();
			// Stop first, then clear toasts, so the wait below sees only the toast for the failed
			// request.
			ShadowToast.reset();
			// First visible item 0, five visible, six in total; the request fails with the server
			// down.
			scroll.onScroll(list, 0, 5, 6);
			Server.await(() -> problem.equals(ShadowToast.getTextOfLatestToast()));
			// the server is back: the next scroll loads the next row
			mServer = Server.up();
			addRows(5);
			scroll.onScroll(list, 0, 5, 6);
			// After the failure, the next scroll still loads more, bringing the count to seven.
			Server.await(() -> list.getAdapter().getCount() == 7);
			// Clears the server before the next screen, which adds its own rows.
			mServer.reset();
		}
	}

	@Test
	public void ordersOpenDetailAndContactSeller() {
		MyOrderingActivity a = Robolectric.buildActivity(MyOrderingActivity.class).setup().get();
		ListView list = loadedList(a, 2);
		ListAdapter ad = list.getAdapter();
		View row = ad.getView(0, null, list);
		// Order 1001 is listed before order 1000.
		assertEquals("1001", text(row, R.id.txtviewOrderId));
		assertEquals("故宫", text(row, R.id.txtviewAttractionName));
		// The total keeps one decimal place, followed by the yuan string.
		assertEquals("120.0" + a.getString(R.string.yuan), text(row, R.id.txtviewTotalPrice));
		assertEquals("1000", text(ad.getView(1, null, list), R.id.txtviewOrderId));

		list.performItemClick(row, 0, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(MyOrderingDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen is built with the intent the row click started, so it reads the order
		// from those extras.
		Activity d = Robolectric.buildActivity(MyOrderingDetailActivity.class, detail).setup().get();
		assertEquals("成人票", text(d.getWindow().getDecorView(), R.id.txtviewTicketName));
		assertEquals("2", text(d.getWindow().getDecorView(), R.id.txtviewTicketCount));
		assertEquals("120.0", text(d.getWindow().getDecorView(), R.id.txtviewTotalPrice));
		assertEquals("13800138000", text(d.getWindow().getDecorView(), R.id.txtviewTravelerPhone));

		// The contact link inside the row opens the order feedback form with the order id and user
		// name.
		row.findViewById(R.id.txtviewContactSeller).performClick();
		Intent contact = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderFeedbackActivity.class.getName(), contact.getComponent().getClassName());
		assertEquals("1001", contact.getStringExtra("orderid"));
		assertEquals(ME, contact.getStringExtra("myname"));
	}

	@Test
	public void orderFeedbackRefusesBadPhoneAndSendsGoodOne() {
		Intent i = new Intent(mApp, OrderFeedbackActivity.class).putExtra("myname", ME).putExtra("nickname", "小明")
				.putExtra("orderid", "1001");
		OrderFeedbackActivity a = Robolectric.buildActivity(OrderFeedbackActivity.class, i).setup().get();
		EditText phone = a.findViewById(R.id.editTextTravelerPhone);
		((EditText) a.findViewById(R.id.editTextTitle)).setText("改日期");
		((EditText) a.findViewById(R.id.editTextContent)).setText("可以改到明天吗？");
		// A ten-digit number and an eleven-digit one starting with 2 are each refused with the
		// phone_number_request toast.
		for (String bad : new String[] { "1380013800", "23800138000" }) {
			phone.setText(bad);
			a.findViewById(R.id.confirm).performClick();
			assertEquals(a.getString(R.string.phone_number_request), ShadowToast.getTextOfLatestToast());
		}
		// Neither refused number reached the server.
		assertTrue(mServer.feedback.isEmpty());

		// An eleven-digit number starting with 1 is accepted; the form closes once it is sent.
		phone.setText("13912345678");
		a.findViewById(R.id.confirm).performClick();
		Server.await(a::isFinishing);
		Map<String, String> f = mServer.feedback.get(0);
		assertEquals(ME, f.get("myname"));
		// The server receives the order id as orderingNumber and the phone as phoneNumber.
		assertEquals("1001", f.get("orderingNumber"));
		assertEquals("13912345678", f.get("phoneNumber"));
		assertEquals("改日期", f.get("subject"));
		assertEquals("可以改到明天吗？", f.get("content"));
	}

	@Test
	public void userFeedbackIsSentAndCloses() {
		Intent i = new Intent(mApp, UserFeedbackActivity.class).putExtra("myname", ME).putExtra("nickname", "小明");
		UserFeedbackActivity a = Robolectric.buildActivity(UserFeedbackActivity.class, i).setup().get();
		((EditText) a.findViewById(R.id.editTextTitle)).setText("建议");
		((EditText) a.findViewById(R.id.editTextContent)).setText("希望多一些城市");
		a.findViewById(R.id.confirm).performClick();
		// The form is still open right after the click; it closes only after the send completes.
		assertFalse(a.isFinishing());
		Server.await(a::isFinishing);
		Map<String, String> f = mServer.feedback.get(0);
		assertEquals(ME, f.get("myname"));
		// The app name string is sent along as appname.
		assertEquals(a.getString(R.string.app_name), f.get("appname"));
		assertEquals("建议", f.get("subject"));
		assertEquals("希望多一些城市", f.get("content"));
	}
}
