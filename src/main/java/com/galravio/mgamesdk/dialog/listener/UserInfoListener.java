package com.galravio.mgamesdk.dialog.listener;

/**
 * 登录结果监听
 */
public interface UserInfoListener {

    /**
     * @param loginStatus 是否已登录
     */
    boolean getLoginStatus(boolean loginStatus);

    /**
     * @param userid 用户id
     */
    String getUserid(String userid);
}
