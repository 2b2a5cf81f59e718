/*
 * Records the coin radio button's label as the pay-way dialog's pending choice when that button is
 * clicked.
 */
package com.galravio.mgamesdk.dialog;

import android.view.View;

class GcoinSelectListener implements View.OnClickListener {
    final PayWayDialog dialog;
    GcoinSelectListener(PayWayDialog dialog){this.dialog=dialog;}

    @Override
    public void onClick(View v) {
        dialog.payWay = dialog.mPwayGcoin.getText().toString();

    }
}
