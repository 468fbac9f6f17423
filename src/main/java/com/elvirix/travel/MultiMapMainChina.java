/*
 * Obtains one GPS fix through the AMap location proxy, reverse-geocodes it with AMap's geocoder,
 * and returns the resulting province and city to the calling activity. The flow is onCreate, then
 * a broadcast delivered through a PendingIntent, then mGPSLocationReceiver, then searchAddresses,
 * then the asynchronous onRegeocodeSearched callback, which sets the result and finishes. A
 * delayed Runnable races the receiver: it reads the mLocationFixed flag the receiver sets and
 * gives up if no fix has arrived. Both paths remove the location updates, unregister the receiver
 * and destroy the proxy, each swallowing the IllegalArgumentException an already-unregistered
 * receiver raises.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.amap.api.location.AMapLocalWeatherForecast;
import com.amap.api.location.AMapLocalWeatherListener;
import com.amap.api.location.AMapLocalWeatherLive;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.elvirix.travel.util.Log;

/**
 * Meant to be started for a result; the result extras are the keys current_province_name and
 * current_city_name.
 */
public class MultiMapMainChina extends FragmentActivity implements GeocodeSearch.OnGeocodeSearchListener, AMapLocalWeatherListener {
    private static final String TAG = "RunawayMultiMapMainChina";
    /**
     * Used both as the PendingIntent action the proxy fires on each fix and as the filter action
     * the receiver checks, so the two must stay equal.
     */
    public static final String GPSLOCATION_BROADCAST_ACTION = "com.location.apis.gpslocationdemo.broadcast";
    /**
     * Created on the main thread, so the timeout Runnable runs there too, alongside the receiver
     * and geocoder callbacks.
     */
    private Handler mHandler = new Handler() {

    };
    private PendingIntent mPendingIntent;
    private LocationManagerProxy mLocationManagerProxy;
    /**
     * Written by the receiver and read by the timeout Runnable; once true, the timeout only logs
     * instead of closing the activity.
     */
    public boolean mLocationFixed = false;
    /**
     * Boxed doubles that start at 0.0 and are overwritten from the received Location before any
     * geocoding happens.
     */
    Double mLatitude = 0.0;
    Double mLongitude = 0.0;
    // Test coordinates replace the real fix only when they lie in the valid range
    Double mTestLatitude = 1000.0;
    Double mTestLongitude = 1000.0;
    /**
     * The province stays null and the city stays empty unless a successful reverse geocode fills
     * them, and they are returned as they are either way.
     */
    String mCurrentProvince;
    String mCurrentCity = "";

