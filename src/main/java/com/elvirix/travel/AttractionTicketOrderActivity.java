/*
 * Shows the ticket passed in the intent extras (name, date, count, and total price with its
 * currency unit), checks the traveller's phone number and posts an order to the ticket server.
 * onCreate fills the views from mExtras and wires the confirm button. A number that passes the
 * check goes to startHttpClient, which sends the fixed fields plus every extra. The JSON reply
 * either closes the page or shows the server's error text. The extras bundle is kept in mExtras
 * because both the display and the request read it.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.elvirix.travel.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * @Description: 门票订单页. Shows the ticket chosen in AttractionTicketActivity, asks the
 *               traveller's phone and places the order.
 */
public class AttractionTicketOrderActivity extends Activity {

	private static final String TAG = "AttractionTicketOrderActivity";

	private Bundle mExtras;
	private String mMyname;
	private EditText mEdittextPhone;
	private AQuery mAQuery;
	TextView mTxtViewTitle;
	ImageButton mAppIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.china_attraction_ticket_order);

		mExtras = getIntent().getExtras();
		// The signed-in user's name from the app preferences, sent with the order as "myname".
		mMyname = AppSharedPreferences.getStringSharedPreferences(this, "myname");
		mAQuery = new AQuery(this);

		findTitleView(mExtras.getString("attractionSellName"));

		((TextView) findViewById(R.id.txtviewTicketName)).setText(mExtras.getString("ticketName"));
		((TextView) findViewById(R.id.txtviewTicketDate)).setText(mExtras.getString("date"));
		((TextView) findViewById(R.id.txtviewTicketCount)).setText("" + mExtras.getInt("count"));
		((TextView) findViewById(R.id.txtviewTotalPrice)).setText(mExtras.getDouble("totalPrice")
				+ mExtras.getString("currencyUnit"));
		mEdittextPhone = (EditText) findViewById(R.id.editTextTravelerPhone);

		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = mEdittextPhone.getText().toString();
				// Only an 11-character text whose first character is '1' is sent; the other
				// characters are not checked. For example "13800000000" is sent, while
				// "1380000000" (10 characters) or "23800000000" shows the request toast.
				if (phone.length() == 11 && phone.substring(0, 1).equals("1")) {
					startHttpClient(phone);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.phone_number_request),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void findTitleView(String text_name) {
		mTxtViewTitle = (TextView) findViewById(R.id.textTitle);
		mTxtViewTitle.setText(text_name);
		mAppIcon = (ImageButton) findViewById(R.id.appIcon);
		mAppIcon.setImageResource(R.drawable.icon_back);
		mAppIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void startHttpClient(String phone) {
		String url = GlobalAppConstant.SERVER_ATTRACTION_TICKET;

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// The fixed fields go first: the mode value "order", the user and the phone; the extras
		// are added after them.
		nvps.add(new BasicNameValuePair("mode", "order"));
		nvps.add(new BasicNameValuePair("myname", mMyname));
		nvps.add(new BasicNameValuePair("travelerPhone", phone));
		// Every extra from AttractionTicketActivity goes along under its own name. The names and
		// the unit may be Chinese, so each value is URL-encoded like the other texts the app sends.
		for (String key : mExtras.keySet()) {
			try {
				// String.valueOf turns each extra into text whatever its type: a count of 2 is
				// sent as "2" and a totalPrice of 150.0 as "150.0".
				nvps.add(new BasicNameValuePair(key, URLEncoder.encode(String.valueOf(mExtras.get(key)), "UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		Map<String, Object> params = new HashMap<String, Object>();
		try {
			// If the entity cannot be built, params is left without a body and the request is
			// still made.
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// AQuery's progress shows the view R.id.progress while the request runs.
		mAQuery.progress(R.id.progress).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				Log.d(TAG, "order json : " + json);
				if (json != null) {
					// An "id" of 0 or more counts as a placed order: its "msg" is shown and the
					// page closes. A missing or negative id shows "errormsg" and leaves the form
					// open for another try. A null reply is only logged.
					if (json.optInt("id", -1) >= 0) {
						Toast.makeText(AttractionTicketOrderActivity.this, json.optString("msg"), Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(AttractionTicketOrderActivity.this, json.optString("errormsg"), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
}
