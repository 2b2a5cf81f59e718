package com.galravio.mgamesdk.dialog.listener;

/**
 * 支付状态监听
 */
public interface StatusListener {

    /**
     * @param status 状态码,如 "900" 支付成功
     */
    void getStatus(String status);
}
