package com.galravio.mgamesdk.config;

/**
 * App配置类
 */
public class AppConfig {
    /**
     * sdk控制台输出的tag标识
     */
    public static String TAG = "logtag:";

    /**
     * 刚注册的密码,注册成功后直接用它登录
     */
    public static String registeredPassword = "";

    /**
     * 微信appId(注：自己填写)
     */
    public static String wxAppId = "YOUR_WX_APP_ID";

    /**
     * 游戏平台id(注：自己填写)
     */
    public static String platformAppId = "YOUR_PLATFORM_APP_ID";

    /**
     * 游戏平台秘钥(注：自己填写)
     */
    public static String appSecret = "YOUR_APP_SECRET";

    /**
     * 包名
     */
    public static String packageName = "com.galravio.mgame";

    /**
     * 是否要检测权限
     */
    public static boolean permissionCheckEnabled = true;

    /**
     * 是否有待查询的支付结果
     */
    public static boolean payResultPending = false;

    /**
     * 登录类型,表示登录Activity
     */
    public static String loginType = "phone";

    /**
     * 支付类型,表示支付Activity
     */
    public static String payType  = "pay";
}
