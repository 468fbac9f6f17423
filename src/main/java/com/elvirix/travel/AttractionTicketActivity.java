/*
 * Shows the ticket products for one attraction and starts an order for the one the user picks.
 * onCreate reads the attraction from the launching intent, sizes and loads a rounded header image,
 * and sets up a list adapter. It then posts an inquiry whose JSON array reply fills the list. For
 * each product row, getView turns the product's indexed JSON keys into parallel option arrays and
 * spinner labels, wires the count, calendar, detail and confirm controls, and keeps the row's
 * count and spinner choice in mTicketCounts and mSpinnerPositions. A date picked in
 * CalendarViewActivity comes back through onActivityResult into the shared mDate, which every
 * row's confirm uses when it builds the order intent.
 */
package com.elvirix.travel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.elvirix.travel.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttractionTicketActivity extends Activity {
	private final static String TAG = "RunawayAttractionTicketActivity";
	/**
	 * Capacity of each row's parallel option arrays. An option takes one slot when its peak and
	 * shoulder prices match and two slots otherwise, so 20 slots hold between 10 and 20 options.
	 */
	private final static int SPINNER_MAX_COUNT = 20;

	private ProgressBar mProgressBar;
	private AQuery mAQuery;
	/**
	 * Backing list of the row adapter; each element is one product object from the server reply,
	 * added in reply order with null elements left out.
	 */
	private List<JSONObject> mListItems;
	private ListView mListView;

	// for top title
	private PackageManager mPackageManager;
	/**
	 * Read once in onCreate; its versionName goes to the server in the inquiry and to the order
	 * screen.
	 */
	private PackageInfo mPackageInfo;
	TextView mTxtViewTitle;
	ImageButton mAppIcon;

	/**
	 * Most fields from here to mTicketName hold the currently selected option. getView, the
	 * spinner listener and confirm all overwrite them, so they reflect whichever of those ran
	 * last.
	 */
	private double mTicketPrice;
	private String mTicketDelayDay;
	private String mTicketID;
	private String mSupplierID;
	private String mCurrencyUnit;
	private String mTicketStartMonth;
	private String mTicketStartDate;
	private String mTicketEndMonth;
	private String mTicketEndDate;
	private String mPeakSeasonEndHour;
	private String mPeakSeasonEndMin;
	private String mShoulderSeasonEndHour;
	private String mShoulderSeasonEndMin;
	private String mOnlinePurchase;
	private String mTicketName;
	/**
	 * Date text view that onActivityResult writes into. getView re-points it at every row it
	 * builds, and a calendar click re-points it at the row that opened the picker.
	 */
	private TextView mTxtviewDate;
	/**
	 * Spinner label adapter of the row most recently built in getView; each getView call creates a
	 * fresh one.
	 */
	ArrayAdapter<String> mAdapter;
	private Spinner spinner;
	private ArrayAdapter<JSONObject> mArrayAdapter;

	/**
	 * Day offset as text, copied from the option's dDays entry and turned into a number on
	 * confirm.
	 */
	private String mDDay;
	/**
	 * Date returned by the calendar screen; null until one is picked, then shared by all rows.
	 */
	private String mDate;
	/**
	 * Cutoff time of day for the selected option, appended to today's date and parsed as HH:mm:ss
	 * on confirm.
	 */
	private String mDHour;
	private String mTicketMarketPrice;
	/**
	 * Ticket count per list position, each set to 1 when the reply arrives. It survives row view
	 * recycling because getView reads the count from here rather than from the reused view.
	 */
	int[] mTicketCounts;
	/**
	 * Chosen spinner index per list position, starting at 0; confirm reads it to pick which option
	 * slot to order.
	 */
	int[] mSpinnerPositions;
	
	/**
	 * Request code that ties the calendar launch to its result in onActivityResult.
	 */
	private final int mDateRequest = 101;

	private Boolean mIsOriginal = false;
	private Integer mDeviceWidth=0;
	private Integer mDeviceHeight=0;
	/**
	 * Target size for the header image. Only right and bottom are set, to the computed width and
	 * height, and the image callbacks scale the bitmap to them.
	 */
	private RectF mRectFAttraction=new RectF(0f,0f,0f,0f);
	int mImageWidthAttraction=0;
	int mImageHeightAttraction=0;
	String mCountry="";
	String mAttractionId="";
	String mSellerId="";
	String mAttractionSellId="";
	String mTicketChoice="";
	String mAttractionNote="";
	int mTicketCount=1;
	int mSpinnerPosition=0;
	String mMyname="";
	String mType="";
	String mNickname="";
	/**
	 * Coupon value of the last row built with a non-empty coupon field; it is sent with every
	 * order.
	 */
	int mCouponPrice=0;
	private String mAttractionSellName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These AQuery limits are static, so they apply to every AQuery use in the process: 8
		// concurrent network requests, 20 cached icons, 40 cached bitmaps, a per-image pixel limit
		// of 720 x 960 for the memory cache and a 2,000,000 pixel cap overall.
		AjaxCallback.setNetworkLimit(8);
		BitmapAjaxCallback.setIconCacheLimit(20);
		BitmapAjaxCallback.setCacheLimit(40);
		BitmapAjaxCallback.setPixelLimit(720 * 960);
		BitmapAjaxCallback.setMaxPixelLimit(2000000);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.china_attraction_ticket_purchase_main);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras. The keys read here are the attraction identity
		// that is sent to the server and forwarded to the order and detail screens.
		mCountry = extras.getString("country");
		mAttractionId = extras.getString("attractionId");
		String attractionName = extras.getString("attractionName");
		String attractionPath = extras.getString("attractionPath");
		mSellerId = extras.getString("sellerId");
		mAttractionSellId = extras.getString("attractionSellId");
		mOnlinePurchase = extras.getString("onlinePurchase");
		// The stored user name goes into the inquiry as myname.
		mMyname = AppSharedPreferences.getStringSharedPreferences(
				AttractionTicketActivity.this, "myname");
		mType = AppSharedPreferences.getStringSharedPreferences(
				AttractionTicketActivity.this, "logintype");
		mNickname = AppSharedPreferences.getStringSharedPreferences(
				AttractionTicketActivity.this, "nickname");

		mPackageManager = getPackageManager();
		try {
			mPackageInfo = mPackageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		findTitleView(attractionName);

		DisplayMetrics dm = new DisplayMetrics(); 
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		mDeviceWidth=dm.widthPixels;
		mDeviceHeight=dm.heightPixels;
		// Header width is the screen width less one horizontal margin on each side. The height is
		// 9/16 of that width, capped at the screen height less one vertical margin. For example,
		// 1080 px wide with 16 px margins gives 1048 px, and 1048 * 9 / 16 = 589 in integer
		// arithmetic.
		mImageWidthAttraction=mDeviceWidth-getResources().getDimensionPixelSize(R.dimen.horizontal_margin)*2;
		mImageHeightAttraction=Math.min((mImageWidthAttraction*9/16), mDeviceHeight-getResources().getDimensionPixelSize(R.dimen.vertical_margin));
		mRectFAttraction.right= mImageWidthAttraction;
		mRectFAttraction.bottom= mImageHeightAttraction ;
		// Attraction image is 16:9

		mAQuery = new AQuery(this);
		mListItems = new ArrayList<JSONObject>();

		mListView = (ListView) findViewById(R.id.list_view);

		// The header is added before the adapter is set below, because older Android versions only
		// accept list headers added before setAdapter.
		addHeaderView(attractionPath);

		// Row adapter over mListItems. getView rebuilds all of a row's option data from its JSON
		// on every call, including when the view is recycled.
		mArrayAdapter = new ArrayAdapter<JSONObject>(this,
				R.layout.china_attraction_ticket_purchase_item, mListItems) {

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				Log.v(TAG, "getView position: " + position);
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.china_attraction_ticket_purchase_item,
							parent, false);

				}
				// Used by the spinner and confirm listeners to index this row's entry in
				// mSpinnerPositions.
				final int rowPosition = position;
				// Each row keeps its own product's options, so its confirm and spinner read them.
				final Double[] ticketPrices = new Double[SPINNER_MAX_COUNT];
				final String[] ticketDelayDays = new String[SPINNER_MAX_COUNT];
				final String[] ticketChoices = new String[SPINNER_MAX_COUNT];
				final String[] ticketMarketPrices = new String[SPINNER_MAX_COUNT];
				final String[] ticketNames = new String[SPINNER_MAX_COUNT];
				final String[] dDays = new String[SPINNER_MAX_COUNT];
				final String[] dHours = new String[SPINNER_MAX_COUNT];
				final String[] supplierIDs = new String[SPINNER_MAX_COUNT];
				final String[] ticketIDs = new String[SPINNER_MAX_COUNT];
				// A new label adapter for each row, filled below in the same slot order as the
				// parallel arrays, so a spinner position is also an array index.
				mAdapter = new ArrayAdapter<String>(
						AttractionTicketActivity.this,
						android.R.layout.simple_spinner_item);
				final TextView txtviewTicketCount = (TextView) convertView
						.findViewById(R.id.txtviewTicketCount);
				final TextView txtviewTicketDate = (TextView) convertView
						.findViewById(R.id.txtviewTicketDate);
				// Shows the stored count for this position, so a recycled view does not keep the
				// previous row's number.
				txtviewTicketCount.setText("" + mTicketCounts[position]);
				spinner = (Spinner) convertView.findViewById(R.id.spinner);
				mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(mAdapter);
				spinner.setPrompt(" " + getString(R.string.choose_ticket)
						+ " : ");

				final JSONObject json = getItem(position);
				// Points the shared AQuery at this row, so the id() lookups below find views
				// inside it.
				AQuery aquery = mAQuery.recycle(convertView);
				// Restores the row's saved choice before the selection listener is attached
				// further down.
				aquery.id(R.id.spinner)
						.setSelection(mSpinnerPositions[position]);
				aquery.id(R.id.imgbtnMinus).clicked(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The count is parsed from the shown text and written back to
								// mTicketCounts. At 0 the button does nothing, so the count never
								// goes below 0.
								int count = Integer.parseInt(txtviewTicketCount
										.getText().toString());
								if (count != 0) {
									--count;
									mTicketCounts[position] = count;
									txtviewTicketCount.setText("" + count);
								}

							}
						});
				aquery.id(R.id.imgbtnPlus).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The plus button has no upper limit; each tap adds one and stores the
						// result for this position.
						int count = Integer.parseInt(txtviewTicketCount
								.getText().toString());

						++count;
						mTicketCounts[position] = count;
						Log.d(TAG, "" + count);
						txtviewTicketCount.setText("" + count);

					}
				});

				mAttractionSellName = json.optString("attractionSellName");
				aquery.id(R.id.ticket).text(mAttractionSellName);
				mAttractionNote = json.optString("attractionNote");

				// The detail row is shown only when attractionNote is exactly "1".
				if (mAttractionNote.equals("1")) {
					aquery.id(R.id.tableRowDetail).visibility(View.VISIBLE);
				} else {
					aquery.id(R.id.tableRowDetail).visibility(View.GONE);
				}

				// Maps the price unit to a localized suffix. A unit other than RMB, USD or KRW
				// leaves mCurrencyUnit at whatever value an earlier row set.
				if (json.optString("ticket_price_unit").equals("RMB")) {
					mCurrencyUnit = getString(R.string.yuan);
				} else if (json.optString("ticket_price_unit").equals("USD")) {
					mCurrencyUnit = getString(R.string.dollor);
				} else if (json.optString("ticket_price_unit").equals("KRW")) {
					mCurrencyUnit = getString(R.string.won);
				}

				// Kept for the confirm listener, because rows built later can change
				// mCurrencyUnit.
				final String currencyUnit = mCurrencyUnit;
				String coupon = json.optString("coupon");

				// An empty coupon shows as 0 and leaves mCouponPrice untouched; any other value
				// must be an integer string for parseInt.
				if (coupon.equals("")) {
					aquery.id(R.id.txtviewUserCouponPrice).text(
							"0" + mCurrencyUnit);
				} else {
					aquery.id(R.id.txtviewUserCouponPrice).text(
							coupon + mCurrencyUnit);
					mCouponPrice = Integer.parseInt(coupon);
				}

				String peakSeasonStartHour = json.optString("peak_season_open_hour");
				String peakSeasonStartMin = json.optString("peak_season_open_min");
				mPeakSeasonEndHour = json.optString("peak_season_close_hour");
				mPeakSeasonEndMin = json.optString("peak_season_close_min");
				String shoulderSeasonStartHour = json
						.optString("shoulder_season_open_hour");
				String shoulderSeasonStartMin = json
						.optString("shoulder_season_open_min");
				mShoulderSeasonEndHour = json
						.optString("shoulder_season_close_hour");
				mShoulderSeasonEndMin = json
						.optString("shoulder_season_close_min");
				mTicketStartMonth = json.optString("ticket_start_month");
				mTicketStartDate = json.optString("ticket_start_date");
				mTicketEndMonth = json.optString("ticket_end_month");
				mTicketEndDate = json.optString("ticket_end_date");

				// Opening hours are formatted as start-end, for example 9:00-18:00 when the hour
				// and minute fields hold 9, 00, 18 and 00.
				String openTimePeakSeason = peakSeasonStartHour + ":"
						+ peakSeasonStartMin + "-" + mPeakSeasonEndHour + ":"
						+ mPeakSeasonEndMin;
				String openTimeShoulderSeason = shoulderSeasonStartHour + ":"
						+ shoulderSeasonStartMin + "-"
						+ mShoulderSeasonEndHour + ":" + mShoulderSeasonEndMin;

				// optString returns the text "null" for a JSON null, so any null hour or minute
				// hides the opening-time row. Matching peak and shoulder hours show as one
				// unlabeled line; otherwise each season gets its own labeled line.
				if (peakSeasonStartHour.equals("null")
						|| peakSeasonStartMin.equals("null")
						|| mPeakSeasonEndHour.equals("null")
						|| mPeakSeasonEndMin.equals("null")
						|| shoulderSeasonStartHour.equals("null")
						|| shoulderSeasonStartMin.equals("null")
						|| mShoulderSeasonEndHour.equals("null")
						|| mShoulderSeasonEndMin.equals("null")) {
					aquery.id(R.id.tableRowDate).visibility(View.GONE);
				} else if (openTimePeakSeason.equals(openTimeShoulderSeason)) {
					aquery.id(R.id.txtviewOpenTimePeek).text(
							openTimePeakSeason);
					aquery.id(R.id.txtviewOpenTimePeek).margin(0f, 4f, 0f, 0f);
				} else {
					aquery.id(R.id.txtviewOpenTimePeek)
							.text(getString(R.string.peak_season) + " "
									+ openTimePeakSeason);
					aquery.id(R.id.txtviewOpenTimeShoulder)
							.visibility(View.VISIBLE);
					aquery.id(R.id.txtviewOpenTimeShoulder).text(
							getString(R.string.shoulder_season) + " "
									+ openTimeShoulderSeason);
				}

				// The calendar is offered only when all four range fields are non-empty; otherwise
				// the date layout keeps the visibility its layout gives it.
				if (mTicketStartMonth.equals("") || mTicketStartDate.equals("")
						|| mTicketEndMonth.equals("")
						|| mTicketEndDate.equals("")) {
				} else {
					aquery.id(R.id.relativeLayoutDate).visibility(View.VISIBLE);
					aquery.id(R.id.calendarView).clicked(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// the picked date shows in this row, within this row's range
									mTxtviewDate = txtviewTicketDate;
									// The range and cutoff extras come from this row's JSON rather
									// than the m fields, which other rows may have overwritten.
									// The current mDate is passed along with them.
									Intent intent = new Intent(
											AttractionTicketActivity.this,
											CalendarViewActivity.class);
									intent.putExtra("startMonth",
											json.optString("ticket_start_month"));
									intent.putExtra("startDate",
											json.optString("ticket_start_date"));
									intent.putExtra("endMonth", json.optString("ticket_end_month"));
									intent.putExtra("endDate", json.optString("ticket_end_date"));
									intent.putExtra("peakSeasonEndHour", json.optString("peak_season_close_hour"));
									intent.putExtra("peakSeasonEndMin", json.optString("peak_season_close_min"));
									intent.putExtra("shoulderSeasonEndHour", json.optString("shoulder_season_close_hour"));
									intent.putExtra("shoulderSeasonEndMin", json.optString("shoulder_season_close_min"));
									intent.putExtra("date", mDate);
									startActivityForResult(intent, mDateRequest);

								}
							});
				}

				String item;
				String itemPeakSeason;
				String itemShoulderSeason;
				// Each counter indexes one set of slots. i walks the JSON options, and k plus j
				// and l through p advance together for every slot filled. q is brought up to l
				// after each option, so all the counters agree once an option is done.
				int i = 0;
				int j = 0;
				int k = 0;
				int l = 0;
				int m = 0;
				int n = 0;
				int o = 0;
				int p = 0;
				int q = 0;
				// Collect ticket options while indexed price and name entries exist
				while (!json.optString("peak_season_ticket_price[" + i + "]")
						.equals("")
						&& !json.optString("ticketName[" + i + "]").equals("")) {

					Log.d(TAG, "peak_season_ticket_price true " + i);

					// Equal peak and shoulder prices give one slot labeled with the ticket name.
					// Different prices give a peak slot followed by a shoulder slot. For example,
					// option 0 at 100/100 fills slot 0, and option 1 at 120/90 fills slots 1 and
					// 2.
					if (json.optString("peak_season_ticket_price[" + i + "]")
							.equals(json
									.optString("shoulder_season_ticket_price["
											+ i + "]"))) {
						item = json.optString("ticketName[" + i + "]") + ":";
						String delayDays = json.optString("delayDays[" + i
								+ "]");
						// An empty delay defaults to "0".
						if (delayDays.equals("")) {
							ticketDelayDays[j++] = "0";
						} else {
							ticketDelayDays[j++] = delayDays;
						}
						// Prices must parse as doubles. The choice text uses the parsed value, so
						// "100" is written as 100.0.
						ticketPrices[k] = Double
								.parseDouble(json
										.optString("peak_season_ticket_price["
												+ i + "]"));
						ticketChoices[l++] = item + " " + ticketPrices[k]
								+ mCurrencyUnit;
						ticketMarketPrices[m++] = json
								.optString("peak_season_market_price[" + i + "]");
						ticketNames[n++] = json.optString("ticketName[" + i
								+ "]");
						dDays[o++] = json.optString("dDays[" + i + "]");
						dHours[p++] = json.optString("dHour[" + i + "]");
						Log.d(TAG, "+++++++++++"
								+ json.optString("dHour[" + i + "]"));
						k++;

						// Show only first 10 characters
						if (item.length() > 10) {
							mAdapter.add(item.substring(0, 10)
									+ "   "
									+ json
											.optString("peak_season_ticket_price["
													+ i + "]")
									+ mCurrencyUnit + "    ");
						} else {
							// In this branch the peak and shoulder prices are equal, so either key
							// gives the same label text.
							mAdapter.add(item
									+ "   "
									+ json
											.optString("shoulder_season_ticket_price["
													+ i + "]")
									+ mCurrencyUnit + "    ");
						}

					} else {
						// Both slots of a split option share its name, delay, day offset and
						// cutoff hour; only the price, market price and season label differ.
						itemPeakSeason = getString(R.string.peak_season) + " "
								+ json.optString("ticketName[" + i + "]") + ":";
						itemShoulderSeason = getString(R.string.shoulder_season)
								+ " " + json.optString("ticketName[" + i + "]")
								+ ":";
						String delayDays = json.optString("delayDays[" + i
								+ "]");
						if (delayDays.equals("")) {
							ticketDelayDays[j++] = "0";
						} else {
							ticketDelayDays[j++] = delayDays;
						}
						ticketPrices[k] = Double
								.parseDouble(json
										.optString("peak_season_ticket_price["
												+ i + "]"));
						ticketChoices[l++] = itemPeakSeason + " "
								+ ticketPrices[k] + mCurrencyUnit;
						ticketMarketPrices[m++] = json
								.optString("peak_season_market_price[" + i + "]");
						ticketNames[n++] = json.optString("ticketName[" + i
								+ "]");
						dDays[o++] = json.optString("dDays[" + i + "]");
						dHours[p++] = json.optString("dHour[" + i + "]");
						k++;

						// Show only first 10 characters
						if (itemPeakSeason.length() > 10) {
							mAdapter.add(itemPeakSeason.substring(0, 10)
									+ "   "
									+ json
											.optString("peak_season_ticket_price["
													+ i + "]")
									+ mCurrencyUnit + "    ");
						} else {
							mAdapter.add(itemPeakSeason
									+ "   "
									+ json
											.optString("peak_season_ticket_price["
													+ i + "]")
									+ mCurrencyUnit + "    ");
						}

						// The shoulder slot reuses the delay read for the peak slot.
						if (delayDays.equals("")) {
							ticketDelayDays[j++] = "0";
						} else {
							ticketDelayDays[j++] = delayDays;
						}
						ticketPrices[k] = Double
								.parseDouble(json
										.optString("shoulder_season_ticket_price["
												+ i + "]"));
						ticketChoices[l++] = itemShoulderSeason + " "
								+ ticketPrices[k] + mCurrencyUnit;
						ticketMarketPrices[m++] = json
								.optString("shoulder_season_market_price["
										+ i + "]");
						ticketNames[n++] = json.optString("ticketName[" + i
								+ "]");
						dDays[o++] = json.optString("dDays[" + i + "]");
						dHours[p++] = json.optString("dHour[" + i + "]");
						k++;

						// Show only first 10 characters
						if (itemShoulderSeason.length() > 10) {
							mAdapter.add(itemShoulderSeason.substring(0, 10)
									+ "   "
									+ json
											.optString("shoulder_season_ticket_price["
													+ i + "]")
									+ mCurrencyUnit + "    ");
						} else {
							mAdapter.add(itemShoulderSeason
									+ "   "
									+ json
											.optString("shoulder_season_ticket_price["
													+ i + "]")
									+ mCurrencyUnit + "    ");
						}
					}

					// The option's supplier and ticket IDs go with each slot it filled.
					while (q < l) {
						// Example: if option 1 filled slots 1 and 2, q moves from 1 to 3, and both
						// slots get supplierID[1] and ticketID[1].
						supplierIDs[q] = json.optString("supplierID[" + i + "]");
						ticketIDs[q++] = json.optString("ticketID[" + i + "]");
					}
					++i;
				}
				Log.d(TAG, "peak_season_ticket_price false " + i);

				// An empty slot 0 means no option with both a price and a name was found, so a
				// no-ticket message is shown and the activity is finished.
				if (ticketPrices[0] == null) {
					Toast.makeText(AttractionTicketActivity.this,
							getString(R.string.no_ticket), Toast.LENGTH_LONG)
							.show();
					finish();
				} else {
					// Slot 0 is the spinner's default, so its values become the selection until
					// the spinner or confirm changes them.
					mTicketPrice = ticketPrices[0];
					mTicketDelayDay = ticketDelayDays[0];
					mTicketChoice = ticketChoices[0];
					mTicketMarketPrice = ticketMarketPrices[0];
					mTicketName = ticketNames[0];
					mDDay = dDays[0];
					mDHour = dHours[0];
					final TextView txtviewMarketPrice = (TextView) convertView
							.findViewById(R.id.txtviewMarketPrice);
					ImageButton btnConfirm = (ImageButton) convertView
							.findViewById(R.id.confirm);

					 mTxtviewDate = (TextView) convertView
							.findViewById(R.id.txtviewTicketDate);

					// The struck-through market price is hidden when it equals the selling price.
					// Otherwise it is shown as the server sent it.
					if (Double.parseDouble(ticketMarketPrices[0]) == ticketPrices[0]) {
						txtviewMarketPrice.setVisibility(View.GONE);
					} else {
						txtviewMarketPrice
								.setText(ticketMarketPrices[0]
										+ mCurrencyUnit);
						txtviewMarketPrice.setVisibility(View.VISIBLE);
					}

					// Every row shows the same shared mDate, which is blank until a date is
					// picked.
					mTxtviewDate.setText(mDate);
					txtviewMarketPrice.getPaint().setAntiAlias(true);
					txtviewMarketPrice.getPaint().setFlags(
							Paint.STRIKE_THRU_TEXT_FLAG
									| Paint.ANTI_ALIAS_FLAG);

					btnConfirm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The count comes from the row's text, so 0 is allowed. The total sent
							// is that count times the chosen price, for example 3 x 120.0 = 360.0,
							// and the coupon is passed separately.
							mTicketCount = Integer.parseInt(txtviewTicketCount
									.getText().toString());
							// This row's product, and the option chosen in this row
							int chosen = mSpinnerPositions[rowPosition];
							mAttractionSellName = json.optString("attractionSellName");
							mTicketPrice = ticketPrices[chosen];
							mTicketDelayDay = ticketDelayDays[chosen];
							mTicketChoice = ticketChoices[chosen];
							mTicketName = ticketNames[chosen];
							mDDay = dDays[chosen];
							mDHour = dHours[chosen];
							mSupplierID = supplierIDs[chosen];
							mTicketID = ticketIDs[chosen];
							mCurrencyUnit = currencyUnit;
							// When the option's day offset is "0", today's date plus dHour is
							// parsed as yyyy-MM-dd HH:mm:ss, so dHour needs seconds. Past that
							// cutoff the offset becomes "1"; for example, with dHour "17:00:00" at
							// 18:30 the order date becomes tomorrow. A parse failure is only
							// printed, and the offset stays "0".
							Calendar c = Calendar.getInstance();
							Log.d(TAG, "dDay: " + mDDay);
							if (mDDay.equals("0")) {
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								try {
									String sDate = c.get(Calendar.YEAR) + "-"
											+ (c.get(Calendar.MONTH) + 1) + "-"
											+ c.get(Calendar.DAY_OF_MONTH);
									Date date = sdf.parse(sDate + " " + mDHour);
									if(System.currentTimeMillis()>date.getTime())
										mDDay = "1";
									else
										mDDay = "0";
									
								} catch (ParseException e) {
									e.printStackTrace();
								}

							}

							// mDDay is the day offset added to today. It is "1" when today's
							// cutoff has passed, otherwise the offset from the server. If dDays
							// was empty for this option, parseInt throws here. A date picked in
							// the calendar (mDate) is used instead when there is one.
							c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(mDDay));
							// The fallback date is written as year/month/day without zero padding,
							// whereas the inquiry uses dashes. The same string is sent as both
							// date and ticketDate.
							String date = mDate != null ? mDate : c.get(Calendar.YEAR)
									+ "/"
									+ (c.get(Calendar.MONTH) + 1)
									+ "/"
									+ c.get(Calendar.DAY_OF_MONTH);

							// The order screen gets the chosen slot's values from the fields just
							// set, plus the attraction identity, coupon and this row's currency.
							Intent intent = new Intent(
									AttractionTicketActivity.this,
									AttractionTicketOrderActivity.class);
							intent.putExtra("appVersion",
									mPackageInfo.versionName);
							intent.putExtra("country", mCountry);
							intent.putExtra("sellerId", mSellerId);
							intent.putExtra("attractionSellId",
									mAttractionSellId);
							intent.putExtra("attractionSellName",
									mAttractionSellName);
							intent.putExtra("onlinePurchase", mOnlinePurchase);
							intent.putExtra("totalPrice", mTicketCount
									* mTicketPrice);
							intent.putExtra("date", date);
							intent.putExtra("count", mTicketCount);
							intent.putExtra("supplierID", mSupplierID);
							intent.putExtra("ticketID", mTicketID);
							intent.putExtra("ticketPrice", mTicketPrice);
							intent.putExtra("ticketNo", mTicketCount);
							intent.putExtra("ticketChoice", mTicketChoice);
							intent.putExtra("ticketDelayDay", mTicketDelayDay);
							intent.putExtra("coupon", mCouponPrice);
							intent.putExtra("attractionID", mAttractionId);
							intent.putExtra("currencyUnit", mCurrencyUnit);
							intent.putExtra("ticketName", mTicketName);
							intent.putExtra("ticketDate", date);

							startActivity(intent);
						}
					});

					// The detail screen is opened for the attraction as a whole; it gets no
					// row-specific data.
					convertView.findViewById(R.id.imgviewTicketDetail).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(AttractionTicketActivity.this,AttractionTicketDetailActivity.class);
							intent.putExtra("country", mCountry);
							intent.putExtra("sellerId", mSellerId);
							intent.putExtra("attractionSellId", mAttractionSellId);
							startActivity(intent);
							
						}
					});
					

					// Update the selected ticket when the spinner choice changes
					aquery.id(R.id.spinner).itemSelected(
							new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(
										AdapterView<?> parent, View view,
										int position, long id) {

									// ArrayAdapter item ids equal positions, so the id indexes the
									// parallel ticket arrays built in getView for this row. The
									// row's choice is kept for its confirm.
									int indexId = (int) id;
									mSpinnerPositions[rowPosition] = indexId;
									// Selecting also overwrites the activity-wide option fields.
									// Confirm recomputes them from mSpinnerPositions, so a later
									// selection in another row does not change what this row
									// orders.
									mTicketPrice = ticketPrices[indexId];
									mTicketDelayDay = ticketDelayDays[indexId];
									mTicketChoice = ticketChoices[indexId];
									mTicketName = ticketNames[indexId];
									mDDay = dDays[indexId];
									mDHour = dHours[indexId];
									Log.d(TAG, "setOnItemSelectedListener : "
											+ ticketMarketPrices[indexId]
											+ mCurrencyUnit);
									Log.d(TAG,
											"ticketMarketPrices = "
													+ Double.parseDouble(ticketMarketPrices[indexId]));
									Log.d(TAG, "ticketPrices = "
											+ ticketPrices[indexId]);
									// Same rule as the initial display: market and selling prices
									// that are numerically equal hide the struck-through price.
									if (Double
											.parseDouble(ticketMarketPrices[indexId]) == ticketPrices[indexId]) {
										txtviewMarketPrice
												.setVisibility(View.GONE);
									} else {
										txtviewMarketPrice
												.setText(ticketMarketPrices[indexId]
														+ mCurrencyUnit);
										txtviewMarketPrice
												.setVisibility(View.VISIBLE);
									}
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> parent) {

								}
							});
				}
				return convertView;
			}
		};

		mAQuery.id(R.id.list_view).adapter(mArrayAdapter);
		mAQuery.id(R.id.list_view)
				.itemClicked(mItemOnClickListener);
		startHttpClient();
	}

	/**
	 * Puts the attraction name in the title bar and turns the app icon into a back button that
	 * calls onBackPressed.
	 */
	private void findTitleView(String attractionName) {
		// for Top Title
		mTxtViewTitle = (TextView) findViewById(R.id.textTitle);
		mTxtViewTitle.setText(attractionName);
		mAppIcon = (ImageButton) findViewById(R.id.appIcon);
		mAppIcon.setImageResource(R.drawable.icon_back);
		mAppIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the calendar request is handled; a result other than RESULT_OK leaves mDate and the
		// shown date as they were.
		switch (requestCode) {

		case (mDateRequest):
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				// The date is stored activity-wide, so every row built afterwards shows it and
				// every confirm orders for it.
				mDate = bundle.getString("date");
				mTxtviewDate.setText(mDate);

			}
			break;

		}

	}

	/**
	 * Inflates the header, loads the attraction image into it and adds it to the list. A cached
	 * file is decoded from disk; otherwise the URL is downloaded with memory and file caching on.
	 * Either way the bitmap is scaled to mRectFAttraction and wrapped in an ImageHelper with
	 * rounded corners.
	 */
	private void addHeaderView(String attractionPath) {

		View headerView = getLayoutInflater().inflate(
				R.layout.china_attraction_ticket_purchase_item_header, null);
		AQuery aquery = new AQuery(headerView);

		// getCachedFile returns null when the URL has not yet been stored on disk.
		File file = aquery.getCachedFile(attractionPath);
		if (file == null)
			aquery.id(R.id.imgviewAttraction)
					.progress(R.id.progress).image(attractionPath, true, true,
					0, 0, new BitmapAjaxCallback() {
						@Override
						public void callback(String url, ImageView iv, Bitmap bm,
								AjaxStatus status) {
							if (bm != null) {
									// Nothing is drawn when the bitmap is null.
									Bitmap b = Bitmap.createScaledBitmap(bm,
											(int) mRectFAttraction.right,
											(int) mRectFAttraction.bottom, true);

									// Jelly Bean and later take the rounded drawable as the image;
									// older versions get it as a background, with the target rect
									// passed to ImageHelper.
									if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {// Jelly Bean
																	// or later
											iv.setImageDrawable(new ImageHelper(b,
													GlobalAppConstant.PHOTO_ROUND_PIXEL));
									} else {// older versions
										setBackground(iv,
												new ImageHelper(b, GlobalAppConstant.PHOTO_ROUND_PIXEL,
														mRectFAttraction));
									} 
							}
						}
					});
		else
			aquery.id(R.id.imgviewAttraction)
					.progress(R.id.progress).image(file, false, 0,
					new BitmapAjaxCallback() {
						@Override
						protected void callback(String url, ImageView iv,
								Bitmap bm, AjaxStatus status) {
							if (bm != null) {
							Log.d(TAG, "Cache image from file:" + url);
							// Same scaling and rounding as the download path, applied to the
							// cached file's bitmap.
							Bitmap b = Bitmap.createScaledBitmap(bm,
									(int) mRectFAttraction.right,
									(int) mRectFAttraction.bottom, true);
								
								if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {// Jelly Bean
								// or later
						iv.setImageDrawable(new ImageHelper(b,
								GlobalAppConstant.PHOTO_ROUND_PIXEL));
								} else {// older versions
									
									setBackground(iv, new ImageHelper(b, GlobalAppConstant.PHOTO_ROUND_PIXEL,mRectFAttraction));

								} 
								
							}
						};
					});
		mListView.addHeaderView(headerView);
	}

	private AdapterView.OnItemClickListener mItemOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Adapter adapter = parent.getAdapter();
			final JSONObject item = (JSONObject) adapter.getItem(position);
		}
	};

	/**
	 * Posts the inquiry and fills the list from the reply. Today's date is sent as year-month-day
	 * without zero padding.
	 */
	private void startHttpClient() {
		Calendar c = Calendar.getInstance();
		String ticketDate = c.get(Calendar.YEAR) + "-"
				+ (c.get(Calendar.MONTH) + 1) + "-"
				+ c.get(Calendar.DAY_OF_MONTH);
		String url = GlobalAppConstant.SERVER_ATTRACTION_TICKET;

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("mode", "inquiry"));
		nvps.add(new BasicNameValuePair("myname", mMyname));
		nvps.add(new BasicNameValuePair("country", mCountry));
		nvps.add(new BasicNameValuePair("attractionID", mAttractionId));
		nvps.add(new BasicNameValuePair("sellerId", mSellerId));
		nvps.add(new BasicNameValuePair("attractionSellId", mAttractionSellId));
		nvps.add(new BasicNameValuePair("ticketDate", ticketDate));
		nvps.add(new BasicNameValuePair("appVersion", mPackageInfo.versionName));
		nvps.add(new BasicNameValuePair("appName", getString(R.string.app_name)));

		Log.d(TAG, "sellerId: " + mSellerId);
		Log.d(TAG, "mMyname: " + mMyname);
		Log.d(TAG, "mAttractionSellId: " + mAttractionSellId);
		Log.d(TAG, "ticketDate: " + ticketDate);

		Map<String, Object> params = new Hashtable<String, Object>();
		try {
			// AQuery sends the value under AQuery.POST_ENTITY as the raw request body instead of building
			// its own form.
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The progress view is shown while the request runs, and the reply is parsed as a JSON
		// array.
		mAQuery.progress(R.id.progress_main).ajax(url, params,
				JSONArray.class, new AjaxCallback<JSONArray>() {
					@Override
					public void callback(String url, JSONArray jsonArray,
							AjaxStatus status) {
						// A null reply leaves the list empty and allocates no per-row state.
						if (jsonArray == null) {
							Log.e(TAG, "jsonArray : Null");
							return;
						}
						Log.d(TAG, "jsonArray: " + jsonArray.length() + "  "
								+ jsonArray);
						// The per-row arrays are sized and reset before any item is added, because
						// getView indexes them by list position as soon as the adapter is
						// notified.
						mTicketCounts = new int[jsonArray.length()];
						mSpinnerPositions = new int[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); ++i) {
							mTicketCounts[i] = 1;
							mSpinnerPositions[i] = 0;
							JSONObject json = jsonArray.optJSONObject(i);
							addListItem(url, json, status);
						}
						mArrayAdapter.notifyDataSetChanged();

					}
				});
	}

	/**
	 * Appends one product to the list backing the adapter and logs and drops a null object. The
	 * caller notifies the adapter afterwards.
	 */
	public void addListItem(String url, JSONObject jsonObject,
			AjaxStatus status) {

		if (jsonObject == null) {
			Log.e(TAG, "addListItem : Null");
		} else {
			Log.d(TAG, "addListItem :" + jsonObject);
			mListItems.add(jsonObject);
		}
	}
	
	/**
	 * Sets the drawable as the view's background through the older setBackgroundDrawable call; it
	 * is used only on the pre-Jelly Bean path.
	 */
	@SuppressLint("NewApi")
	private void setBackground(final ImageView iv,
			final ImageHelper drawable) {
		Log.d(TAG, "setBackgroundDrawable");
		iv.setBackgroundDrawable(drawable);
	}

}
