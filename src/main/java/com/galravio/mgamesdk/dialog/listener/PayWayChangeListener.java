package com.galravio.mgamesdk.dialog.listener;

/**
 * 支付方式选择监听
 */
public interface PayWayChangeListener {

    /**
     * @param payWay 选中的支付方式文字
     */
    void onPayWayChange(String payWay);
}
