// Stand-in for the live weather result of the old AMap location SDK (see LocationManagerProxy).
package com.amap.api.location;

public class AMapLocalWeatherLive {

    private final AMapException mException;
    private final String mCity;
    private final String mProvince;
    private final String mCityCode;
    private final String mWeather;
    private final String mTemperature;
    private final String mWindDir;
    private final String mWindPower;
    private final String mHumidity;
    private final String mReportTime;

    AMapLocalWeatherLive(AMapException exception, String city, String[] fields, String reportTime) {
        mException = exception;
        mCity = city;
        mProvince = fields[0];
        mCityCode = fields[1];
        mWeather = fields[2];
        mTemperature = fields[3];
        mWindDir = fields[4];
        mWindPower = fields[5];
        mHumidity = fields[6];
        mReportTime = reportTime;
    }

    public AMapException getAMapException() {
        return mException;
    }

    public String getCity() {
        return mCity;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getCityCode() {
        return mCityCode;
    }

    public String getWeather() {
        return mWeather;
    }

    public String getTemperature() {
        return mTemperature;
    }

    public String getWindDir() {
        return mWindDir;
    }

    public String getWindPower() {
        return mWindPower;
    }

    public String getHumidity() {
        return mHumidity;
    }

    public String getReportTime() {
        return mReportTime;
    }
}
