package com.galravio.mgamesdk.dialog.listener;

/**
 * 支付结果监听
 */
public interface PayResultListener {

    /**
     * @param code 结果码,界面关闭时为空字符串
     */
    void onResult(String code);
}
