/*
 * Builds the app's server endpoint URLs by appending a script path under "/RunAway_PHP/" to
 * SERVER_HOST, which is inherited from GlobalConstant, and adds numeric limits for images,
 * location and profile text. A class's superclass is initialised before it, so SERVER_HOST already
 * has its value when these strings are joined. Every field is public static and not final.
 * Assigning SERVER_HOST later does not rebuild the URLs, and reassigning any field here changes it
 * for every reader.
 */
package com.elvirix.travel;

import com.elvirix.runaway.GlobalConstant;

public class GlobalAppConstant extends GlobalConstant {

    /**
     * Each URL is computed once, when the class is initialised; only the script name after the
     * shared prefix varies.
     */
    public static String SERVER_USER = SERVER_HOST + "/RunAway_PHP/user.php";
    public static String SERVER_USERINFO = SERVER_HOST + "/RunAway_PHP/userinfo.php";
    public static String SERVER_USERPHOTO = SERVER_HOST + "/RunAway_PHP/userphoto.php";
    public static String SERVER_USER_START = SERVER_HOST + "/RunAway_PHP/user_start.php";
    public static String SERVER_USER_FEEDBACK = SERVER_HOST + "/RunAway_PHP/user_feedback.php";
    public static String SERVER_LOSTPW = SERVER_HOST + "/RunAway_PHP/lostpw.php";
    public static String SERVER_UPLOAD_PHOTO = SERVER_HOST + "/RunAway_PHP/upload_photo.php";
    public static String SERVER_UPLOAD_USER = SERVER_HOST + "/RunAway_PHP/upload_user.php";
    public static String SERVER_MYPAGE_INFO = SERVER_HOST + "/RunAway_PHP/mypage_info.php";
    public static String SERVER_MYPAGE_SETTING = SERVER_HOST + "/RunAway_PHP/mypage_setting.php";
    public static String SERVER_MYORDERING = SERVER_HOST + "/RunAway_PHP/my_ordering.php";
    public static String SERVER_MYCOUPON = SERVER_HOST + "/RunAway_PHP/my_coupon.php";
    public static String SERVER_CHINAPROVINCE = SERVER_HOST + "/RunAway_PHP/china_province.php";
    public static String SERVER_CHINACITY = SERVER_HOST + "/RunAway_PHP/china_city.php";
    public static String SERVER_CHINACITYATTRACTION = SERVER_HOST + "/RunAway_PHP/china_city_attraction.php";
    public static String SERVER_REGISTER = SERVER_HOST + "/RunAway_PHP/register.php";
    public static String SERVER_LOGIN = SERVER_HOST + "/RunAway_PHP/login.php";
    /**
     * Kept apart from SERVER_LOGIN: the two fields point to login_user.php and login.php
     * respectively.
     */
    public static String SERVER_LOGIN_USER = SERVER_HOST + "/RunAway_PHP/login_user.php";
    public static String SERVER_LOGOUT = SERVER_HOST + "/RunAway_PHP/logout.php";
    public static String SERVER_PHOTO_DETAIL = SERVER_HOST + "/RunAway_PHP/photo_detail.php";
    public static String SERVER_COMMENT = SERVER_HOST + "/RunAway_PHP/comment.php";
    public static String SERVER_ATTRACTION = SERVER_HOST + "/RunAway_PHP/attraction.php";
    public static String SERVER_ATTRACTION_INFO = SERVER_HOST + "/RunAway_PHP/attraction_info.php";
    public static String SERVER_ATTRACTION_USER = SERVER_HOST + "/RunAway_PHP/attraction_user.php";
    public static String SERVER_ATTRACTION_TICKET = SERVER_HOST + "/RunAway_PHP/attraction_ticket.php";
    public static String SERVER_ATTRACTION_TICKET_DETAIL = SERVER_HOST + "/RunAway_PHP/attraction_ticket_detail.php";
    public static String SERVER_CHINA_HOTPLACE = SERVER_HOST + "/RunAway_PHP/china_hotplace.php";
    /**
     * SERVER_HOTPLACE and SERVER_LATEST point to the photo_hotplace.php and photo_latest.php
     * scripts. SERVER_CHINA_HOTPLACE points to china_hotplace.php, so the field names drop the
     * photo_ part of the script names.
     */
    public static String SERVER_HOTPLACE = SERVER_HOST + "/RunAway_PHP/photo_hotplace.php";
    public static String SERVER_LATEST = SERVER_HOST + "/RunAway_PHP/photo_latest.php";
    public static String SERVER_FAVORITES_ATTRACTION = SERVER_HOST + "/RunAway_PHP/favorites_attraction.php";
    public static String SERVER_FAVORITES_CITY = SERVER_HOST + "/RunAway_PHP/favorites_city.php";
    public static String SERVER_MYPAGE_FAVORITES_ATTRACTION = SERVER_HOST + "/RunAway_PHP/mypage_favorites_attraction.php";
    public static String SERVER_MYPAGE_FAVORITES_CITY = SERVER_HOST + "/RunAway_PHP/mypage_favorites_city.php";
    public static String SERVER_MYPAGE_FAVORITES_PHOTO_HOTPLACE = SERVER_HOST + "/RunAway_PHP/mypage_favorites_photo_hotplace.php";
    public static String SERVER_MYPAGE_FAVORITES_PHOTO_LATEST = SERVER_HOST + "/RunAway_PHP/mypage_favorites_photo_latest.php";
    public static String SERVER_MYPAGE_FAVORITES_USER = SERVER_HOST + "/RunAway_PHP/mypage_favorites_user.php";
    public static String SERVER_LIKE_ATTRACTION = SERVER_HOST + "/RunAway_PHP/like_attraction.php";
    public static String SERVER_LIKE_CITY = SERVER_HOST + "/RunAway_PHP/like_city.php";
    public static String SERVER_CITY_LIKE_FAVORITES = SERVER_HOST + "/RunAway_PHP/city_like_favorites.php";
    /**
     * The search endpoint is keyword.php; the field name differs from the script name, so look it
     * up by field.
     */
    public static String SERVER_SEARCH = SERVER_HOST + "/RunAway_PHP/keyword.php";
    public static String SERVER_RECOMMEND = SERVER_HOST + "/RunAway_PHP/recommend.php";
    public static String SERVER_CURRENT_CITY = SERVER_HOST + "/RunAway_PHP/city_current.php";
    public static String SERVER_CURRENT_COUNTRY_IP = SERVER_HOST + "/RunAway_PHP/country_ip.php";
    public static String SERVER_WEATHER = SERVER_HOST + "/RunAway_PHP/weather.php";
    
    /**
     * Two pairs of sizes: 480 and 320 for photos, 192 and 120 for user images, with the middle
     * value above the low one in each pair.
     */
    public static int RESOLUTION_MIDDLE = 480;
    public static int RESOLUTION_LOW = 320;
    
    public static int RESOLUTION_USER_MIDDLE = 192;
    public static int RESOLUTION_USER_LOW = 120;
    
    /**
     * Rounding values of 15 for photos and 25 for user images; their units are set by the code
     * that reads them.
     */
    public static int PHOTO_ROUND_PIXEL = 15;
    public static int USER_ROUND_PIXEL = 25;
    
    public static int LOCATION_UPDATE_DURATION = 10;
    /**
     * Written as 30*60, which evaluates to 1800; the units of both location values come from the
     * code that uses them.
     */
    public static int LOCATION_LIFETIME = 30*60;
    
    /**
     * Length limits of 9 for a nickname and 12 for a signature, as plain mutable ints like the
     * rest.
     */
    public static int MAX_NICKNAME_LENGTH = 9;
    public static int MAX_SIGNATURE_LENGTH = 12;
}
