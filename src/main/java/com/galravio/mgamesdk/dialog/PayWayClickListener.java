/*
 * Opens the pay-way dialog when the payment dialog's pay-way row is clicked. It passes a fresh
 * PayWayChangeHandler each time, so the selection flows back into the owning PayDialog.
 */
package com.galravio.mgamesdk.dialog;

import android.view.View;

import com.galravio.mgamesdk.dialog.listener.PayWayChangeListener;
import com.galravio.mgamesdk.util.DialogManager;

class PayWayClickListener implements View.OnClickListener {
    final PayDialog dialog;
    PayWayClickListener(PayDialog dialog){this.dialog=dialog;}
    @Override
    public void onClick(View view) {
        PayWayChangeListener listener = new PayWayChangeHandler(PayWayClickListener.this);
        DialogManager.showPayWayDialog(BaseDialog.mContext, listener);
    }

}
