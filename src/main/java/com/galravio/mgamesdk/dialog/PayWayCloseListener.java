/*
 * On the close icon, reports the current pending pay way to the registered listener, if one is
 * set, and dismisses, so closing also commits the selection.
 */
package com.galravio.mgamesdk.dialog;

import android.view.View;

class PayWayCloseListener implements View.OnClickListener{
    final PayWayDialog dialog;
    PayWayCloseListener(PayWayDialog dialog){this.dialog=dialog;}
    @Override
    public void onClick(View v) {
        if (dialog.payWayChangeListener!=null){
            dialog.payWayChangeListener.onPayWayChange(dialog.payWay);
        }
        dialog.dismiss();
    }
}
