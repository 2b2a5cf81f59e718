/*
 * Parses the pay-init reply into a model and, on a code of 200, stores the alipay and wechat
 * channels into the owning payment dialog.
 */
package com.galravio.mgamesdk.dialog;

import android.util.Log;

import com.galravio.mgamesdk.model.CreateOrderlModel;
import com.galravio.mgamesdk.net.GsonHolder;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

class TyPayCallback extends StringCallback {
    final PayDialog dialog;
    TyPayCallback(PayDialog dialog){this.dialog=dialog;}
    @Override
    public void onError(Call call, Exception e, int id) {

    }
    @Override
    public void onResponse(String response, int id) {
        Log.e("PAYUtil_model", "code:" + response);

        CreateOrderlModel orderlModel = GsonHolder.gson.fromJson(response, CreateOrderlModel.class);
        // String.valueOf makes the check independent of code's declared type. A null model or any
        // other code leaves the channels unchanged.
        if (orderlModel != null && "200".equals(String.valueOf(orderlModel.code))) {
            dialog.mAlipayChannel = orderlModel.data.alipayChannel;
            dialog.mWxpayChannel = orderlModel.data.wxpayChannel;
        }
    }


}
