/*
 * Robolectric tests for buying tickets. AttractionTicketActivity lists products, each with a
 * season and ticket spinner. CalendarViewActivity returns a picked date,
 * AttractionTicketOrderActivity checks the phone number and posts the order, and
 * MyOrderingActivity lists the orders. The stub server's products, options and orders lists are
 * seeded or read directly. Helpers build dates at midnight, tap calendar cells by their date, and
 * build picker intents. Checks that depend on today's date skip themselves near the end of the
 * year or day through assumeTrue. One test moves the default time zone to reach a month's last day
 * and restores it in a finally block.
 */
package com.elvirix.travel;

import static com.elvirix.travel.AttractionActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.elvirix.stub.StubServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Tickets: products, date picker, seller's note and order, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AttractionTicketActivityTest {

	/**
	 * The pattern of the dates the ticket row shows and the order carries.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy/MM/dd");
	private StubServer mServer;

	@Before
	public void up() {
		mServer = Server.up();
	}

	/** Today + days, at midnight like the calendar's cells. */
	static Date day(int days) {
		// Uses the default time zone, so a test that changes it before calling this function gets
		// days in that zone. The time fields are cleared because a cell's date is compared with
		// equals().
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** Taps the calendar's cell of that day, as a finger would. */
	static boolean tapDay(View v, Date day) {
		// A depth-first search for the view tagged with the times-square MonthCellDescriptor whose
		// getDate() equals the given day. It returns performClick()'s result for that view, or
		// false when no cell shows the day.
		Object cell = v.getTag();
		if (cell != null && cell.getClass().getSimpleName().equals("MonthCellDescriptor")
				&& day.equals(ReflectionHelpers.callInstanceMethod(cell, "getDate"))) {
			return v.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (tapDay(((ViewGroup) v).getChildAt(i), day)) {
				return true;
			}
		}
		return false;
	}

	static CalendarViewActivity calendar(Intent i) {
		return Robolectric.buildActivity(CalendarViewActivity.class, i).setup().get();
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void listsProductsAndOrdersWithThePickedDate() {
		// the seed's tickets are sold until 12/31 of this year
		assumeTrue(DAY.format(day(2)).startsWith(DAY.format(day(0)).substring(0, 4)));
		// Writes the "myname" preference as a signed-in user. commit() writes synchronously, so
		// the activities built next already see it.
		RuntimeEnvironment.getApplication().getSharedPreferences("myname", Context.MODE_MULTI_PROCESS).edit()
				.putString("myname", "traveler@example.com").commit(); // signed in
		mServer.products.get(1).put("ticket_end_date", "30"); // the second product's sale ends a day earlier
		AttractionActivity attraction = AttractionActivityTest.open("1", "故宫");
		attraction.findViewById(R.id.imgbtnTicket).performClick();
		Intent i = shadowOf(attraction).getNextStartedActivity();
		AttractionTicketActivity a = Robolectric.buildActivity(AttractionTicketActivity.class, i).setup().get();
		ListView list = a.findViewById(R.id.list_view);
		// Requiring more than two children makes sure both product rows are laid out, so
		// getChildAt(1) and getChildAt(2) exist.
		Server.await(() -> list.getAdapter().getCount() == 3 && list.getChildCount() > 2); // header, two products

		// the first product; the second is drawn after it, on the same screen
		View palace = list.getChildAt(1);
		assertEquals("故宫门票", text(palace, R.id.ticket));
		// the season labels show their own season's price
		SpinnerAdapter options = ((Spinner) palace.findViewById(R.id.spinner)).getAdapter();
		assertEquals("旺季 成人票:   60元    ", options.getItem(0));
		assertEquals("淡季 成人票:   40元    ", options.getItem(1));
		assertEquals("学生票:   20元    ", options.getItem(2));
		assertEquals("旺季 08:30-17:00", text(palace, R.id.txtviewOpenTimePeek));
		assertEquals("淡季 08:30-16:30", text(palace, R.id.txtviewOpenTimeShoulder));
		assertEquals("20元", text(palace, R.id.txtviewUserCouponPrice));

		palace.findViewById(R.id.imgviewTicketDetail).performClick();
		Intent note = shadowOf(a).getNextStartedActivity();
		Activity detail = Robolectric.buildActivity(AttractionTicketDetailActivity.class, note).setup().get();
		Server.await(() -> text(detail.getWindow().getDecorView(), R.id.txtviewTicketDetail).contains("每周一闭馆"));

		// two shoulder-season adult tickets for the day after tomorrow, picked in the calendar
		((Spinner) palace.findViewById(R.id.spinner)).setSelection(1);
		palace.findViewById(R.id.imgbtnPlus).performClick();
		assertEquals("2", text(palace, R.id.txtviewTicketCount));
		palace.findViewById(R.id.calendarView).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		// The picker receives the sale's end month and date and the peak season's closing time as
		// string extras.
		assertEquals("12/31 17:00", pick.intent.getStringExtra("endMonth") + "/" + pick.intent.getStringExtra("endDate")
				+ " " + pick.intent.getStringExtra("peakSeasonEndHour") + ":" + pick.intent.getStringExtra("peakSeasonEndMin"));
		CalendarViewActivity c = calendar(pick.intent);
		assertTrue(tapDay(c.findViewById(R.id.calendar_view), day(2)));
		assertTrue(c.isFinishing());
		// Feeds the calendar's result code and intent back, as the system would on finish.
		shadowOf(a).receiveResult(pick.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		String date = DAY.format(day(2));
		assertEquals(date, text(palace, R.id.txtviewTicketDate));

		palace.findViewById(R.id.confirm).performClick();
		Intent order = shadowOf(a).getNextStartedActivity();
		assertEquals(date, order.getStringExtra("date"));
		assertEquals("故宫门票 成人票 T0101", order.getStringExtra("attractionSellName") + " "
				+ order.getStringExtra("ticketName") + " " + order.getStringExtra("ticketID"));

		// the second product's row orders its own product, with the option chosen there
		View clock = list.getChildAt(2);
		((Spinner) clock.findViewById(R.id.spinner)).setSelection(1);
		// Runs the queued main-thread tasks so the second row's spinner selection is handled
		// before confirm builds its order.
		shadowOf(Looper.getMainLooper()).idle();
		clock.findViewById(R.id.confirm).performClick();
		Intent child = shadowOf(a).getNextStartedActivity();
		assertEquals("钟表馆门票 儿童票 T0202 5.0", child.getStringExtra("attractionSellName") + " "
				+ child.getStringExtra("ticketName") + " " + child.getStringExtra("ticketID") + " "
				+ child.getDoubleExtra("totalPrice", 0));
		AttractionTicketOrderActivity o = Robolectric.buildActivity(AttractionTicketOrderActivity.class, order)
				.setup().get();
		assertEquals("80.0元", text(o.getWindow().getDecorView(), R.id.txtviewTotalPrice));
		EditText phone = o.findViewById(R.id.editTextTravelerPhone);
		// This number is refused with the phone_number_request toast, and the second one is
		// accepted.
		phone.setText("23800138000");
		o.findViewById(R.id.confirm).performClick();
		assertEquals(o.getString(R.string.phone_number_request), ShadowToast.getTextOfLatestToast());
		phone.setText("13912345678");
		o.findViewById(R.id.confirm).performClick();
		Server.await(o::isFinishing);
		// The order just placed is the last entry in the stub's orders.
		Map<String, String> placed = mServer.orders.get(mServer.orders.size() - 1);
		assertEquals("成人票", placed.get("ticket_name"));
		assertEquals(date, placed.get("ticketDate"));

		MyOrderingActivity mine = Robolectric.buildActivity(MyOrderingActivity.class).setup().get();
		ListView orders = mine.findViewById(R.id.list_view);
		Server.await(() -> orders.getAdapter().getCount() == 3);
		// The first row of My Orders shows order 1002.
		assertEquals("1002", text(orders.getAdapter().getView(0, null, orders), R.id.txtviewOrderId));
	}

	@Test
	public void pricesWithCentsAndLongNamesShowTheirOwnSeasonsPrice() {
		// Option 0 is the adult ticket. It gets a longer name and prices with cents.
		Map<String, String> adult = mServer.options.get(0);
		adult.put("ticketName", "成人票（含珍宝馆）");
		adult.put("peak_season_ticket_price", "59.5");
		adult.put("peak_season_market_price", "65.5");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AttractionTicketActivity.class)
				.putExtra("country", "China").putExtra("attractionId", "1").putExtra("attractionName", "故宫")
				.putExtra("sellerId", "1").putExtra("attractionSellId", "1").putExtra("onlinePurchase", "1");
		AttractionTicketActivity a = Robolectric.buildActivity(AttractionTicketActivity.class, i).setup().get();
		ListView list = a.findViewById(R.id.list_view);
		Server.await(() -> list.getAdapter().getCount() == 3);
		View palace = list.getAdapter().getView(1, null, list);
		SpinnerAdapter options = ((Spinner) palace.findViewById(R.id.spinner)).getAdapter();
		// The label keeps only the first seven characters of the name, and it shows 59.5 without
		// rounding. The shoulder price stays at 40.
		assertEquals("旺季 成人票（含珍宝   59.5元    ", options.getItem(0));
		assertEquals("淡季 成人票（含珍宝   40元    ", options.getItem(1));
		assertEquals("65.5元", text(palace, R.id.txtviewMarketPrice));
	}

	static Intent pickerIntent(int startMonth, int startDate, int endMonth, int endDate, String close, String date) {
		// All values are passed as strings. close must be "HH:mm": substring(0, 2) gives the hour
		// and substring(3) the minute, and both seasons get the same time. A null date means
		// nothing was picked yet.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CalendarViewActivity.class)
				.putExtra("startMonth", "" + startMonth).putExtra("startDate", "" + startDate)
				.putExtra("endMonth", "" + endMonth).putExtra("endDate", "" + endDate).putExtra("date", date);
		for (String season : new String[] { "peakSeason", "shoulderSeason" }) {
			i.putExtra(season + "EndHour", close.substring(0, 2)).putExtra(season + "EndMin", close.substring(3));
		}
		return i;
	}

	@Test
	public void calendarOffersTheRangeFromTodayOrTomorrowAfterClosing() {
		// sold until today, closed for today, and today is a month's last day: no day is left, and
		// the calendar shows the next month's 1st without offering it (the clock is moved there
		// by the time zone, to the nearer month end)
		TimeZone zone = TimeZone.getDefault();
		Calendar now = Calendar.getInstance();
		// toEnd + date equals the month's length, so the shift is at most 15 days either way and
		// 15 × 86400000 fits in an int. On the 25th of a 30-day month, toEnd is 5, and the clock
		// moves forward 5 days to the 30th. On the 10th, it moves back 10 days to the previous
		// month's last day.
		int toEnd = now.getActualMaximum(Calendar.DATE) - now.get(Calendar.DATE);
		int shift = toEnd <= now.get(Calendar.DATE) ? toEnd : -now.get(Calendar.DATE);
		TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(now.getTimeInMillis()) + shift * 86400000, "monthEnd"));
		try {
			Calendar monthEnd = Calendar.getInstance();
			// The sale ends today (the shifted date), and with a 00:00 closing time today is over
			// as well. The previously picked date is tomorrow.
			CalendarViewActivity c = calendar(pickerIntent(1, 1, monthEnd.get(Calendar.MONTH) + 1,
					monthEnd.get(Calendar.DATE), "00:00", new SimpleDateFormat("yyyy/MM/dd").format(day(1))));
			assertTrue(tapDay(c.findViewById(R.id.calendar_view), day(1)));
			// Tomorrow is outside the range, so the tap does not close the calendar, and Back
			// returns no date.
			assertFalse(c.isFinishing());
			c.onBackPressed();
			assertNull(shadowOf(c).getResultIntent().getStringExtra("date"));
		} finally {
			// Restored in finally, so the assumptions and sections below and any later test see
			// the real zone.
			TimeZone.setDefault(zone);
		}
		now = Calendar.getInstance();
		// The sections below use days up to day(6) within a range ending on 12/31, so they skip in
		// the year's last week.
		assumeTrue(now.get(Calendar.DAY_OF_YEAR) < now.getActualMaximum(Calendar.DAY_OF_YEAR) - 6);
		// "23:59" must still lie ahead for today to be pickable.
		assumeTrue(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) < 23 * 60 + 59);

		// closed for today: tomorrow is the first day; a date picked before (today) is no longer selected
		CalendarViewActivity c = calendar(pickerIntent(1, 1, 12, 31, "00:00", DAY.format(day(0))));
		assertTrue(tapDay(c.findViewById(R.id.calendar_view), day(0)));
		assertFalse(c.isFinishing());
		c.onBackPressed();
		assertNull(shadowOf(c).getResultIntent().getStringExtra("date"));

		// open until 23:59: today can be picked; a date picked before shows selected
		c = calendar(pickerIntent(1, 1, 12, 31, "23:59", DAY.format(day(1))));
		// A date picked earlier that lies inside the range comes back as the selected date, at
		// midnight.
		assertEquals(day(1), ((com.squareup.timessquare.CalendarPickerView) c.findViewById(R.id.calendar_view))
				.getSelectedDate());
		tapDay(c.findViewById(R.id.calendar_view), day(0));
		assertTrue(c.isFinishing());
		assertEquals(DAY.format(day(0)), shadowOf(c).getResultIntent().getStringExtra("date"));

		// sold from the day after tomorrow to three days later, no date picked yet
		Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
		start.add(Calendar.DATE, 2);
		end.add(Calendar.DATE, 5);
		c = calendar(pickerIntent(start.get(Calendar.MONTH) + 1, start.get(Calendar.DATE), end.get(Calendar.MONTH) + 1,
				end.get(Calendar.DATE), "23:59", null));
		View v = c.findViewById(R.id.calendar_view);
		// Day 1 and day 6 lie just outside the range from day 2 to day 5. Their cells are found,
		// but the taps do not finish the picker.
		assertTrue(tapDay(v, day(1)) && tapDay(v, day(6)));
		assertFalse(c.isFinishing());
		tapDay(v, day(5));
		assertEquals(DAY.format(day(5)), shadowOf(c).getResultIntent().getStringExtra("date"));

		// sold until today, open until 23:59: today can be picked; a date picked for a product sold
		// longer lies past this range and shows unselected
		c = calendar(pickerIntent(1, 1, now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), "23:59",
				DAY.format(day(5))));
		assertTrue(tapDay(c.findViewById(R.id.calendar_view), day(0)));
		assertEquals(DAY.format(day(0)), shadowOf(c).getResultIntent().getStringExtra("date"));
	}
}
