/*
 * Places an order with a payment proxy and later asks the proxy whether it was paid, reporting
 * each outcome through the listeners of the BaseDialog that started the payment. pay posts the
 * order as JSON, signed with an MD5 of the JSON plus the app secret. It then either reports a coin
 * payment at once, or stores a signed query in preferences, sets AppConfig.payResultPending and
 * opens WeChat Pay or a web page. searchTyPayReasult sends a signed query such as that one. Both
 * paths end in sendStatus, which uses the activity and dialog saved by the latest pay call, so pay
 * must run first.
 */
package com.galravio.mgamesdk.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.galravio.mgamesdk.config.AppConfig;
import com.galravio.mgamesdk.dialog.BaseDialog;
import com.galravio.mgamesdk.model.CreateOrderlModel;
import com.galravio.mgamesdk.net.GsonHolder;
import com.galravio.mgamesdk.net.h5.WebViewActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * 支付工具类: 向支付代理下单,并在回到SDK后查询支付结果
 */
public class PayUtil {

    private static final String TAG = "PayUtil";

    /**
     * Both endpoints take a JSON body plus an MD5 signature sent in the header named by
     * BESTV_SIGN.
     */
    private static final String CREATE_ORDER_URL = "https://payproxy.example/createorder";
    private static final String QUERY_URL = "https://payproxy.example/query";
    private static final String BESTV_SIGN = "BESTV-SIGN";

    // --- 状态码 ---
    private static final String STATUS_PAID = "900";
    /**
     * Codes given to sendStatus: 801 when the query says unpaid, 802 when the query fails or its
     * answer has no known status, 602 when ordering fails or the reply code is not 200.
     */
    private static final String STATUS_UNPAID = "801";
    private static final String STATUS_QUERY_FAIL = "802";
    private static final String STATUS_ORDER_FAIL = "602";

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static PayUtil instance;

    /**
     * Set by each pay call and read by sendStatus in both the order callbacks and the query
     * callbacks, so a newer pay replaces them for any reply still pending.
     */
    private Activity mActivity;
    private BaseDialog mDialog;

    private PayUtil() {
    }

    public static PayUtil getInstance(Context context) {
        if (instance == null) {
            instance = new PayUtil();
        }
        return instance;
    }

    /**
     * 下单并拉起支付
     *
     * @param activity 当前Activity
     * @param model    下单数据
     * @param dialog   发起支付的弹框,结果通过它的监听返回
     */
    public void pay(final Activity activity, final CreateOrderlModel model, final BaseDialog dialog) {
        mActivity = activity;
        mDialog = dialog;

        String json = GsonHolder.gson.toJson(model);
        // The signature covers the exact JSON text that is sent, followed by the secret, so the
        // body must not be serialized again after signing.
        String sign = StringUtils.md5(json + AppConfig.appSecret);

        OkHttpUtils
                .postString()
                .url(CREATE_ORDER_URL)
                .content(json)
                .addHeader(BESTV_SIGN, sign)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e(TAG, "createorder error: " + e);
                        sendStatus(STATUS_ORDER_FAIL);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.d(TAG, "createorder: " + response);
                        // Gson gives null for an empty response, and the check below turns that
                        // into 602; a malformed response makes fromJson throw inside this
                        // callback.
                        CreateOrderlModel orderModel = GsonHolder.gson.fromJson(response, CreateOrderlModel.class);
                        if (orderModel == null || !"200".equals(orderModel.code)) {
                            sendStatus(STATUS_ORDER_FAIL);
                            return;
                        }

                        // 平台游戏币: 200 表示已扣币
                        if ("FLOOPAY".equals(model.platformName)) {
                            // Chosen from the request's platformName, not the reply; for this
                            // platform an accepted order is the payment itself, so 900 goes out
                            // with no query.
                            sendStatus(STATUS_PAID);
                            return;
                        }

                        // 保存查询参数,回到SDK界面时查询支付结果
                        Map<String, String> query = new LinkedHashMap<>();
                        // LinkedHashMap keeps insertion order, so the body is always serviceType
                        // then order_id, e.g. {"serviceType":"query","order_id":"abc"}.
                        query.put("serviceType", "query");
                        query.put("order_id", model.orderId);
                        String queryJson = GsonHolder.gson.toJson(query);
                        String querySign = StringUtils.md5(queryJson + AppConfig.appSecret);
                        // Sign and body are stored as a pair under "sign" and "json" and must be
                        // sent unchanged together, since the sign was computed over this exact
                        // text.
                        SpUtil.putString(activity, "sign", querySign);
                        SpUtil.putString(activity, "json", queryJson);
                        // Marks a result query as owed; both query callbacks clear it before
                        // reporting.
                        AppConfig.payResultPending = true;

                        // ext "wx" pays through WeChat with the reply's prepayid; any other ext,
                        // null included, opens the reply's payUrl in WebViewActivity. Either
                        // branch dereferences orderModel.data, so a 200 reply must carry it.
                        if ("wx".equals(model.ext)) {
                            TempActionHolder.generateTempAction(activity);
                            new WxPayUtil().WxPay(activity, orderModel.data.prepayid, dialog);
                        } else {
                            WebViewActivity.startActivity(activity, orderModel.data.payUrl);
                        }
                    }
                });
    }

    /**
     * 查询支付结果
     *
     * @param sign 查询签名
     * @param json 查询内容
     */
    public void searchTyPayReasult(String sign, String json) {
        // Every handled outcome, success or error, ends in sendStatus and so closes the dialog.
        OkHttpUtils
                .postString()
                .url(QUERY_URL)
                .content(json)
                .addHeader(BESTV_SIGN, sign)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e(TAG, "query error: " + e);
                        // The pending flag is cleared on the error path as well as on a response.
                        AppConfig.payResultPending = false;
                        sendStatus(STATUS_QUERY_FAIL);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.d(TAG, "query: " + response);
                        AppConfig.payResultPending = false;
                        // Only the "status" member is read. Example: {"status":"paid"} gives 900,
                        // {"status":"unpaid"} gives 801, and a missing status or any other value
                        // gives 802.
                        JsonObject answer = GsonHolder.gson.fromJson(response, JsonObject.class);
                        JsonElement status = answer == null ? null : answer.get("status");

                        if (status != null && "paid".equals(status.getAsString())) {
                            sendStatus(STATUS_PAID);
                        } else if (status != null && "unpaid".equals(status.getAsString())) {
                            sendStatus(STATUS_UNPAID);
                        } else {
                            sendStatus(STATUS_QUERY_FAIL);
                        }
                    }
                });
    }

    /**
     * 把最终状态交给弹框的监听,然后关闭弹框所在的Activity
     */
    private void sendStatus(String code) {
        // The status listener is told first, then the pay result listener, and then the dialog is
        // finished on the saved activity; the dialog must have both listeners set.
        mDialog.getStatusListener().getStatus(code);
        mDialog.getPayResultListener().onResult(code);
        mDialog.finishDialog(mActivity);
    }
}
