/*
 * Lets the user type a keyword, queries a search server as they type, and lists the matching JSON
 * entries; picking one either opens AttractionActivity or hands a city back to the caller,
 * depending on the "mode" intent extra. Each text change goes through the watcher, which cancels
 * the pending SearchKeyword, empties mList and starts a new GET carrying the mode and the encoded
 * text. onPostExecute parses the reply as a JSON array and appends each object to mList, which
 * backs mArrayAdapter. A choice is made by tapping a row or by the search button, which needs an
 * exact name match in mList. The last attraction id and name are kept in shared preferences, read
 * in onCreate and rewritten on each attraction choice.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvirix.travel.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {

	private String TAG = "RunAwaySearch";
	ImageButton mImgbtnSearch;
	ImageButton mImgbtnClose;
	EditText mEditTxtSearch = null;
	ListView mListView;
	InputMethodManager mInputMethodManager;
	TextView mTxtviewSearchResult;
	ArrayAdapter<JSONObject> mArrayAdapter;
	/**
	 * Backing list of mArrayAdapter, filled only by SearchKeyword.onPostExecute and cleared on
	 * every counted text change, so it holds results of searches started since the last change.
	 */
	ArrayList<JSONObject> mList = new ArrayList<JSONObject>();
	private View mView = null;
	Intent mSearchIntent;
	
	String mAttractionId = "";
	String mAttractionName = "";
	/**
	 * Chooses what a selection does: "hotplace" and "cityattraction" open AttractionActivity,
	 * "province" and "city" return a citycode, and any other value only echoes the name; it is
	 * also sent to the server as the mode query parameter.
	 */
	String mMode = "";
	/** The search for the current text; an older one is cancelled when the text changes. */
	SearchKeyword mSearchKeyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		// Get shared previous item
		mAttractionId = AppSharedPreferences.getStringSharedPreferences(this, "attractionID");
		mAttractionName = AppSharedPreferences.getStringSharedPreferences(this, "attractionName");
		
		Log.i(TAG, "Search starts");
		Log.d(TAG, "attraction id : " + mAttractionId + "  name : " + mAttractionName);
		
		mSearchIntent = getIntent();
		mMode = mSearchIntent.getStringExtra("mode");
		
		mListView = (ListView) findViewById(R.id.listview);
		mView = getLayoutInflater().inflate(R.layout.search_list_item, null, false);
		mTxtviewSearchResult = (TextView)mView.findViewById(R.id.txtviewSearchResult);
		
		// Each row shows only the object's "name"; rows are recycled through convertView.
		mArrayAdapter = new ArrayAdapter<JSONObject>(SearchActivity.this,
				R.layout.search_list_item, mList) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				Log.d(TAG, "getView position: " + position);

				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.search_list_item, null);
				}
				JSONObject jsonObject = getItem(position);
								
				TextView txtviewSearchResult = (TextView) convertView.findViewById(R.id.txtviewSearchResult);

				try {
					// If "id" or "name" is missing, the JSONException skips setText, so a recycled
					// row keeps the text it showed before.
					String id = jsonObject.get("id").toString();
					String attraction = jsonObject.get("name").toString();
					Log.d(TAG, "id : " + id + "  attraction : " + attraction);
					
					txtviewSearchResult.setText(attraction);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return convertView;
			}
		};

		mListView.setAdapter(mArrayAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.i(TAG, "ItemClick - position:" + position + " id:" + id);
				
				String name = "";
				if (mMode.equals("hotplace")){
					String id_ = "";
					try {
						// position indexes mList directly, which lines up with the rows because
						// the adapter is built on the same list.
						JSONObject jsonObject = mList.get(position);
						id_ = jsonObject.get("id").toString();
						name = jsonObject.get("name").toString();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Set shared previous item
					AppSharedPreferences.setStringSharedPreferences(SearchActivity.this, "attractionID",  id_);
					AppSharedPreferences.setStringSharedPreferences(SearchActivity.this, "attractionName",  name);
					
					// Start AttractionActivity
					Intent attractionIntent = new Intent(SearchActivity.this, AttractionActivity.class);
					attractionIntent.putExtra("id", id_);
					attractionIntent.putExtra("name", name);
					Log.d(TAG, "attraction id : " + id_ + " name : " + name);
					// If AttractionActivity is already in the task, the activities above it are
					// cleared and it is brought forward rather than stacked again.
					attractionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(attractionIntent);
					
				}else if(mMode.equals("province") || mMode.equals("city")){
					
					String citycode = "";
					try {
						JSONObject jsonObject = mList.get(position);
						citycode = jsonObject.get("citycode").toString();
						name = jsonObject.get("name").toString();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The result rides on the intent that started this screen, so the caller gets
					// its own extras back plus citycode and cityname.
					mSearchIntent.putExtra("citycode", citycode);
					mSearchIntent.putExtra("cityname", name);
					setResult(RESULT_OK, mSearchIntent);
					finish();
				}else if (mMode.equals("cityattraction")){
					// todo : 이 경우는 어떻게 될지...
					String id_ = "";
					try {
						JSONObject jsonObject = mList.get(position);
						id_ = jsonObject.get("id").toString();
						name = jsonObject.get("name").toString();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Set shared previous item
					AppSharedPreferences.setStringSharedPreferences(SearchActivity.this, "attractionID",  id_);
					AppSharedPreferences.setStringSharedPreferences(SearchActivity.this, "attractionName",  name);
					
					// Start AttractionActivity
					Intent attractionIntent = new Intent(SearchActivity.this, AttractionActivity.class);
					attractionIntent.putExtra("id", id_);
					attractionIntent.putExtra("name", name);
					Log.d(TAG, "attraction id : " + id_ + " name : " + name);
					attractionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(attractionIntent);
				}
								
				// Replacing the text fires the watcher; for example "Seo" (3 chars) replaced by
				// "Seoul" (5) gives before 3 and count 5, so a new search for "Seoul" starts;
				// equal lengths start none.
				mEditTxtSearch.setText(name);
				Toast.makeText(SearchActivity.this, name, Toast.LENGTH_SHORT).show();
			}
		});

		mEditTxtSearch = (EditText) findViewById(R.id.editTxtSearch);
		// The remembered name is shown only when a non-empty id was stored.
		if (!mAttractionId.equals("")){
			mEditTxtSearch.setText(mAttractionName);
		}

		mEditTxtSearch.setSelection(mEditTxtSearch.length());
		// Returning true consumes every touch, so the EditText's own cursor and keyboard handling
		// never runs; the listener shows the keyboard and places the cursor itself.
		mEditTxtSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mEditTxtSearch.getClass() == v.getClass()) {	
					}
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {					
					// mInputMethodManager is assigned only here, so the search button can hide the
					// keyboard only after the field has been touched.
					mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					mInputMethodManager.showSoftInput(mEditTxtSearch, 0);

					if (mEditTxtSearch.getClass() == v.getClass()) {						
						// Text equal to the placeholder string or the remembered name is wiped so
						// typing starts fresh; the wipe reaches the watcher as empty text, which
						// clears the list without sending a request.
						if(mEditTxtSearch.getText().toString().equals(getResources().getString(R.string.search)) || (mEditTxtSearch.getText().toString().equals(mAttractionName))){
							mEditTxtSearch.setText("");
							mEditTxtSearch.setTextColor(getResources().getColor(R.color.black));
						}else{
							// Place the cursor at the touched character
							Layout layout = ((EditText) v).getLayout();
							float x = event.getX() + mEditTxtSearch.getScrollX();
							// Example with "Busan": a tap past the end of the line gives offset 5
							// and x beyond lineMax, so the cursor goes to 5; a tap inside that
							// yields offset 3 sets it to 2; offset 0 leaves the selection alone.
							int offset = layout.getOffsetForHorizontal(0, x);

							if (offset > 0) {
								if (x > layout.getLineMax(0)) {
									mEditTxtSearch.setSelection(offset);
								} else {
									mEditTxtSearch.setSelection(offset - 1);
								}
							}
						}
					}
				}

				return true;
			}
		});

		mEditTxtSearch.addTextChangedListener(watcher);
		mImgbtnClose = (ImageButton) findViewById(R.id.imgbtnClose);
		mImgbtnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing goes through the watcher, which empties the list and sends no request
				// for empty text.
				mEditTxtSearch.setText("");
			}
			
		});
		mImgbtnSearch = (ImageButton) findViewById(R.id.imgbtnSearch);
		mImgbtnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG, "Search button is clicked");
				String name = mEditTxtSearch.getText().toString();

				if(mInputMethodManager != null)
					mInputMethodManager.hideSoftInputFromWindow(mEditTxtSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				if (mMode.equals("hotplace")){
					String id_ = "";
					String attraction_name = name;
					
					// if seleted none from list and click search button
					if(attraction_name.equals(mAttractionName)){
						id_ = mAttractionId;
					}else{					
						if(mList.isEmpty()){
							Toast.makeText(SearchActivity.this, getString(R.string.no_attraction), Toast.LENGTH_SHORT).show();
							return;
						}
						try {
							// The first exact, case-sensitive name match wins; later entries with
							// the same name are ignored.
							for(int i=0; i < mList.size();i++){
								JSONObject jsonObject = mList.get(i);

								if (attraction_name.equals(jsonObject.get("name").toString())){
									id_ = jsonObject.get("id").toString();

									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// id_ is still "" when no entry matched or a JSONException cut the loop
						// short.
						if (id_ == ""){
							Toast.makeText(SearchActivity.this, getString(R.string.no_attraction), Toast.LENGTH_SHORT).show();
							return;
						}else
							Toast.makeText(SearchActivity.this, attraction_name, Toast.LENGTH_SHORT).show();
					}
					// Set shared previous item
					AppSharedPreferences.setStringSharedPreferences(SearchActivity.this, "attractionID",  id_);
					// name is the typed text, which at this point equals the matched entry's name
					// or the remembered name.
					AppSharedPreferences.setStringSharedPreferences(SearchActivity.this, "attractionName",  name);
					
					// Start AttractionActivity
					Intent attractionIntent = new Intent(SearchActivity.this, AttractionActivity.class);
					attractionIntent.putExtra("id", id_);
					attractionIntent.putExtra("name", name);
					Log.d(TAG, "attraction id : " + id_ + " name : " + name);
					attractionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(attractionIntent);
					
				}else if(mMode.equals("province") || mMode.equals("city")){
					String citycode = "";
					String cityname = name;
					
					// Only an exact, case-sensitive name match supplies a citycode; without one the
					// screen stays open, as for an empty list.
					if(mList.isEmpty()){
						Toast.makeText(SearchActivity.this, getString(R.string.no_city), Toast.LENGTH_SHORT).show();
						return;
					}
					
					try {
						for(int i=0; i < mList.size();i++){
							JSONObject jsonObject = mList.get(i);

							if (cityname.equals(jsonObject.get("name").toString())){
								citycode = jsonObject.get("citycode").toString();

								break;
								
							}
						}												
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (citycode.equals("")) {
						Toast.makeText(SearchActivity.this, getString(R.string.no_city), Toast.LENGTH_SHORT).show();
						return;
					}
					mSearchIntent.putExtra("citycode", citycode);
					mSearchIntent.putExtra("cityname", cityname);
					setResult(RESULT_OK, mSearchIntent);
					finish();					
				}else if(mMode.equals("cityattraction")){
					// todo : 이 경우는 어떻게...
					String id_ = "";
					String attraction_name = name;
					
					// if seleted none from list and click search button
					if(attraction_name.equals(mAttractionName)){
						id_ = mAttractionId;
					}else{					
						if(mList.isEmpty()){
							Toast.makeText(SearchActivity.this, getString(R.string.no_attraction), Toast.LENGTH_SHORT).show();
							return;
						}
						try {
							for(int i=0; i < mList.size();i++){
								JSONObject jsonObject = mList.get(i);

								if (attraction_name.equals(jsonObject.get("name").toString())){
									id_ = jsonObject.get("id").toString();

									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (id_ == ""){
							Toast.makeText(SearchActivity.this, getString(R.string.no_attraction), Toast.LENGTH_SHORT).show();
							return;
						}else
							Toast.makeText(SearchActivity.this, attraction_name, Toast.LENGTH_SHORT).show();
					}
					// Set shared previous item
					AppSharedPreferences.setStringSharedPreferences(SearchActivity.this, "attractionID",  id_);
					AppSharedPreferences.setStringSharedPreferences(SearchActivity.this, "attractionName",  name);
					
					// Start AttractionActivity
					Intent attractionIntent = new Intent(SearchActivity.this, AttractionActivity.class);
					attractionIntent.putExtra("id", id_);
					attractionIntent.putExtra("name", name);
					Log.d(TAG, "attraction id : " + id_ + " name : " + name);
					attractionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(attractionIntent);
				}
								
				// Reached only when no branch returned early; in province or city mode finish()
				// has already been called, and the new text can start another search under the
				// watcher's rules.
				mEditTxtSearch.setText(name);					
				Toast.makeText(SearchActivity.this, name, Toast.LENGTH_SHORT).show();
				
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");		
	}

	TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			Log.d(TAG, "beforeTextChanged : " + s + " start:" + start + " count:" + count + " after:" + after);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// count != before skips replacements of equal length, such as "a" overwritten by "b";
			// typing one character (before 0, count 1) or deleting one (before 1, count 0) passes.
			if (mEditTxtSearch.isFocusable() && (count != before)) {
				if (mSearchKeyword != null) {
					mSearchKeyword.cancel(false);
				}
				mList.clear();
				mArrayAdapter.notifyDataSetChanged();
				
				// Empty text or text with a space, such as "New York", still clears the list but
				// sends no request.
				if(!s.toString().equals("") && !s.toString().contains(" ")) {
				SearchKeyword task = new SearchKeyword();
				mSearchKeyword = task;
				
				// From Honeycomb onward, execute() runs tasks one at a time, so the thread pool
				// lets searches overlap; the one for older text was cancelled above, so its
				// response never reaches mList.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {			
						
						// Uri.encode keeps characters such as "&", spaces and non-ASCII letters
						// from breaking the kw query parameter.
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GlobalAppConstant.SERVER_SEARCH + "?mode="+ mMode + "&kw=" + Uri.encode(s.toString()));
				} else {
					task.execute(GlobalAppConstant.SERVER_SEARCH + "?mode="+ mMode +"&kw=" + Uri.encode(s.toString()));
				}
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			Log.d(TAG, "afterTextChanged");
		}
	};

    /**
     * Takes the full request URL as params[0] and yields the response body, the request_error
     * string, or null for onPostExecute.
     */
    class SearchKeyword extends AsyncTask<Object, Object, Object>
    {
        @Override
        protected Object doInBackground(Object... params) {
            String result = null;
            HttpGet httpRequest = new HttpGet(params[0].toString());
			Log.i(TAG, "SearchKeyword : " + params[0].toString());
            HttpClient httpclient = new DefaultHttpClient();

			try {
				HttpResponse response = null;
				try {
					response = httpclient.execute(httpRequest);
				} catch (HttpHostConnectException h) {
					Log.e(TAG, "Server is not reachable");
					// On an unreachable host the screen is closed and null is returned, which
					// onPostExecute turns into a network-problem toast unless the task was
					// cancelled.
					finish();
					return null;
				}
			    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
			    {
			    	result = EntityUtils.toString(response.getEntity());        
                } 
			    else 
			    {
	                // A non-200 reply yields request_error text, which then fails JSON parsing in
	                // onPostExecute and is swallowed without a toast.
	                result = getString(R.string.request_error);
                } 
            } 
			catch (ClientProtocolException e) 
			{
            } 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
            
            return result;
        }

        @Override
        protected void	onCancelled(Object result)
        {

        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);

            try
            {
            	if(result != null)
            	{
            		Log.d(TAG, "result : " + result);           		
            
            		// The body must be a JSON array of objects; if element i fails to parse,
            		// elements before i stay in mList and the rest are dropped.
            		JSONArray jsonArray = new JSONArray((String)result);
            		Log.d(TAG, "jsonArray.length() : " + jsonArray.length());
            		
	        		for (int i=0; i< jsonArray.length(); i++){
	    				JSONObject jsonObject = jsonArray.getJSONObject(i);
	    				
	    				mList.add(jsonObject);
	    				mArrayAdapter.notifyDataSetChanged();
	        		}
            	}
            	else
            	{
					Toast.makeText(getApplicationContext(), getString(R.string.network_connection_problem), Toast.LENGTH_LONG).show();
            	}
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected void onProgressUpdate(Object... values) 
        {
                   super.onProgressUpdate(values);
        }
    }
}
