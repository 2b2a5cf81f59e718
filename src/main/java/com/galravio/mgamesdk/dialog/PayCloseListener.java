/*
 * Closes the payment dialog when its close icon is clicked, by calling finishDialog with the
 * dialog's activity.
 */
package com.galravio.mgamesdk.dialog;

import android.view.View;

class PayCloseListener implements View.OnClickListener {
    final PayDialog dialog;
    PayCloseListener(PayDialog dialog){this.dialog=dialog;}
    @Override
    public void onClick(View v) {
        dialog.finishDialog(dialog.mActivity);
    }
}
