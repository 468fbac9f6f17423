/*
 * Fetches the weather for a city named in the launching intent and hands it back to the caller as
 * activity result extras. onCreate builds the request URL with the fixed country "cn" and the
 * encoded city, then starts WeatherTask. It also schedules a check one second later that cancels a
 * still-running task and finishes with RESULT_CANCELED. WeatherTask downloads the body on a
 * background thread; onPostExecute parses it and either adds the temperature and description
 * extras with RESULT_OK or cancels, and every path then finishes the activity. The province extra
 * is only logged.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.elvirix.travel.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherChinaActivity extends Activity {

	/* Log tag for the class */
	private final static String TAG = "RunAwayWeatherChina";
	/**
	 * Reused as the result intent, so the caller gets back its own extras plus the weather ones
	 * added in onPostExecute.
	 */
	Intent mWeatherChinaIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWeatherChinaIntent = getIntent();
		String current_country_name = "cn";
		String current_province_name = mWeatherChinaIntent.getStringExtra("current_province_name");
		String current_city_name = mWeatherChinaIntent.getStringExtra("current_city_name");

		Log.i(TAG, "Weather in China starts");
		final WeatherTask task = new WeatherTask();
		
		// From Honeycomb on, execute runs tasks one at a time, so the thread pool is named to keep
		// this fetch from waiting behind other tasks.
		if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// A city of "New York" gives the query "?country=cn&city=New%20York".
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,GlobalAppConstant.SERVER_WEATHER + "?country=" + current_country_name
					+ "&city=" + Uri.encode(current_city_name));
		}
		else {
			task.execute(GlobalAppConstant.SERVER_WEATHER + "?country=" + current_country_name
					+ "&city=" + Uri.encode(current_city_name));
		}
		Log.d(TAG, "current_country_name : " + current_country_name + "current_province_name : "
				+ current_province_name + "   current_city_name : " + current_city_name);

		Handler handler = new Handler();
		// Acts as a one-second timeout. If the task already ended, onPostExecute has finished the
		// activity and the status check skips this. A cancelled task never reaches onPostExecute,
		// so the result is set here instead.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (task.getStatus() == AsyncTask.Status.RUNNING) {
					task.cancel(true);
					/* Log the error */
					Log.e(TAG, "Weather is canceled");
					setResult(Activity.RESULT_CANCELED, mWeatherChinaIntent);
					finish();
				}
			}
		}, 1000);
	}

	/*
	 * Fetches the weather JSON from the given url.
	 */
	class WeatherTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Object doInBackground(Object... params) {
			
			// Stays null when the host cannot be reached or an I/O error occurs, which
			// onPostExecute treats as no data.
			Object responseObj = null;
			//connect to the server with url address
			HttpGet httpRequest = new HttpGet(params[0].toString());
			try {
				HttpResponse httpResponse = null;
				try {
					httpResponse = new DefaultHttpClient().execute(httpRequest);
				} catch (HttpHostConnectException e) {
					Log.e(TAG,"Server is not reachable");
					return responseObj;
				}
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					responseObj = EntityUtils.toString(httpResponse.getEntity());
				} else {
					// A non-200 status returns a resource string rather than JSON, so parsing it
					// fails below.
					responseObj = getString(R.string.request_error);
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
			return responseObj;
		}

		@Override
		protected void onProgressUpdate(Object... params) {
			super.onProgressUpdate(params);

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			String current_city_temp, lowest_city_temp, highest_city_temp, current_city_weather;
			if (result == null) {
				// Unlike the timeout path, no intent is attached, so the caller receives no
				// extras.
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
			try {
				Log.d(TAG, "" + result);
				JSONObject weatherChinaJSONList = new JSONObject(result.toString());
				current_city_temp = weatherChinaJSONList.getString("current_temperature");
				// "fd" is read as the lowest and "fc" as the highest temperature. getString throws
				// if any key is missing, which lands in the JSONException branch.
				lowest_city_temp = weatherChinaJSONList.getString("fd");
				highest_city_temp = weatherChinaJSONList.getString("fc");
				current_city_weather = weatherChinaJSONList.getString("desc");

				Log.d(TAG, "Current Temperature : " + current_city_temp);
				Log.d(TAG, "Lowest Temperature : " + lowest_city_temp);
				Log.d(TAG, "Highest Temperature : " + highest_city_temp);
				Log.d(TAG, "Current Weather : " + current_city_weather);
				// An id of "-1", or a temperature or description that is empty or the literal
				// "null", counts as no data.
				if (weatherChinaJSONList.getString("id").equals("-1") || current_city_temp.equals("")
						|| current_city_weather.equals("") || current_city_temp.equals("null")
						|| current_city_weather.equals("null")) {
					setResult(Activity.RESULT_CANCELED);
				} else {
					mWeatherChinaIntent.putExtra("current_city_temp", current_city_temp);
					mWeatherChinaIntent.putExtra("lowest_city_temp", lowest_city_temp);
					mWeatherChinaIntent.putExtra("highest_city_temp", highest_city_temp);
					mWeatherChinaIntent.putExtra("current_city_weather", current_city_weather);
					setResult(Activity.RESULT_OK, mWeatherChinaIntent);
				}
				finish();
			} catch (JSONException e) {
				// An answer that is not the weather JSON (an error status or a missing key) counts
				// as no data.
				e.printStackTrace();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}

		/**
		 * Left empty, so after a cancel the timeout runnable alone sets the result and finishes.
		 */
		@Override
		protected void onCancelled(Object result) {

		}
	}
}
