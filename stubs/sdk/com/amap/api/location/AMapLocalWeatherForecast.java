// Stand-in for the forecast result of the old AMap location SDK (see LocationManagerProxy).
package com.amap.api.location;

import java.util.List;

public class AMapLocalWeatherForecast {

    private final AMapException mException;
    private final List<AMapLocalDayWeatherForecast> mForecast;

    AMapLocalWeatherForecast(AMapException exception, List<AMapLocalDayWeatherForecast> forecast) {
        mException = exception;
        mForecast = forecast;
    }

    public AMapException getAMapException() {
        return mException;
    }

    /** Today first, then the following days. */
    public List<AMapLocalDayWeatherForecast> getWeatherForecast() {
        return mForecast;
    }
}
