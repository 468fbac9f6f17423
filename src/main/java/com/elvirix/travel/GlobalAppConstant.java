package com.elvirix.travel;

import com.elvirix.runaway.GlobalConstant;

public class GlobalAppConstant extends GlobalConstant {

    public static String SERVER_USER = "http://203.0.113.8/RunAway_PHP/user.php";
    public static String SERVER_USERINFO = "http://203.0.113.8/RunAway_PHP/userinfo.php";
    public static String SERVER_USERPHOTO = "http://203.0.113.8/RunAway_PHP/userphoto.php";
    public static String SERVER_USER_START = "http://203.0.113.8/RunAway_PHP/user_start.php";
    public static String SERVER_USER_FEEDBACK = "http://203.0.113.8/RunAway_PHP/user_feedback.php";
    public static String SERVER_LOSTPW = "http://203.0.113.8/RunAway_PHP/lostpw.php";
    public static String SERVER_UPLOAD_PHOTO = "http://203.0.113.8/RunAway_PHP/upload_photo.php";
    public static String SERVER_UPLOAD_USER = "http://203.0.113.8/RunAway_PHP/upload_user.php";
    public static String SERVER_MYPAGE_INFO = "http://203.0.113.8/RunAway_PHP/mypage_info.php";
    public static String SERVER_MYPAGE_SETTING = "http://203.0.113.8/RunAway_PHP/mypage_setting.php";
    public static String SERVER_MYORDERING = "http://203.0.113.8/RunAway_PHP/my_ordering.php";
    public static String SERVER_MYCOUPON = "http://203.0.113.8/RunAway_PHP/my_coupon.php";
    public static String SERVER_CHINAPROVINCE = "http://203.0.113.8/RunAway_PHP/china_province.php";
    public static String SERVER_CHINACITY = "http://203.0.113.8/RunAway_PHP/china_city.php";
    public static String SERVER_CHINACITYATTRACTION = "http://203.0.113.8/RunAway_PHP/china_city_attraction.php";
    public static String SERVER_REGISTER = "http://203.0.113.8/RunAway_PHP/register.php";
    public static String SERVER_LOGIN = "http://203.0.113.8/RunAway_PHP/login.php";
    public static String SERVER_LOGIN_USER = "http://203.0.113.8/RunAway_PHP/login_user.php";
    public static String SERVER_LOGOUT = "http://203.0.113.8/RunAway_PHP/logout.php";
    public static String SERVER_PHOTO_DETAIL = "http://203.0.113.8/RunAway_PHP/photo_detail.php";
    public static String SERVER_COMMENT = "http://203.0.113.8/RunAway_PHP/comment.php";
    public static String SERVER_ATTRACTION = "http://203.0.113.8/RunAway_PHP/attraction.php";
    public static String SERVER_ATTRACTION_INFO = "http://203.0.113.8/RunAway_PHP/attraction_info.php";
    public static String SERVER_ATTRACTION_USER = "http://203.0.113.8/RunAway_PHP/attraction_user.php";
    public static String SERVER_ATTRACTION_TICKET = "http://203.0.113.8/RunAway_PHP/attraction_ticket.php";
    public static String SERVER_ATTRACTION_TICKET_DETAIL = "http://203.0.113.8/RunAway_PHP/attraction_ticket_detail.php";
    public static String SERVER_CHINA_HOTPLACE = "http://203.0.113.8/RunAway_PHP/china_hotplace.php";
    public static String SERVER_HOTPLACE = "http://203.0.113.8/RunAway_PHP/photo_hotplace.php";
    public static String SERVER_LATEST = "http://203.0.113.8/RunAway_PHP/photo_latest.php";
    public static String SERVER_FAVORITES_ATTRACTION = "http://203.0.113.8/RunAway_PHP/favorites_attraction.php";
    public static String SERVER_FAVORITES_CITY = "http://203.0.113.8/RunAway_PHP/favorites_city.php";
    public static String SERVER_MYPAGE_FAVORITES_ATTRACTION = "http://203.0.113.8/RunAway_PHP/mypage_favorites_attraction.php";
    public static String SERVER_MYPAGE_FAVORITES_CITY = "http://203.0.113.8/RunAway_PHP/mypage_favorites_city.php";
    public static String SERVER_MYPAGE_FAVORITES_PHOTO_HOTPLACE = "http://203.0.113.8/RunAway_PHP/mypage_favorites_photo_hotplace.php";
    public static String SERVER_MYPAGE_FAVORITES_PHOTO_LATEST = "http://203.0.113.8/RunAway_PHP/mypage_favorites_photo_latest.php";
    public static String SERVER_MYPAGE_FAVORITES_USER = "http://203.0.113.8/RunAway_PHP/mypage_favorites_user.php";
    public static String SERVER_LIKE_ATTRACTION = "http://203.0.113.8/RunAway_PHP/like_attraction.php";
    public static String SERVER_LIKE_CITY = "http://203.0.113.8/RunAway_PHP/like_city.php";
    public static String SERVER_CITY_LIKE_FAVORITES = "http://203.0.113.8/RunAway_PHP/city_like_favorites.php";
    public static String SERVER_SEARCH = "http://203.0.113.8/RunAway_PHP/keyword.php";
    public static String SERVER_RECOMMEND = "http://203.0.113.8/RunAway_PHP/recommend.php";
    public static String SERVER_CURRENT_CITY = "http://203.0.113.8/RunAway_PHP/city_current.php";
    public static String SERVER_CURRENT_COUNTRY_IP = "http://203.0.113.8/RunAway_PHP/country_ip.php";
    public static String SERVER_WEATHER = "http://203.0.113.8/RunAway_PHP/weather.php";
    
    public static int RESOLUTION_MIDDLE = 480;
    public static int RESOLUTION_LOW = 320;
    
    public static int RESOLUTION_USER_MIDDLE = 192;
    public static int RESOLUTION_USER_LOW = 120;
    
    public static int PHOTO_ROUND_PIXEL = 15;
    public static int USER_ROUND_PIXEL = 25;
    
    public static int LOCATION_UPDATE_DURATION = 10;
    public static int LOCATION_LIFETIME = 30*60;
    
    public static int MAX_NICKNAME_LENGTH = 9;
    public static int MAX_SIGNATURE_LENGTH = 12;
}
