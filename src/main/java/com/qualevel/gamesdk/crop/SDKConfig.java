package com.qualevel.gamesdk.crop;

/**
 * SDK参数配置
 */
public class SDKConfig {
    /**
     * Facebook AppId
     */
    public final static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * GA-userId
     */
    public final static String GA_USER_ID = "";

    /**
     * Adwords-app_id
     */
    public final static String ADWORDS_APP_ID = "no_data";

    /**
     * Adwords-app_install_label
     */
    public final static String  ADWORDS_APP_INSTALL_LABEL = "no_data";

    /**
     * Adwords-app_install_value
     */
    public final static String        ADWORDS_APP_INSTALL_VALUE = "0.00";

    /**
     * Adwords-app_purchase_label
     */
    public final static String ADWORDS_PURCHASE_LABEL = "no_data";
    /**
     * APPFLYER ID
     */
    public final static String APPFLYER_KEY ="YOUR_APPSFLYER_KEY";
    /**
     * play_store的key
     */
    public final static String GOOGLE_API_KEY ="YOUR_GOOGLE_PLAY_LICENSE_KEY";

    /**
     * chartboost的AppId
     */
    public final static String CHARTBOOST_APP_ID = "";

    /**
     * chartboost的AppSignature
     */
    public final static String CHARTBOOST_APP_SIGNATURE = "";

    /**
     * inmobi 广告
     */
    public final static String INMOBI_APP_ID = "";

    /**
     * 加密密钥
     */
    public final static  String SECRETKEY = "YOUR_SECRET_KEY";

    /**
     * passport 密钥
     */
    public final static  String PASSPORTKEY = "YOUR_PASSPORT_KEY";
    /**
     * 游戏代码
     */
    public final static String GAMECODE = "sqzb";

    /**
     * 产品id
     */
    public final static String PRODUCTID = "15";
    /**
     * ptcode
     */
    public final static String PTCODE = "37games";

    /**
     * 地区
     */
    public final static String LOCATION = "us";

    /**
     * 客服与FAQ页面地址
     */
    public final static String HELP_URL = "https://YOUR_HELP_SERVER/";
}
