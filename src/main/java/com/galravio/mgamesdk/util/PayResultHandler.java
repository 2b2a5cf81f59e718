/*
 * Records a payment result code in DialogManager's static fields and marks it as received.
 */
package com.galravio.mgamesdk.util;

import com.galravio.mgamesdk.dialog.listener.PayResultListener;

final class PayResultHandler implements PayResultListener {

    @Override
    public void onResult(String code) {
        DialogManager.resultCode = code;
        DialogManager.payResultReceived = true;
    }
}
