/*
 * Lets the user send feedback to the seller about one order. initView reads the myname, nickname
 * and orderid extras, shows the order id and a display name, and wires the buttons. Confirm
 * gathers the three text fields and, if the phone number passes a format check, startHttpClient
 * posts them as a form together with the user name and order id. The reply decides whether the
 * screen closes or stays open for another try.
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
 * @Description: 订单反馈页
 */
public class OrderFeedbackActivity extends Activity {

	private static final String TAG = "OrderFeedbackActivity";
	private String mFeedbackTitle;
	private String mFeedbackContent;
	private TextView mTxtviewNickname;
	private TextView mTxtviewOrderId;

	private String mOrderId;
	private String mNickname;
	private String mMyname;
	private EditText mEdittextPhone;
	private EditText mEdittextTitle;
	private EditText mEdittextContent;
	private ImageButton mImgbtnConfirm;
	private ImageButton mImgbtnCancel;
	private String mFeedbackPhone;
	TextView mTxtViewTitle;
	ImageButton mAppIcon;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_feedback);

		findTitleView(getString(R.string.contact_seller));

		initView();
	}

	private void initView() {
		Bundle bund = getIntent().getExtras();
		// These keys are set by the contact-seller link in the order list.
		mNickname = bund.getString("nickname");
		mMyname = bund.getString("myname");
		mOrderId = bund.getString("orderid");

		findView();
		setNickname();
		mTxtviewOrderId.setText(mOrderId);

		mImgbtnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getContents();
				mFeedbackPhone = mEdittextPhone.getText().toString();
				// The phone must be exactly 11 characters and start with 1. For example,
				// "12345678901" is sent, while a 10-character value or one starting with 0 only
				// shows the phone request toast. Title and content are not checked and may be
				// empty.
				if(mFeedbackPhone.length()==11 && mFeedbackPhone.substring(0,1).equals("1")){
					startHttpClient();
				}
				else{
					Toast.makeText(getApplicationContext(),getString(R.string.phone_number_request), Toast.LENGTH_SHORT).show();
				}
			}
		});
		mImgbtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes the screen without sending anything.
				finish();
			}
		});
	}

	private void findView() {
		mTxtviewNickname = (TextView)findViewById(R.id.txtviewNickName);
		mTxtviewOrderId = (TextView)findViewById(R.id.txtviewOrderId);
		mEdittextPhone = (EditText)findViewById(R.id.editTextTravelerPhone);
		mEdittextTitle = (EditText)findViewById(R.id.editTextTitle);
		mEdittextContent = (EditText)findViewById(R.id.editTextContent);

		mImgbtnConfirm = (ImageButton)findViewById(R.id.confirm);
		mImgbtnCancel = (ImageButton)findViewById(R.id.cancel);
	}

	private void setNickname() {
		// An empty nickname falls back to the account name for the displayed label.
		if(!mNickname.equals("")){
			mTxtviewNickname.setText(mNickname);
		}else {
			mTxtviewNickname.setText(mMyname);
		}
	}

	private void getContents() {
		mFeedbackTitle = mEdittextTitle.getText().toString();
		mFeedbackContent = mEdittextContent.getText().toString();
		mFeedbackPhone = mEdittextPhone.getText().toString();
	}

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

	private void startHttpClient() {
		String url = GlobalAppConstant.SERVER_HOST2 + "/RunAway_PHP/user_feedback.php";

		try {
			// Title and content are percent-encoded with UTF-8 before they go into the form
			// entity. If encoding throws, the trace is printed and the text is kept as typed.
			mFeedbackTitle = URLEncoder.encode(mFeedbackTitle, "UTF-8");
			mFeedbackContent = URLEncoder.encode(mFeedbackContent, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		List <NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("myname", mMyname));
		nvps.add(new BasicNameValuePair("content", mFeedbackContent));
		nvps.add(new BasicNameValuePair("subject", mFeedbackTitle));
		nvps.add(new BasicNameValuePair("phoneNumber", mFeedbackPhone));
		nvps.add(new BasicNameValuePair("orderingNumber", mOrderId));

		Map<String,Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		AQuery aq = new AQuery(this);
		aq.ajax(url,params, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
				Log.d(TAG,"json: "+jsonObject);
				// A null reply (request or parse failure) does nothing and leaves the form as
				// typed. An id of -1 marks a rejected submission: errmsg is toasted and the screen
				// stays open. Any other id toasts msg and closes the screen.
				if (jsonObject != null) {
					if(jsonObject.optInt("id") == -1){
						Toast.makeText(OrderFeedbackActivity.this, jsonObject.optString("errmsg"), Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(OrderFeedbackActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		});
	}
}
