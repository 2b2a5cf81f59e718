/*
 * Handles the payment dialog's confirm button. Without a stored phone it forces a login first.
 * Otherwise it maps the chosen platform name to a channel, then either starts payment through
 * PayDialog.clickPay or opens the coin dialog.
 */
package com.galravio.mgamesdk.dialog;

import android.view.View;
import android.widget.Toast;

import com.galravio.mgamesdk.util.DialogManager;
import com.galravio.mgamesdk.util.ResourceUtil;
import com.galravio.mgamesdk.util.SpUtil;
import com.galravio.mgamesdk.util.StringUtils;
import com.galravio.mgamesdk.util.LoginUtil;

class PayConfirmListener implements  View.OnClickListener{
    final PayDialog dialog;
    PayConfirmListener(PayDialog dialog){this.dialog=dialog;}

    @Override
    public void onClick(View v) {

        // The phone saved at login doubles as the logged-in check, and clickPay later copies
        // dialog.mobile into the order model.
        dialog.mobile = SpUtil.getString(BaseDialog.mContext, "phone");

        if (StringUtils.isEmpty(dialog.mobile)) {
            SpUtil.putBoolean(BaseDialog.mContext, LoginUtil.LOGIN_STATUS_KEY, false);

            DialogManager.showLoginDialog(dialog.mActivity);
            Toast.makeText(BaseDialog.mContext, ResourceUtil.getResId(BaseDialog.mContext,"string","login_after_pay"), Toast.LENGTH_SHORT).show();
        } else {
            // mPlatformName holds the label last reported by the pay-way dialog, or null if that
            // dialog was never closed; null and any label matching none of the three literals fall
            // through to the alipay default below.
            if ("\u652f\u4ed8\u5b9d".equals(dialog.mPlatformName)) {
                dialog.mPlatValue = dialog.mAlipayChannel;
                dialog.model.ext = "zfb";
                dialog.clickPay();
            } else if ("\u5fae\u4fe1\u652f\u4ed8".equals(dialog.mPlatformName)) {
                dialog.mPlatValue = dialog.mWxpayChannel;
                dialog.model.ext = "wx";
                dialog.clickPay();
            } else if ("\u5e73\u53f0\u6e38\u620f\u5e01".equals(dialog.mPlatformName)) {
                dialog.mPlatValue = "\u5e73\u53f0\u6e38\u620f\u5e01";
                DialogManager.showPayCoinDialog(BaseDialog.mContext);
            } else {
                dialog.mPlatValue = dialog.mAlipayChannel;
                dialog.model.ext = "zfb";
                dialog.clickPay();
            }
        }
    }
}
