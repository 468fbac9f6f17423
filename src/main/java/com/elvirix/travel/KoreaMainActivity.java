/*
 * Shows a grid of tourist places fetched from a tour web service, under a header with category
 * buttons and a picture for the current season. onCreate sets up the title bar, builds the adapter
 * and header, then starts getKoreaAreaCode. That task downloads JSON text in the background, and
 * its onPostExecute appends rows to the shared list that backs the adapter. Clicking a grid item
 * cancels the fetch and opens AttractionActivity with that place's content id. The grid, adapter
 * and list must all exist before the task finishes, because onPostExecute writes to the list and
 * notifies the adapter.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.elvirix.runaway.ApiKeys;
import com.elvirix.travel.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KoreaMainActivity extends Activity {
    private static final String TAG = "RunawayKoreaMain";
    ApiKeys              mApiKeys;
    ImageButton  mAppIcon;
    TextView mTxtViewTitle;
    private SimpleAdapter   mAdapter;
    /**
     * Backing rows for mAdapter. Each map holds "path", "name" and "id" strings. Rows are appended
     * in onPostExecute and read by the click handler.
     */
    ArrayList<HashMap<String, Object>> list              = new ArrayList<HashMap<String, Object>>();
    Integer                            mDeviceWidth      = 0;
    Integer                            mDeviceHeight     = 0;
    HeaderGridView                     mHeaderGridView   = null;
    ImageView                          mThumbnail        = null;
    int                                mImageWidth       = 0;
    int                                mImageHeight      = 0;
    /**
     * Resized in findTopMenu to span from 0,0 to mImageWidth,mImageHeight.
     */
    RectF                              mRectF            = new RectF(0, 0, 0, 0);
    private int                        currentPage       = 1;
    private int                        lineSize          = 2;
    private int                        requestSize       = 1;
    private final int                  PhotoNo_1stPage   = 6;
    private int                        display_no        = 0;
    ImageButton                        mImgbtnHotplace;
    ImageButton                        mImgbtnSeason;
    ImageButton                        mImgbtnCity;
    ImageButton                        mImgbtnKmovie;
    /**
     * Result codes compared in logResponseCode. Codes above 11 are compared there as bare numbers
     * instead.
     */
    public final int NORMAL_CODE                  = 0;
    public final int APPLICATION_ERROR            = 1;
    public final int DB_ERROR                     = 2;
    public final int NODATA_ERROR                 = 3;
    public final int HTTP_ERROR                   = 4;
    public final int SERVICETIMEOUT_ERROR         = 5;
    public final int INVALID_REQUEST_PARAMETER_ERROR    = 10;
    public final int NO_MANDATORY_REQUEST_PARAMETERS_ERROR = 11;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.korea_main);
        findTitleView();
        // Looked up before findTopMenu, which attaches the header and the adapter to this grid.
        mHeaderGridView =  (HeaderGridView) findViewById(R.id.headerGridview);
        findTopMenu();
        
        // Declared final so the click listener below can cancel the same task.
        final getKoreaAreaCode task =new getKoreaAreaCode();
        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool executor
        // is chosen to let this fetch run alongside other AsyncTasks.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            task.execute();
        }
        
        mHeaderGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Log.d(TAG, "click= " + position);
                // Cancelling means a fetch that is still running ends in onCancelled rather than
                // onPostExecute, so the list is not filled after this screen has been left.
                task.cancel(true);
                Intent attractionIntent = new Intent(KoreaMainActivity.this, AttractionActivity.class);
                Bundle mBundle = new Bundle();
                // The list index is the click position minus 2, so position 2 opens the first
                // fetched place and position 5 opens list index 3.
                mBundle.putString("id", list.get(position - 2).get("id").toString());
                attractionIntent.putExtras(mBundle);
                startActivity(attractionIntent);
            }
            
        });
        
        // Holds the service key that doInBackground reads when it builds the request URL.
        mApiKeys=new ApiKeys();
    }
    
    private void findTitleView(){
        mTxtViewTitle = (TextView)findViewById(R.id.textTitle);
        mTxtViewTitle.setText("韩国");
        mAppIcon = (ImageButton)findViewById(R.id.appIcon);
        mAppIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                // The app icon starts MainActivity as a new activity on top of this one.
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(mainIntent);
                
            }
        });
    }
    private void findTopMenu() {
        // Maps each row's "path" to the thumbnail ImageView and its "name" to the caption TextView
        // of korea_list_item.
        mAdapter = new SimpleAdapter(this, list, R.layout.korea_list_item,
                new String[] { "path", "name" }, new int[] { R.id.thumbnailKorea,
                        R.id.thumbnailName }) {
            // "path" is an image URL, which a SimpleAdapter can't load by itself
            @Override
            public void setViewImage(ImageView v, String value) {
                // Loads the URL into the view through AQuery, with both the memory cache and the
                // file cache enabled.
                new AQuery(KoreaMainActivity.this).id(v).image(value, true, true);
            }
        };
        // This first inflation is used only to get mThumbnail. The variable is reused below for
        // the real header.
        View headerView = getLayoutInflater().inflate(R.layout.korea_list_item, null,
                false);
        mThumbnail = (ImageView) headerView.findViewById(R.id.thumbnailKorea);
        mThumbnail.setLeft(getResources().getDimensionPixelSize(R.dimen.horizontal_margin));
        mDeviceWidth = getResources().getDisplayMetrics().widthPixels;
        mDeviceHeight = getResources().getDisplayMetrics().heightPixels;
        // Half the screen width minus one margin. Example: a width of 1080 with a margin of 16
        // gives 524, and the height is min(524*3/4=393, (1920-16)/2=952) = 393 on a 1920-tall
        // screen, using integer division.
        mImageWidth = mDeviceWidth / 2 - getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
        mImageHeight = Math.min(mImageWidth * 3 / 4,
                (mDeviceHeight - getResources().getDimensionPixelSize(R.dimen.vertical_margin)) / 2);
        mRectF.right = mImageWidth;
        mRectF.bottom = mImageHeight;
        Log.d(TAG, "mImageWidth :" + mImageWidth+" mImageHeight:"+mImageHeight);
        headerView = getLayoutInflater().inflate(R.layout.korea_list_item_header, null,
                false);
        mImgbtnHotplace = (ImageButton) headerView.findViewById(R.id.imgbtnHotPlace);
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12. The switch covers all twelve
        // values, so every month sets a season image.
        int curr_mon = c.get(c.MONTH)+1;
        // pick the season picture for the current month
        mImgbtnSeason= (ImageButton)headerView.findViewById(R.id.imgbtnSeason);
        switch(curr_mon){
            case 1:
            case 2:
            case 12:
                mImgbtnSeason.setImageResource(R.drawable.sub_winter);
                break;
            case 3:
            case 4:
            case 5:
                mImgbtnSeason.setImageResource(R.drawable.sub_spring);
                break;
            case 6:
            case 7:
            case 8:
                mImgbtnSeason.setImageResource(R.drawable.sub_summer);
                break;
            case 9:
            case 10:
            case 11:
                mImgbtnSeason.setImageResource(R.drawable.sub_autumn);
                break;
            
        }

        mImgbtnCity = (ImageButton) headerView.findViewById(R.id.imgbtnCity);
        mImgbtnKmovie = (ImageButton) headerView.findViewById(R.id.imgbtnKmovie);
        
        // The header becomes the first part of the grid, followed by the adapter's rows.
        mHeaderGridView.addHeaderView(headerView);
        mHeaderGridView.setAdapter(mAdapter);
    }
    


    /**
     * Background task that fetches the area-based list from the tour API, logs its result code and
     * message, and fills the grid with its places.
     */
    public class getKoreaAreaCode extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onCancelled(Object result) {
        }

        @Override
        protected Object doInBackground(Object... params) {

            Log.d(TAG, "getKoreaAreaCode");
            // Query pieces are joined in order. The service key comes first after "?", and each
            // later parameter starts with "&". The request asks for area code 1, 100 rows of page
            // 1, and a JSON response.
            String TOURAPI_INTERFACE       = "ChsService/";
            String serviceName             = "areaBasedList?";
            String TOURAPI_AREA_CODE       = "&areaCode=1";
            String TOURAPI_NUM_OF_ROW      = "&numOfRows=100";
            String TOURAPI_PAGE            = "&pageNo=1";
            String TOURAPI_SERVICE_TYPE    = "&MobileOS=AND&MobileApp=RunAway&_type=json";
            String totalURLString          = GlobalAppConstant.TOURAPI_ADDRESS + TOURAPI_INTERFACE
                                             + serviceName + "ServiceKey=" + mApiKeys.TOURAPI_SERVICE_KEY
                                             + TOURAPI_AREA_CODE + TOURAPI_NUM_OF_ROW
                                             + TOURAPI_PAGE + TOURAPI_SERVICE_TYPE;
            StringBuilder jsonHtml         = new StringBuilder();
            
            try {
                URL url = new URL(totalURLString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDefaultUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                if (conn != null) {
                    // The timeout is set before getResponseCode, which is the call that actually
                    // opens the connection. It is 5000 ms.
                    conn.setConnectTimeout(5000);
                    conn.setUseCaches(false);
                    // Only a 200 response reads the body. A 404 or any other code only logs it and
                    // leaves jsonHtml empty.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "Connection Response OK");
                        // The body is decoded as UTF-8 and joined line by line without line
                        // breaks, which leaves the JSON unchanged.
                        BufferedReader br = new BufferedReader(new InputStreamReader(
                                conn.getInputStream(), "UTF-8"));
                        for (;;) {

                            String line = br.readLine();
                            if (line == null)
                                break;
                            jsonHtml.append(line);

                        }
                        br.close();
                    } else if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        Log.e(TAG, "File not found on server");
                    } else {
                        Log.e(TAG, "connection response code :" + conn.getResponseCode());
                    }

                    conn.disconnect();
                    // A non-200 response returns an empty string rather than null. onPostExecute
                    // then fails to parse it, prints the JSONException and shows no toast.
                    return jsonHtml.toString();
                }
            } catch (Exception ex) {
                // Any I/O or URL failure lands here and falls through to the null return.
                Log.w(TAG, ex.getMessage());
            }
            // Null is the signal onPostExecute uses to show the network-problem toast.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, where the list and the adapter may be changed.
            super.onPostExecute(result);
            Log.d(TAG, "onPostExecute");
            try {
                if (result!=null) {
                    //result is json object string
                    JSONObject jsonObject = new JSONObject(result.toString());
                    Log.d(TAG, "jsonObject :" + result.toString());
                    // getString throws JSONException when "resultCode" or "resultMsg" is missing,
                    // and then no items are added.
                    String RespNo = jsonObject.getString("resultCode");
                    String RespMsg = jsonObject.getString("resultMsg");
                    Log.d(TAG, "resultCode:" + RespNo + "resultMsg:" + RespMsg);
                    // optJSONArray returns null when "items" is absent or not an array. The loop
                    // condition then skips every row, but the adapter is still notified.
                    JSONArray items = jsonObject.optJSONArray("items");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        // optString yields an empty string for a missing key, so a place without
                        // "firstimage" gets an empty path.
                        item.put("path", items.getJSONObject(i).optString("firstimage"));
                        item.put("name", items.getJSONObject(i).optString("title"));
                        item.put("id", items.getJSONObject(i).optString("contentid"));
                        list.add(item);
                    }
                    // Redraws the grid with the appended rows. Without this call, the new places
                    // would not appear.
                    mAdapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.network_connection_problem), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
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
     * Parses text as a top-level JSON array and logs its length, its content and its first two
     * elements. An array with fewer than two elements throws at getString, and that exception is
     * only printed.
     */
    public void jsonParser(String json) {
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);
            Log.d(TAG, "jsonArray length :" + jsonArray.length());
            Log.d(TAG, "jsonArray string :" + jsonArray.toString());
            Log.d(TAG, "jsonArray string0:" + jsonArray.getString(0));
            Log.d(TAG, "jsonArray string1:" + jsonArray.getString(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs a label for a service result code. Codes not listed, for example 13, log
     * UNKNOWN_ERROR_CODE, while 99 has its own UNKNOWN_ERROR label.
     */
    public void logResponseCode(int resultCode) {
        if(resultCode==NORMAL_CODE){
            Log.d(TAG,"logResponseCode NORMAL_CODE");
        }else if(resultCode==APPLICATION_ERROR){
            Log.d(TAG, "logResponseCode APPLICATION_ERROR");
        }else if(resultCode==DB_ERROR){
            Log.d(TAG, "logResponseCode DB_ERROR");
        }else if(resultCode==NODATA_ERROR){
            Log.d(TAG, "logResponseCode NODATA_ERROR");
        }else if(resultCode==HTTP_ERROR){
            Log.d(TAG, "logResponseCode HTTP_ERROR");
        }else if(resultCode==SERVICETIMEOUT_ERROR){
            Log.d(TAG, "logResponseCode SERVICETIMEOUT_ERROR");
        }else if(resultCode==INVALID_REQUEST_PARAMETER_ERROR){
            Log.d(TAG, "logResponseCode INVALID_REQUEST_PARAMETER_ERROR");
        }else if(resultCode==NO_MANDATORY_REQUEST_PARAMETERS_ERROR){
            Log.d(TAG, "logResponseCode NO_MANDATORY_REQUEST_PARAMETERS_ERROR");
        }else if(resultCode==12){
            Log.d(TAG, "logResponseCode NO_OPENAPI_SERVICE_ERROR");
        }else if(resultCode==20){
            Log.d(TAG, "logResponseCode SERVICE_ACCESS_DENIED_ERROR");
        }else if(resultCode==21){
            Log.d(TAG, "logResponseCode TEMPORARILY_DISABLE_THE_SERVICEKEY_ERROR");
        }else if(resultCode==22){
            Log.d(TAG, "logResponseCode LIMITED_NUMBER_OF_SERVICE_REQUESTS_EXCEEDS_ERROR");
        }else if(resultCode==30){
            Log.d(TAG, "logResponseCode SERVICE_KEY_IS_NOT_REGISTERED_ERROR");
        }else if(resultCode==31){
            Log.d(TAG, "logResponseCode DEADLINE_HAS_EXPIRED_ERROR");
        }else if(resultCode==32){
            Log.d(TAG,"logResponseCode UNREGISTERED_IP_ERROR");
        }else if(resultCode==33){
            Log.d(TAG,"logResponseCode UNSIGNED_CALL_ERROR");
        }else if(resultCode==99){
            Log.d(TAG, "logResponseCode UNKNOWN_ERROR");
        }else{
            Log.d(TAG, "logResponseCode UNKNOWN_ERROR_CODE");
        }
        
    }

}
