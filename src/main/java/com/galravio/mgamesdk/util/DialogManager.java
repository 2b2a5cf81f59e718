/*
 * Holds the payment and login context in static fields and opens the SDK's dialogs with it.
 * startPay and checkLogin store the caller's data map and listeners, then hand off to
 * DialogActivity with a type from AppConfig. The show methods, called afterwards, build each
 * dialog from those stored fields, so calling one before either entry point passes null data and
 * listeners. Payment results go to PayResultHandler, which writes resultCode and payResultReceived
 * back into this class.
 */
package com.galravio.mgamesdk.util;

import android.content.Context;

import com.galravio.mgamesdk.config.AppConfig;
import com.galravio.mgamesdk.dialog.DialogActivity;
import com.galravio.mgamesdk.dialog.GetBackPWDDialog;
import com.galravio.mgamesdk.dialog.LoginDialog;
import com.galravio.mgamesdk.dialog.PayCoinDialog;
import com.galravio.mgamesdk.dialog.PayDialog;
import com.galravio.mgamesdk.dialog.PayWayDialog;
import com.galravio.mgamesdk.dialog.RegFailDialog;
import com.galravio.mgamesdk.dialog.RegSuccessDialog;
import com.galravio.mgamesdk.dialog.RegisterDialog;
import com.galravio.mgamesdk.dialog.WxplugDialog;
import com.galravio.mgamesdk.dialog.listener.PayResultListener;
import com.galravio.mgamesdk.dialog.listener.PayWayChangeListener;
import com.galravio.mgamesdk.dialog.listener.StatusListener;
import com.galravio.mgamesdk.dialog.listener.UserInfoListener;

import java.util.HashMap;

public class DialogManager {

    /**
     * Shared by every dialog opened here and replaced on each startPay or checkLogin call, so only
     * the latest caller's data and listeners are kept.
     */
    private static HashMap<String, String> mHashMapData;
    private static StatusListener statusListener;
    private static UserInfoListener mUserInfoListener;
    /**
     * Set only by startPay, so a pay dialog opened before any startPay gets a null result
     * listener.
     */
    private static PayResultListener resultListener;

    public static PayCoinDialog showPayCoinDialog(Context context) {
        PayCoinDialog payCoinDialog = new PayCoinDialog(context, mHashMapData, mUserInfoListener);
        payCoinDialog.setStatusListener(statusListener);
        payCoinDialog.setPayResultListener(resultListener);
        payCoinDialog.showDialog(0, 0);
        return payCoinDialog;
    }

    public static PayDialog showPayDialog(Context context) {
        PayDialog payDialog = new PayDialog(context, mHashMapData);
        payDialog.setStatusListener(statusListener);
        payDialog.setPayResultListener(resultListener);
        payDialog.showDialog(0, 0);
        return payDialog;
    }

    public static WxplugDialog showWxplugDialog(Context context) {
        // The result is null when construction or showing throws, so callers get null instead of
        // an exception.
        WxplugDialog wxplugDialog = null;
        try {
            wxplugDialog = new WxplugDialog(context);
            wxplugDialog.showDialog(0, 0);
        } catch (Exception e) {
            wxplugDialog = null;
        }

        return wxplugDialog;
    }

    public static void showPayWayDialog(Context context, PayWayChangeListener payWayChangeListener) {
        PayWayDialog payWayDialog = new PayWayDialog(context);
        payWayDialog.setPayWayChangeListener(payWayChangeListener);
        payWayDialog.showDialog(0, 0);
    }

    /**
     * Written by PayResultHandler.onResult. startPay clears only payResultReceived, so resultCode
     * keeps the previous payment's code until a new result arrives.
     */
    static String resultCode = "";
    static boolean payResultReceived = false;

    public static void startPay(Context context, HashMap<String, String> hashMapData, StatusListener listener, UserInfoListener userInfoListener) {

        mHashMapData = hashMapData;
        statusListener = listener;
        mUserInfoListener = userInfoListener;
        // Cleared before the new payment starts so a flag left by an earlier payment is not read
        // as this one's result.
        payResultReceived = false;
        // A new handler is made for each payment, and its onResult writes into resultCode and
        // payResultReceived above.
        resultListener = new PayResultHandler();
        // DialogActivity opens the dialog for AppConfig.payType, and the show methods here then
        // read the fields stored just above.
        DialogActivity.startDialogActivity(context, AppConfig.payType);
    }

    public static void checkLogin(Context context, HashMap<String, String> hashMapData, UserInfoListener userInfoListener) {
        mHashMapData = hashMapData;
        mUserInfoListener = userInfoListener;

        // Both values come from SharedPreferences through LoginUtil, and userId may be null when
        // nothing was saved.
        String userId = LoginUtil.getUserId(context);
        boolean loginStatus = LoginUtil.isLoggedIn(context);

        // When logged in, the listener is answered at once, status first and then id, with no
        // dialog; a null listener makes this do nothing. Otherwise the login flow opens in
        // DialogActivity.
        if (loginStatus) {
            if (mUserInfoListener != null) {
                mUserInfoListener.getLoginStatus(loginStatus);
                mUserInfoListener.getUserid(userId);
            }
        } else {
            DialogActivity.startDialogActivity(context, AppConfig.loginType);
        }
    }


    public static void showLoginDialog(Context context) {
        // The stored flag is checked again so no login dialog opens once the user is already
        // logged in.
        if (!LoginUtil.isLoggedIn(context)) {
            LoginDialog loginDialog = new LoginDialog(context, mHashMapData, mUserInfoListener);
            loginDialog.showDialog(0, 0);
        }
    }

    /**
     * The password recovery and registration dialogs reuse the stored data map and user listener,
     * so they depend on an earlier checkLogin or startPay.
     */
    public static void showGetBackPWDDialog(Context context) {
        GetBackPWDDialog getBackPWDDialog = new GetBackPWDDialog(context, mHashMapData,mUserInfoListener);
        getBackPWDDialog.showDialog(0, 0);
    }

    public static void showRegisterDialog(Context context) {
        RegisterDialog registerDialog = new RegisterDialog(context, mHashMapData,mUserInfoListener);
        registerDialog.showDialog(0, 0);
    }

    public static void showRegSuccessDialog(Context context) {
        RegSuccessDialog regSuccessDialog = new RegSuccessDialog(context, mHashMapData,mUserInfoListener);
        regSuccessDialog.showDialog(0, 0);
    }

    public static void showRegFailDialog(Context context) {
        RegFailDialog regFailDialog = new RegFailDialog(context);
        regFailDialog.showDialog(0, 0);
    }

}
