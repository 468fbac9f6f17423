// Stand-in for LocationManagerProxy of the old AMap location SDK, which no registry serves any
// more (the served com.amap.api:location no longer has it). Only the members the app calls.
// - Location: requestLocationUpdates sends the PendingIntent the device's last known fix from
//   Android's LocationManager (GPS, else network) once, in the extra "location".
// - Weather: the AMap weather service can't be had here. requestWeatherUpdates answers the
//   listener on the main thread from weather.properties beside this file, for the city the device
//   is in: the locality Android's Geocoder gives for the last known fix, else the file's "city".
//   A city the file has no entry for gets a result with a non-zero error code.
package com.amap.api.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class LocationManagerProxy {

    private static final String TAG = "LocationManagerProxy";

    public static final String GPS_PROVIDER = LocationManager.GPS_PROVIDER;
    public static final int WEATHER_TYPE_LIVE = 1;
    public static final int WEATHER_TYPE_FORECAST = 2;

    private static final int ERROR_NO_WEATHER = 1;

    private static Properties sWeatherData;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private LocationManagerProxy(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context.getApplicationContext());
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance, PendingIntent pendingIntent) {
        Location location = lastKnownLocation();
        Log.d(TAG, "requestLocationUpdates " + provider + " : " + location);
        if (location == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(LocationManager.KEY_LOCATION_CHANGED, location);
        try {
            pendingIntent.send(mContext, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "PendingIntent canceled");
        }
    }

    public void removeUpdates(PendingIntent pendingIntent) {
        // The fix is sent once, when requested, so there is nothing left to stop.
        Log.d(TAG, "removeUpdates");
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void requestWeatherUpdates(int weatherType, final AMapLocalWeatherListener listener) {
        Properties data = weatherData();
        String city = currentCity();
        String entry = data.getProperty(city + (weatherType == WEATHER_TYPE_LIVE ? ".live" : ".forecast"));
        AMapException exception = entry == null
                ? new AMapException(ERROR_NO_WEATHER, "no weather for " + city)
                : new AMapException(0, "success");
        Log.d(TAG, "requestWeatherUpdates " + weatherType + " : " + city + " : " + entry);
        if (weatherType == WEATHER_TYPE_LIVE) {
            String[] fields = entry == null ? new String[7] : entry.split(",");
            String reportTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
            final AMapLocalWeatherLive live = new AMapLocalWeatherLive(exception, city, fields, reportTime);
            mHandler.post(new Runnable() {
                public void run() {
                    listener.onWeatherLiveSearched(live);
                }
            });
        } else {
            List<AMapLocalDayWeatherForecast> days = new ArrayList<AMapLocalDayWeatherForecast>();
            if (entry != null) {
                Calendar date = Calendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                for (String day : entry.split(";")) {
                    days.add(new AMapLocalDayWeatherForecast(city, format.format(date.getTime()), day.split(",")));
                    date.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            final AMapLocalWeatherForecast forecast = new AMapLocalWeatherForecast(exception, days);
            mHandler.post(new Runnable() {
                public void run() {
                    listener.onWeatherForecaseSearched(forecast);
                }
            });
        }
    }

    private Location lastKnownLocation() {
        Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    private String currentCity() {
        Location location = lastKnownLocation();
        if (location != null && Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(mContext, Locale.CHINA)
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
                    return addresses.get(0).getLocality();
                }
            } catch (IOException e) {
                Log.w(TAG, "Geocoder : " + e);
            }
        }
        return weatherData().getProperty("city");
    }

    private static Properties weatherData() {
        if (sWeatherData == null) {
            sWeatherData = new Properties();
            try (InputStream in = LocationManagerProxy.class.getResourceAsStream("weather.properties")) {
                sWeatherData.load(new InputStreamReader(in, "UTF-8"));
            } catch (IOException e) {
                Log.e(TAG, "weather.properties : " + e);
            }
        }
        return sWeatherData;
    }
}
