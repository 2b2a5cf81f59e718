package com.galravio.mgamesdk;

import android.content.Context;

import com.galravio.mgamesdk.dialog.listener.StatusListener;
import com.galravio.mgamesdk.dialog.listener.UserInfoListener;
import com.galravio.mgamesdk.util.DialogManager;
import com.galravio.mgamesdk.util.LoginUtil;

import java.util.HashMap;

/**
 * 登录和支付管理类
 */
public class PaySdk {

    /**
     * 登录
     * @param context 上下文
     * @param params 配置
     * @param userInfoListener 结果返回
     */
    public static void login(Context context, HashMap<String, String> params, UserInfoListener userInfoListener) {
        // Login goes through DialogManager.checkLogin, and the result arrives later on
        // userInfoListener, not as a return value.
        DialogManager.checkLogin(context, params, userInfoListener);
    }

    /**
     * 退出登录
     * @param context 上下文
     * @param params 配置
     * @param userInfoListener 结果返回
     * @return 结果
     */
    public static String logout(Context context, HashMap<String, String> params, UserInfoListener userInfoListener) {
        // Unlike login and pay, logout returns its result at once as a string from
        // LoginUtil.logout, besides passing the listener on.
        return LoginUtil.logout(context, params, userInfoListener);
    }

    /**
     * 支付
     * @param context 上下文
     * @param params 参数
     * @param statusListener 支付状态监听
     * @param payResultListener 支付结果监听
     */
    public static void pay(Context context, HashMap<String, String> params, final StatusListener statusListener, final UserInfoListener payResultListener) {
        // Payment status and the final result are reported on two separate listeners; both are
        // handed through unchanged.
        DialogManager.startPay(context, params, statusListener, payResultListener);
    }

}
