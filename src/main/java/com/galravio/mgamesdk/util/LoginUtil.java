/*
 * Reads and clears the login state that SpUtil keeps in SharedPreferences. After logout it runs
 * DialogManager.checkLogin again, which now sees the user as logged out and opens the login flow.
 */
package com.galravio.mgamesdk.util;

import android.content.Context;

import com.galravio.mgamesdk.dialog.listener.UserInfoListener;

import java.util.HashMap;

public class LoginUtil {

    public static String LOGIN_STATUS_KEY = "login_status";
    public static String USER_ID_KEY = "userid";

    //获取登录状态
    public static boolean isLoggedIn(Context context) {
        return SpUtil.getFlag(context, LOGIN_STATUS_KEY);
    }

    //获取用户id
    public static String getUserId(Context context) {
        return SpUtil.getString(context, USER_ID_KEY);
    }

    //注销
    public static String logout(Context context, HashMap<String,String> hashMapData, UserInfoListener userInfoListener) {
        // Read before the keys are removed so the caller still gets the old id; a null comes back
        // when no id was stored.
        String userId = getUserId(context);
        SpUtil.remove(context, "phone");
        SpUtil.remove(context, LoginUtil.LOGIN_STATUS_KEY);
        SpUtil.remove(context, LoginUtil.USER_ID_KEY);
        DialogManager.checkLogin(context, hashMapData, userInfoListener);
        return userId;
    }
}
