/*
 * On confirm, passes the pending pay-way label to the registered listener when one is set, then
 * dismisses the selection dialog.
 */
package com.galravio.mgamesdk.dialog;

import android.view.View;

class PayWayConfirmListener implements View.OnClickListener {
    final PayWayDialog dialog;
    PayWayConfirmListener(PayWayDialog dialog){this.dialog=dialog;}

    @Override
    public void onClick(View v) {
        if (dialog.payWayChangeListener!=null){
            dialog.payWayChangeListener.onPayWayChange(dialog.payWay);
        }
        dialog.dismiss();
    }
}
