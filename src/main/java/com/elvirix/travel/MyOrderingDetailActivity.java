/*
 * Shows the details of one order. After setting the title bar, onCreate reads the four string
 * extras (ticketName, ticketCount, totalPrice, travelerPhone) put in by the row click on the order
 * list and copies each one unchanged into its TextView.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * @Description: 我的订单详情页
 */
public class MyOrderingDetailActivity extends Activity {

	private static final String TAG = "MyOrderingDetailActivity";
	private TextView txtviewTicketName;
	private TextView txtviewTicketCount;
	private TextView txtviewTotalPrice;
	private TextView txtviewTravelerPhone;

	TextView mTxtViewTitle;
	ImageButton mAppIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypage_order_detail);

		// The extras bundle must be present. A missing key yields null, which setText shows as
		// empty text.
		Bundle bund = getIntent().getExtras();
		String ticket_name = bund.getString("ticketName");
		String ticketCount = bund.getString("ticketCount");
		String totalPrice = bund.getString("totalPrice");
		String travelerPhone = bund.getString("travelerPhone");

		findTitleView(getString(R.string.order_detail));

		txtviewTicketName = (TextView)findViewById(R.id.txtviewTicketName);
		txtviewTicketCount = (TextView)findViewById(R.id.txtviewTicketCount);
		txtviewTotalPrice = (TextView)findViewById(R.id.txtviewTotalPrice);
		txtviewTravelerPhone = (TextView)findViewById(R.id.txtviewTravelerPhone);

		txtviewTicketName.setText(ticket_name);
		txtviewTicketCount.setText(ticketCount);
		txtviewTotalPrice.setText(totalPrice);
		txtviewTravelerPhone.setText(travelerPhone);

	}

	/**
	 * The title text is set, and the back icon closes this screen through onBackPressed.
	 */
	private void findTitleView(String text_name) {
		mTxtViewTitle=(TextView)findViewById(R.id.textTitle);
		mTxtViewTitle.setText(text_name);
		mAppIcon=(ImageButton)findViewById(R.id.appIcon);
		mAppIcon.setImageResource(R.drawable.icon_back);
		mAppIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

}
