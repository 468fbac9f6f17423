/*
 * Shows one attraction: a rounded, screen-fitted main image and a description whose marked names
 * become links to other screens. onCreate sizes the image area from the display, reads the id and
 * name extras, and starts a POST to SERVER_ATTRACTION through AQuery plus a GET of
 * SERVER_ATTRACTION_INFO through InfoTask. The POST reply supplies the image URL and, when only a
 * name was given, the id for the description request. InfoTask's result passes through
 * getClickableSpan, which uses addUnderText and removeTag to turn (a), (c) and (p) markers into
 * clickable ranges collected in mUnderTextList.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.elvirix.travel.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AttractionInfoActivity extends Activity{
	private static final String TAG = "RunawayAttractionInfo";
	TextView mTxtViewTitle;	
	private TextView mTxtviewAttractionDesc;	
	
	private ProgressBar mProgressBar;	// 프로그레스바	
	/**
	 * Target image size in pixels, set once in onCreate; mRectFAttraction spans (0,0) to that size
	 * and is read by the image callback both for scaling and for the older-device drawable path.
	 */
	private int mImageWidthAttraction = 0;	
	private int mImageHeightAttraction = 0;	
	private RectF mRectFAttraction = new RectF(0, 0, 0, 0);
	private int mDeviceWidth = 0;
	private int mDeviceHeight = 0;
	private String keyword;
	ImageButton mAppIcon; 


	// 이동되야할 텍스트와 위치한 인덱스를 미리 리스트에 담아 놓는다
	private static class UnderText{	
		/**
		 * Exactly one of attraction, city and province is non-empty in each entry addUnderText
		 * builds; start and end are offsets into the marker-free text from removeTag, with end
		 * exclusive.
		 */
		String attraction;
		String city;
		String province;
		int start;
		int end;
	}
	// ArrayList 생성
	final ArrayList<UnderText> mUnderTextList = new ArrayList<UnderText>();
	/* ------------------------------------------------------------
	 * Lifecycle methods
	 * 액티비티의 생명주기를 따라가기 위한 메소드들
	 * ------------------------------------------------------------ */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);					
		
		setContentView(R.layout.china_attraction_info);
		
		DisplayMetrics dm = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		mDeviceWidth = dm.widthPixels;
		mDeviceHeight = dm.heightPixels;
		// 관광명소 이미지 가로 세로 크기 계산
		mImageWidthAttraction = mDeviceWidth - getResources().getDimensionPixelSize(R.dimen.horizontal_margin)*2;			
		mImageHeightAttraction = Math.min(mImageWidthAttraction*9/16, mDeviceHeight-getResources().getDimensionPixelSize(R.dimen.vertical_margin));			
		mRectFAttraction.right = mImageWidthAttraction;			
		mRectFAttraction.bottom = mImageHeightAttraction;			
						
		// Both extras are expected: id is compared with equals, so a missing id throws
		// NullPointerException, and an empty id switches both requests to lookup by name.
		Bundle bundle = this.getIntent().getExtras();
		String attraction_id =  bundle.getString("id");
		String attraction_name = bundle.getString("name");
		
		// 2. 화면 표시
		
		findTitleView(attraction_name);
		
		findView();
		
		// This starts two independent requests: one loads the main image through AQuery, the other
		// loads the description through InfoTask. They can finish in either order. Looked up by
		// name, the description waits for the id that the attraction reply gives.
		startHttpClient_attraction(attraction_id, attraction_name);			
		
	       // The task is created in every case but only started here when an id is known. From
	       // Honeycomb on, THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of
	       // queueing behind them on the serial executor.
	       InfoTask task = new InfoTask();

			//noinspection deprecation
            if (attraction_id.equals("")) {
                // started in startHttpClient_attraction's callback
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                          GlobalAppConstant.SERVER_ATTRACTION_INFO+"?id=" + attraction_id);
            }else{
                //noinspection deprecation
                task.execute(GlobalAppConstant.SERVER_ATTRACTION_INFO+"?id=" + attraction_id);
            }
	}	
				
	// ---------------------------------------------------------------------------------
	
	private void findTitleView(String name){
		mTxtViewTitle = (TextView) findViewById(R.id.textTitle);		
		mTxtViewTitle.setText(name);				
		mAppIcon = (ImageButton)findViewById(R.id.appIcon);		

		// FLAG_ACTIVITY_CLEAR_TOP finishes this and any other activities above an existing
		// MainActivity instead of stacking a new one on top.
		mAppIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);				
			}	
		});
	}
	
	private void findView(){
		mTxtviewAttractionDesc = (TextView) findViewById(R.id.txtviewAttractionDesc);
		// Lets the description scroll before it has links; onPostExecute later swaps in
		// LinkMovementMethod, which still scrolls.
		mTxtviewAttractionDesc.setMovementMethod(new ScrollingMovementMethod());
	}
	
	// ---------------------------------------------------------------------------------
	
	// 1. 관광명소 정보 요쳥
	public void startHttpClient_attraction(String id, String name) {
		
		String url_str = GlobalAppConstant.SERVER_ATTRACTION;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// An id takes precedence; the name is sent only when the id is empty.
		if (!id.equals("")) {
			nvps.add(new BasicNameValuePair("id", id));
		} else {
			// 이름은 URL 인코딩해서 보낸다
			String uResult = name;
			try{
				// URLEncoder turns spaces into '+', and UrlEncodedFormEntity then encodes the pair
				// again, so a name like 'a b' goes out as a%2Bb. If encoding throws, the raw name
				// is sent.
				uResult = URLEncoder.encode(name, "UTF-8");
			}catch(Exception e){
				e.printStackTrace();
			}
			nvps.add(new BasicNameValuePair("name",uResult));
		}
				
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put(AQuery.POST_ENTITY, new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		final AQuery aQuery = new AQuery(this);

		// progress(R.id.progress) shows that view while the request runs; AQuery delivers the
		// callback on the main thread, so views can be touched directly.
		aQuery.progress(R.id.progress).ajax(url_str, params, JSONObject.class, new AjaxCallback<JSONObject>() {
		
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				
				Log.v(TAG, "json"+json);
				
				// A null json means the request or its parsing failed; then the image is not
				// loaded and, when looking up by name, neither is the description.
				if (json != null) {					
					
					Log.d(TAG, "getJson :"+json);
					// By-name lookup: the description request waits for this reply and uses its
					// id. A reply without id gives optString's empty string, so the request goes
					// out with an empty id.
					if (id.equals(""))
						new InfoTask().execute(GlobalAppConstant.SERVER_ATTRACTION_INFO+"?id=" + json.optString("id"));
					
					mProgressBar=(ProgressBar) findViewById(R.id.progress);
					// Offsets the progress bar toward the middle of the image area: half the width
					// less the thumbnail left padding, and half the height.
					mProgressBar.setPadding(mImageWidthAttraction/2 - getResources().getDimensionPixelSize(R.dimen.thumbnail_paddingleft), mImageHeightAttraction/2, 0, 0);
					// Supplying our own BitmapAjaxCallback leaves setting the image to it; the URL
					// comes from the reply's img_main field, with memory and file caching on.
					aQuery.id(R.id.imgviewAttraction).progress(R.id.progress).image(json.optString("img_main"), true, true, 0, 0, new BitmapAjaxCallback() {
					
						@Override
						public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {					
							
							// On a failed load bm is null and the view is left as it is. Otherwise
							// the bitmap is stretched to exactly the target rectangle, ignoring
							// its own aspect ratio, then wrapped in ImageHelper with
							// PHOTO_ROUND_PIXEL; from Jelly Bean it is set as the image, before
							// that as the background with the rectangle passed along.
							if (bm != null) {
								// 이미지 리사이징 & 라운딩 처리	
								Bitmap resized = Bitmap.createScaledBitmap(bm, (int)mRectFAttraction.right, (int)mRectFAttraction.bottom, true);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {  
									iv.setImageDrawable(new ImageHelper(resized, GlobalAppConstant.PHOTO_ROUND_PIXEL));										
					            } else {
									setBackground(iv, new ImageHelper(resized, GlobalAppConstant.PHOTO_ROUND_PIXEL, mRectFAttraction));
					            }															
							}
							
						}
						
					});						
					
				} else {
					Log.e(TAG,"Ajax callback error : json null");
				}
				
			}
		});		

	}	

	// 2. 관광명소 정보 요쳥
    class InfoTask extends AsyncTask{

		/**
		 * Runs on a worker thread: returns the response body on HTTP 200, a fixed non-JSON message
		 * on any other status, and null when the request throws. The client's connection manager
		 * is shut down in finally on every path.
		 */
		@Override
		protected Object doInBackground(Object... params){
			HttpGet httpRequest = new HttpGet((String)params[0]);
			HttpClient httpClient = null;
			try{
				httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					return EntityUtils.toString(httpResponse.getEntity());
				} else {
					return "请求出错";
				}
			} catch (ClientProtocolException e){
				e.printStackTrace();
			} catch (IOException e){
				e.printStackTrace();
			} finally {
				if (httpClient != null)
					httpClient.getConnectionManager().shutdown();
			}
			return null;
		}
		

		@Override
		protected void onCancelled(Object result) {
			
		}

		@Override
		protected void onPostExecute(Object rs){
			super.onPostExecute(rs);
			// 요청 실패
			if (rs == null) {
				return;
			}
			try{
				JSONObject jObject = new JSONObject(rs.toString());
				String desc = jObject.getString("desc");
				// Html.fromHtml drops HTML markup and entities; the (a), (c) and (p) markers are
				// not HTML, so they survive for getClickableSpan.
				desc = Html.fromHtml(desc).toString();
				
				mTxtviewAttractionDesc.setText(getClickableSpan(desc));
				// ClickableSpan only reacts to taps with LinkMovementMethod installed; it extends
				// ScrollingMovementMethod, so scrolling keeps working.
				mTxtviewAttractionDesc.setMovementMethod(LinkMovementMethod.getInstance());		

				
			} catch (JSONException e){
				e.printStackTrace();
			}
		
		}

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);			
		}

		
	}
	
	/**
	 * Text without any opening marker is returned unchanged. Otherwise ranges are gathered once
	 * per marker kind, all markers are stripped, and each range gets a span chosen by which field
	 * of its entry is set. Ranges from the three passes all index the same stripped text, so their
	 * order in the list does not matter.
	 */
	private SpannableString getClickableSpan(String str){
		
		// 링크를 걸어야하는 텍스트 추출하기
		SpannableString spannableInfo;
		
		if(!(str.contains("(a)") || str.contains("(c)") || str.contains("(p)"))){
			spannableInfo = new SpannableString(str);
			
		}else{
			addUnderText(str,"(p)", "(/p)");
			addUnderText(str,"(a)", "(/a)");
			addUnderText(str,"(c)", "(/c)");
			
			String tagsRemoved= removeTag(str);
					
			 spannableInfo = new SpannableString(tagsRemoved);
			
		    	 for(int i=0; i<mUnderTextList.size(); i++){
		    		 final String attraction_name = mUnderTextList.get(i).attraction;
		    		 final String city_name = mUnderTextList.get(i).city;
		    		 final String province_name = mUnderTextList.get(i).province;

		    		 // Attraction links open AttractionActivity with an empty id and the marked
		    		 // name; city and province links share ClickableCity and open
		    		 // ChinaMainActivity in city or province mode. An entry whose marked text is
		    		 // empty gets no span.
		    		 if(!(attraction_name.equals(""))){
		    			 spannableInfo.setSpan(new ClickableAttraction(new View.OnClickListener() {							
		    				@Override
							public void onClick(View v) {
		    					Intent attractionIntent = new Intent(AttractionInfoActivity.this, AttractionActivity.class);
		    					Bundle bnd = new Bundle();
		    					bnd.putString("id", "");
		    					bnd.putString("name", attraction_name);
		    					attractionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    					attractionIntent.putExtras(bnd);
		    					startActivity(attractionIntent);
							}
		    			 	}),mUnderTextList.get(i).start, mUnderTextList.get(i).end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    			 
		    		 }else{
		    			 if(!(city_name.equals(""))){
				    			 spannableInfo.setSpan(new ClickableCity(new View.OnClickListener() {							
				    				@Override
									public void onClick(View v) {
				    					Intent chinaMainIntent = new Intent(AttractionInfoActivity.this, ChinaMainActivity.class);
				    					chinaMainIntent.putExtra("mode", "city");
				    					chinaMainIntent.putExtra("cityname", city_name);
				    					chinaMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    					startActivity(chinaMainIntent);
									}
				    			 	}),mUnderTextList.get(i).start, mUnderTextList.get(i).end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				    			 
		    			 }else{
		    				if(!(province_name.equals(""))){
				    			 spannableInfo.setSpan(new ClickableCity(new View.OnClickListener() {							
				    				@Override
									public void onClick(View v) {
				    					Intent chinaMainIntent = new Intent(AttractionInfoActivity.this, ChinaMainActivity.class);
				    					chinaMainIntent.putExtra("mode", "province");
				    					chinaMainIntent.putExtra("provincename", province_name);
				    					chinaMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    					startActivity(chinaMainIntent);
									}
				    			 	}),mUnderTextList.get(i).start, mUnderTextList.get(i).end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    				 }				    			 
		    			 }	
		    		 }
		    		 		    		 
		    	 }
		}
		return spannableInfo;
	}
	
	// 이동되야할 텍스트의 마크들을 지워주는 함수
	private String removeTag(String origin){
		// Produces the text that the UnderText offsets point into, with all six markers removed.
		String strRemoved =origin.replace("(a)", "");
		strRemoved = strRemoved.replace("(/a)","");
		strRemoved = strRemoved.replace("(c)", "");
		strRemoved = strRemoved.replace("(/c)","");
		strRemoved = strRemoved.replace("(p)", "");
		strRemoved = strRemoved.replace("(/p)","");

		return strRemoved;
	}
		
	// 이동되야할 텍스트를 찾아서 담아놓는 함수
	private void addUnderText(String origin, String tagStart, String tagEnd){
		// 다른 종류의 태그 지우기
		if( tagStart.equals("(p)")){
			// Removing the other two kinds first makes the offsets found below match the fully
			// stripped text, since markers of this kind are also removed as the loop goes.
			origin = origin.replace("(a)", "");
			origin = origin.replace("(/a)","");
			origin = origin.replace("(c)", "");
			origin = origin.replace("(/c)","");
		}else{
			if(tagStart.equals("(c)")){
				origin = origin.replace("(a)", "");
				origin = origin.replace("(/a)","");
				origin = origin.replace("(p)", "");
				origin = origin.replace("(/p)","");
			}else{
				if(tagStart.equals("(a)")){
					origin = origin.replace("(c)", "");
					origin = origin.replace("(/c)","");
					origin = origin.replace("(p)", "");
					origin = origin.replace("(/p)","");
				}
			}
		}
				    	
		// Each pass takes the first opening and first closing marker, so pairs of one kind must
		// not nest and every opening needs a closing after it. Example: in 'Go to (a)Park(/a)
		// now', st is 6 and the closing marker sits at 13, so ed = 13 - 3 = 10, 3 being the
		// opening marker's length; after both are removed, substring(6, 10) is 'Park'. A missing
		// closing marker makes ed -4 and substring throws.
		while(origin.contains(tagStart)){
   			 UnderText underText = new UnderText();
   			 int st = origin.indexOf(tagStart);
   			 int ed = origin.indexOf(tagEnd)-3;
   			 
   			 // Pattern.quote is needed because replaceFirst takes a regex and parentheses are
   			 // regex syntax; unquoted, '(a)' would match just 'a'.
   			 origin = origin.replaceFirst(Pattern.quote(tagStart), "");
   			 origin = origin.replaceFirst(Pattern.quote(tagEnd), "");

   			 underText.start = st;
   			 underText.end = ed;
   			 
   			 if(tagStart.equals("(a)")){
   				underText.attraction = origin.substring(st,ed);
   				underText.city = "";
   				underText.province = "";   							 
   			 }else{
   				 if(tagStart.equals("(c)")){
   					underText.attraction = "";
   					underText.city = origin.substring(st,ed);
   					underText.province = "";
   				 }else{
   					 if(tagStart.equals("(p)")){
   	    					underText.attraction = "";
   	    					underText.city = "";
   	    					underText.province = origin.substring(st,ed);
   	    				 }
   				 }
   			 }
   			 mUnderTextList.add(underText);   			 
   		}   		
	}    
    
    /**
     * Underlined and drawn in the title bar color; the tap is forwarded to the listener built in
     * getClickableSpan.
     */
    private class ClickableAttraction extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;

        public ClickableAttraction(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
        	super.updateDrawState(ds);
			ds.setUnderlineText(true);
            ds.setColor(getResources().getColor(R.color.titlebar_background_color));
        }
        
        @Override
        public void onClick(View widget) {
            mListener.onClick(widget);
        }
    }
    
    /**
     * Same color but without underline; used for both city and province links.
     */
    private class ClickableCity extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;

        public ClickableCity(View.OnClickListener listener) {
        	mListener = listener;
        }

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false); // link underline 제거
			ds.setColor(getResources().getColor(R.color.titlebar_background_color));
		}
		
		@Override
        public void onClick(View widget) {
            mListener.onClick(widget);
        }
    }
    
    
    /**
     * Used only before Jelly Bean, where setBackgroundDrawable is the available call.
     */
    @SuppressWarnings("deprecation")
	private void setBackground(ImageView iv, ImageHelper drawable) {
		Log.d(TAG, "setBackgroundDrawable");
        iv.setBackgroundDrawable(drawable);
    }		
}
