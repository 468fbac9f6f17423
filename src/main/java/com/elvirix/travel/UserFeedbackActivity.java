/*
 * Collects a feedback subject and body from two text fields and posts them, with the app name and
 * the caller's "myname" extra, to the feedback server as a URL-encoded form, then shows the
 * server's message. initView reads the launching intent's extras, looks up the views, fills the
 * name label and wires the buttons. The confirm button copies the fields into mFeedbackTitle and
 * mFeedbackContent before startHttpClient sends them, so that copy must come first. A reply with
 * id -1 shows its errormsg and keeps the screen open; any other reply shows msg and closes it.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.content.Intent;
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

public class UserFeedbackActivity extends Activity {

	private static final String TAG = "UserFeedbackActivity";
	/**
	 * Holds the raw field text after getTitleNContent, then is overwritten with its URL-encoded
	 * form by startHttpClient.
	 */
	private String mFeedbackTitle;
	private String mFeedbackContent;
	private String mNickname;
	/**
	 * Sent as the "myname" form field, and shown as the label when the nickname is empty.
	 */
	private String mMyname;

	private EditText mEdittextTitle;
	private EditText mEdittextContent;
	private ImageButton mImgbtnConfirm;
	private ImageButton mImgbtnCancel;
	private TextView mTxtviewNickname;

	ImageButton mAppIcon;
	TextView mTxtViewTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_feedback);
		initView();
	}

	private void initView() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry extras with a "nickname" string, because setNickname
		// calls equals on it.
		mNickname = bundle.getString("nickname");
		mMyname = bundle.getString("myname");
		findView();
		setNickname();
		findTitleView("用户反馈");
		mImgbtnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getTitleNContent();
				startHttpClient();

			}
		});
		mImgbtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserFeedbackActivity.this.finish();
			}
		});
	}

	private void findView() {
		mTxtviewNickname = (TextView) findViewById(R.id.txtviewNickName);
		mEdittextTitle = (EditText) findViewById(R.id.editTextTitle);
		mEdittextContent = (EditText) findViewById(R.id.editTextContent);
		mImgbtnConfirm = (ImageButton) findViewById(R.id.confirm);
		mImgbtnCancel = (ImageButton) findViewById(R.id.cancel);
	}

	private void setNickname() {
		// An empty nickname falls back to myname: with nickname "" and myname "abc" the label
		// reads "abc".
		if (!mNickname.equals("")) {
			mTxtviewNickname.setText(mNickname);
		} else {
			mTxtviewNickname.setText(mMyname);
		}
	}

	private void getTitleNContent() {
		mFeedbackTitle = mEdittextTitle.getText().toString();
		mFeedbackContent = mEdittextContent.getText().toString();
	}

	private void findTitleView(String pageTitle) {
		mTxtViewTitle = (TextView) findViewById(R.id.textTitle);
		mTxtViewTitle.setText(pageTitle);
		mAppIcon = (ImageButton) findViewById(R.id.appIcon);
		mAppIcon.setImageResource(R.drawable.icon_back);
		mAppIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void startHttpClient() {
		String url = GlobalAppConstant.SERVER_USER_FEEDBACK;
		String app_name = this.getString(R.string.app_name);
		try {
			// Each value is percent-encoded here and the form entity encodes the result again, so
			// "a b" becomes "a+b" and then "a%2Bb" in the body. A second confirm press re-reads
			// the raw fields first, so values are never encoded a third time.
			app_name = URLEncoder.encode(app_name, "UTF-8");
			mFeedbackTitle = URLEncoder.encode(mFeedbackTitle,"UTF-8");
			mFeedbackContent = URLEncoder.encode(mFeedbackContent, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Field names are what the server reads; the list order sets their order in the body.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("appname", app_name));
		nvps.add(new BasicNameValuePair("myname", mMyname));
		nvps.add(new BasicNameValuePair("content", mFeedbackContent));
		nvps.add(new BasicNameValuePair("subject", mFeedbackTitle));

		Map<String, Object> params = new HashMap<String, Object>();
		try {
			// AQuery sends a value under the AQuery.POST_ENTITY key as the raw POST body instead of
			// building its own form from the map.
			params.put(AQuery.POST_ENTITY,
					new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// post the feedback with json callback
		AQuery aq = new AQuery(this);
		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject jsonObject,
							AjaxStatus status) {
						Log.d(TAG, "json: " + jsonObject);
						// A null reply leaves the screen open without any toast.
						if (jsonObject == null) {
							return;
						}
						// optInt yields 0 when "id" is absent, so a reply without an id takes the
						// success branch and closes the screen.
						if (jsonObject.optInt("id") == -1) {							
							Toast.makeText(UserFeedbackActivity.this,
									jsonObject.optString("errormsg"),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(UserFeedbackActivity.this,
									jsonObject.optString("msg"),
									Toast.LENGTH_SHORT).show();	
							UserFeedbackActivity.this.finish();
						}
					}
				});
	}
}
