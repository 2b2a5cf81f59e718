/*
 * Records the wechat radio button's label as the pay-way dialog's pending choice when that button
 * is clicked.
 */
package com.galravio.mgamesdk.dialog;

import android.view.View;

class WechatSelectListener implements View.OnClickListener {
    final PayWayDialog dialog;

    WechatSelectListener(PayWayDialog dialog){this.dialog=dialog;}
    @Override
    public void onClick(View v) {
        dialog.payWay = dialog.mPwayWechat.getText().toString();
    }
}
