// Stand-in for one day of the old AMap location SDK's forecast result (see LocationManagerProxy).
package com.amap.api.location;

public class AMapLocalDayWeatherForecast {

    private final String mCity;
    private final String mDate;
    private final String mDayWeather;
    private final String mNightWeather;
    private final String mDayTemp;
    private final String mNightTemp;
    private final String mDayWindPower;

    AMapLocalDayWeatherForecast(String city, String date, String[] fields) {
        mCity = city;
        mDate = date;
        mDayWeather = fields[0];
        mNightWeather = fields[1];
        mDayTemp = fields[2];
        mNightTemp = fields[3];
        mDayWindPower = fields[4];
    }

    public String getCity() {
        return mCity;
    }

    public String getDate() {
        return mDate;
    }

    public String getDayWeather() {
        return mDayWeather;
    }

    public String getNightWeather() {
        return mNightWeather;
    }

    public String getDayTemp() {
        return mDayTemp;
    }

    public String getNightTemp() {
        return mNightTemp;
    }

    public String getDayWindPower() {
        return mDayWindPower;
    }
}
