package com.elvirix.runaway;

/**
 * Service keys. No real keys exist here: these are placeholders that the stub server accepts.
 */
public class ApiKeys {

    /**
     * Static and not final: each value is read where it is used, so assigning another value before
     * that use takes effect.
     */
    public static String TOURAPI_SERVICE_KEY = "runaway-tourapi-key";

    public static String UPYUN_BUCKET = "runaway";
    public static String UPYUN_OPERATOR = "runaway";
    public static String UPYUN_PASSWORD = "runaway-upyun-password";

    public static String WEIXIN_APP_ID = "wxrunaway000000000";

    public static String WEIBO_APP_KEY = "1000000000";
    public static String WEIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    public static String WEIBO_SCOPE = "all";
}
