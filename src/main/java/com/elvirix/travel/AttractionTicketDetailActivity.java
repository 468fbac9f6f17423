/*
 * Shows the ticket note for one attraction offer. onCreate tunes AQuery's process-wide network and
 * bitmap cache limits, reads the country, sellerId and attractionSellId extras, and turns the
 * title icon into a back button. It then posts those three values to
 * SERVER_ATTRACTION_TICKET_DETAIL, and the reply's attractionNote fills the detail text.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AttractionTicketDetailActivity extends Activity {
	TextView mTxtViewTitle;	
	ImageButton mAppIcon;
	
	String mCountry;
	String mSellerId;
	String mAttractionSellId;
	AQuery mAQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// These setters are static, so they change the limits for every AQuery user in the
		// process: 8 concurrent network requests, 20 icons and 40 bitmaps in memory cache, and
		// 960*720 = 691200 pixels as the largest bitmap kept in that cache.
		AjaxCallback.setNetworkLimit(8);
		BitmapAjaxCallback.setIconCacheLimit(20);
		BitmapAjaxCallback.setCacheLimit(40);
                                                          
		BitmapAjaxCallback.setPixelLimit(960*720);
		BitmapAjaxCallback.setMaxPixelLimit(2000000);//Maximum source image size, don't attempt to load bigger ones
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.china_attraction_ticket_detail);
		

		// The three extras are sent as they are; getExtras() returning null would make these calls
		// throw.
		Bundle bundle = this.getIntent().getExtras();
		mCountry = bundle.getString("country");
		mSellerId = bundle.getString("sellerId");
		mAttractionSellId = bundle.getString("attractionSellId");
		
		mAQuery = new AQuery(this);
				
		findTitleView(getString(R.string.ticket_detail));
		
		startHttpClient();
	}
	
	private void findTitleView(String name){
		mTxtViewTitle = (TextView) findViewById(R.id.textTitle);		
		mTxtViewTitle.setText(name);				
		mAppIcon = (ImageButton)findViewById(R.id.appIcon);		
		// Swaps the icon for a back arrow that behaves like the system back key.
		mAppIcon.setImageResource(R.drawable.icon_back);
		mAppIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 이전 액티비티로 돌아가기
				onBackPressed();		
			}	
		});
	}
	
	// 관광명소 티켓상세 정보 요청
	private void startHttpClient() {
		
		String url_str = GlobalAppConstant.SERVER_ATTRACTION_TICKET_DETAIL;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();			
		nvps.add(new BasicNameValuePair("country",mCountry));
		nvps.add(new BasicNameValuePair("sellerId",mSellerId));
		nvps.add(new BasicNameValuePair("attractionSellId",mAttractionSellId));
		
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The callback runs on the main thread. On a failed request json is null and the text is
		// left unchanged, and a reply without attractionNote shows an empty string.
		mAQuery.progress(R.id.progress).ajax(url_str, params, JSONObject.class, new AjaxCallback<JSONObject>() {
		
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					mAQuery.id(R.id.txtviewTicketDetail).text(json.optString("attractionNote"));
				}
			}
		});		

	}	

}