    private GeocodeSearch mGeocoderSearch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Location must be set up before the geocoder, yet a fix cannot be handled before
        // init_geocoder runs, because the broadcast is queued on this same main thread.
        super.onCreate(savedInstanceState);
        Log.i(TAG, "China Location starts");
        init_location();
        init_geocoder();
    }

    private void init_location() {
        Log.d(TAG, "init_location");
        // The filter also matches connectivity changes, but onReceive ignores any action other
        // than the GPS one.
        IntentFilter fliter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        fliter.addAction(GPSLOCATION_BROADCAST_ACTION);
        registerReceiver(mGPSLocationReceiver, fliter);
        Intent locationIntent = new Intent(GPSLOCATION_BROADCAST_ACTION);

        // Request code 0 and flags 0; the proxy fires this broadcast with the fix in a "location"
        // extra.
        mPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                locationIntent, 0);
        mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        // Asks for GPS updates with a 2000 ms interval and a 10 m distance; the receiver cancels
        // them after the first fix.
        mLocationManagerProxy.requestLocationUpdates(
                LocationManagerProxy.GPS_PROVIDER, 2000, 10, mPendingIntent);
        Log.d(TAG, "Request Location Update");
        // The delay is LOCATION_UPDATE_DURATION seconds converted to milliseconds, so a value of
        // 20 waits 20000 ms before checking whether a fix arrived.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mLocationFixed) {
                    Log.d(TAG, "located successfully");

                } else {
                    // Teardown runs in the same order as in the receiver and onDestroy: stop
                    // updates, unregister, then destroy the proxy.
                    mLocationManagerProxy
                            .removeUpdates(mPendingIntent);
                    try {
                        if (mGPSLocationReceiver != null)
                            unregisterReceiver(mGPSLocationReceiver);
                    } catch (IllegalArgumentException e) {
                    }
                    mLocationManagerProxy.destroy();
                    Log.d(TAG, "Can't be located for "
                            + GlobalAppConstant.LOCATION_UPDATE_DURATION + " Seconds");
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.location_error), Toast.LENGTH_LONG)
                            .show();
                    finish();
                }
            }
        }, GlobalAppConstant.LOCATION_UPDATE_DURATION * 1000);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        try {
            // The outer catch only sees exceptions from removeUpdates or destroy, because the
            // unregister call has its own inner catch.
            mLocationManagerProxy.removeUpdates(mPendingIntent);
            try {
                if (mGPSLocationReceiver != null)
                    unregisterReceiver(mGPSLocationReceiver);
            } catch (IllegalArgumentException e) {
            }
            mLocationManagerProxy.destroy();
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Location Receiver has been already unregistered");
        }
    }

    void init_geocoder() {
        mGeocoderSearch = new GeocodeSearch(this);

        mGeocoderSearch.setOnGeocodeSearchListener(this);
    }

    /**
     * Acts on the first GPS broadcast only: it stops further updates and unregisters itself before
     * reading the fix.
     */
    private BroadcastReceiver mGPSLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts also land here and fall through without effect.
            if (intent.getAction().equals(GPSLOCATION_BROADCAST_ACTION)) {
                Log.d(TAG, "onReceive : GPSLOCATION_BROADCAST_ACTION");
                mLocationFixed = true;
                mLocationManagerProxy.removeUpdates(mPendingIntent);
                try {
                    if (MultiMapMainChina.this.mGPSLocationReceiver != null)
                        unregisterReceiver(MultiMapMainChina.this.mGPSLocationReceiver);
                } catch (IllegalArgumentException e) {
                }
                mLocationManagerProxy.destroy();
                // A missing location extra leaves the activity open with no geocode request; only
                // the timeout or the user can close it then.
                Location location = intent.getExtras().getParcelable("location");
                if (location == null) {
                    Log.d(TAG, "Location null");

                } else {

                    mLatitude = location.getLatitude();
                    mLongitude = location.getLongitude();
                    searchAddresses();
                }
            }
        }
    };

    private void searchAddresses() {
        Log.d(TAG, "searchAddresses()");
        // With the default test values of 1000.0, the check fails at 1000 > 90, so the real fix is
        // kept; setting both within ±90 and ±180 forces a fixed position.
        if (mTestLatitude >= -90 && mTestLatitude <= 90 && mTestLongitude >= -180 && mTestLongitude <= 180) {
            mLatitude = mTestLatitude;
            mLongitude = mTestLongitude;
        }
        Log.d(TAG, "Latitude :" + mLatitude + "  Longitude ：" + mLongitude);
        // Stores the position as strings in the shared MyInfo fields before the lookup, so they
        // are set even when geocoding later fails.
        MyInfo.latitude = String.valueOf(mLatitude);
        MyInfo.longitude = String.valueOf(mLongitude);


        LatLonPoint latLonPoint = new LatLonPoint(mLatitude,mLongitude);
        // Queries a 200 m radius around the point using AMap's coordinate system; the answer comes
        // back through onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
        mGeocoderSearch.getFromLocationAsyn(query);

    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        Log.d(TAG, "onGeocodeSearched()");
        // Code 0 with results does nothing, and only empty results raise a toast; codes 27 and 32
        // are shown as network and key errors.
        if (rCode == 0) {
            if (result == null || result.getGeocodeAddressList() == null
                    || result.getGeocodeAddressList().size() <= 0) {
                Toast.makeText(getApplicationContext(), "No result", Toast.LENGTH_SHORT).show();
            }
        } else if (rCode == 27) {
            Toast.makeText(getApplicationContext(), "Network error", Toast.LENGTH_SHORT).show();

        } else if (rCode == 32) {
            Toast.makeText(getApplicationContext(), "Key error", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "高德地图 Error code: "
                    + rCode, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        Log.d(TAG, "onRegeocodeSearched()");
        // Every branch below falls through to setResult and finish, so the caller always gets
        // RESULT_OK and must handle a null province or an empty city.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                String addressName = "Address: " + result.getRegeocodeAddress().getFormatAddress() ;
                String building = result.getRegeocodeAddress().getBuilding();
                String township = result.getRegeocodeAddress().getTownship();
                String city = result.getRegeocodeAddress().getCity();
                String district= result.getRegeocodeAddress().getDistrict();
                String province= result.getRegeocodeAddress().getProvince();
                // The street fields come from the street-number object, which unlike the format
                // address is not null-checked here.
                String street= result.getRegeocodeAddress().getStreetNumber().getStreet();
                String streetno= result.getRegeocodeAddress().getStreetNumber().getNumber();
                addressName += "\nCity: " + city +
                        "\nDistrict: " + district+
                        "\nProvince: " + province+
                        "\nStreet: " + street+
                        "\nStreet No: " + streetno+
                        "\nTownship: " +township +
                        "\nBuilding: " + building;
                Log.d(TAG, addressName);
                String citycode = result.getRegeocodeAddress().getCityCode();
                Log.d(TAG, "citycode : " + citycode);
                // Maps this one province name to the shorter literal before storing it.
                if (province.equals("台湾省")) province = "台湾";
                mCurrentProvince = province;
                // An empty city string falls back to the province, so a lookup that returns
                // province "X" and city "" returns "X" for both.
                if (city.equals("")) mCurrentCity = mCurrentProvince;
                else mCurrentCity = city;

                Log.d(TAG, "My province : " + mCurrentProvince + " My City : " + mCurrentCity);


            } else {
                Toast.makeText(getApplicationContext(), "No result", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "No result");
            }
        } else if (rCode == 27) {
            Toast.makeText(getApplicationContext(), "Network error", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Network error");
        } else if (rCode == 32) {
            Toast.makeText(getApplicationContext(), "Key error", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "key error");
        } else {
            Toast.makeText(getApplicationContext(),getString(R.string.automap_error) + " : " +
                    rCode, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "高德地图 Error code: "
                    + rCode);
        }
        // The extras carry whatever the fields hold at this point, including the initial null
        // province and empty city after an error.
        Intent returnIntent = new Intent();
        //把返回数据存入Intent
        returnIntent.putExtra("current_province_name", mCurrentProvince);
        returnIntent.putExtra("current_city_name", mCurrentCity);
        //设置返回数据
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onWeatherForecaseSearched(AMapLocalWeatherForecast aMapLocalWeatherForecast) {

    }

    @Override
    public void onWeatherLiveSearched(AMapLocalWeatherLive aMapLocalWeatherLive) {
        // Logs the live weather fields only when the result exists and its embedded exception
        // reports code 0.
        if (aMapLocalWeatherLive != null && aMapLocalWeatherLive.getAMapException().getErrorCode() == 0) {
            Log.d(TAG, "getCity : " + aMapLocalWeatherLive.getCity());
            Log.d(TAG, "getCityCode : " + aMapLocalWeatherLive.getCityCode());
            Log.d(TAG, "getProvince : " + aMapLocalWeatherLive.getProvince());
            Log.d(TAG, "getWeather : " + aMapLocalWeatherLive.getWeather());
            Log.d(TAG, "getTemperature : " + aMapLocalWeatherLive.getTemperature());
            Log.d(TAG, "getWindDir : " + aMapLocalWeatherLive.getWindDir());
            Log.d(TAG, "getWindPower : " + aMapLocalWeatherLive.getWindPower());
            Log.d(TAG, "getHumidity : " + aMapLocalWeatherLive.getHumidity());
            Log.d(TAG, "getReportTime : " + aMapLocalWeatherLive.getReportTime());
        } else {
            // A null result gives the text "Weather Error :null", since string concatenation turns
            // the null message into that word.
            String errorMessage = aMapLocalWeatherLive == null ? null
                    : aMapLocalWeatherLive.getAMapException().getErrorMessage();
            Toast.makeText(this, "Weather Error :" + errorMessage,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
