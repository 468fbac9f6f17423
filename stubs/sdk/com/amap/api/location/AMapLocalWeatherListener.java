// Stand-in for the listener of the old AMap location SDK's weather service, which no registry
// serves any more. LocationManagerProxy.requestWeatherUpdates answers it on the main thread.
package com.amap.api.location;

public interface AMapLocalWeatherListener {

    void onWeatherLiveSearched(AMapLocalWeatherLive aMapLocalWeatherLive);

    void onWeatherForecaseSearched(AMapLocalWeatherForecast aMapLocalWeatherForecast);
}
