package com.elvirix.runaway;

import com.UpYun;

public class GlobalConstant {

    // Hosts: JVM system properties, defaulting to the addresses the app was written for
    public static String SERVER_HOST = System.getProperty("runaway.server", "http://203.0.113.8");
    /**
     * Read once, when the class loads, so setting a property afterwards changes nothing. Each
     * default applies only to a property that is unset.
     */
    public static String SERVER_HOST2 = System.getProperty("runaway.server2", "http://203.0.113.10");
    public static String TOURAPI_ADDRESS = System.getProperty("runaway.tourapi", "http://api.visitkorea.or.kr/openapi/service/rest/");
    public static String UPYUN_API_DOMAIN = System.getProperty("runaway.upyun", UpYun.ED_AUTO);

    // Upload bounds (long x short side, in pixels) that PhotoProcess fits images into
    public static double UPLOAD_USER_LONG = 640;
    public static double UPLOAD_USER_SHORT = 360;
    public static double UPLOAD_PHOTO_LONG = 1280;
    public static double UPLOAD_PHOTO_SHORT = 720;
}
