/*
 * Receives the pay-way dialog's chosen label and copies it into the payment dialog's visible name
 * and mPlatformName. PayConfirmListener then matches that name against fixed literals to pick a
 * channel.
 */
package com.galravio.mgamesdk.dialog;

import com.galravio.mgamesdk.dialog.listener.PayWayChangeListener;

class PayWayChangeHandler implements PayWayChangeListener {
    final PayWayClickListener clickListener;
    PayWayChangeHandler(PayWayClickListener clickListener){this.clickListener=clickListener;}
    @Override
    public void onPayWayChange(String payWay) {
        clickListener.dialog.mPayWayName.setText(payWay);
        clickListener.dialog.mPlatformName = payWay;
    }
}
