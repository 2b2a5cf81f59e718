/*
 * Shows a coin payment dialog for one product, filled from a caller-supplied data map. On creation
 * it queries the coin amounts for the saved phone and product and displays them. If no phone is
 * saved, it sends the user to login instead and leaves the confirm button unwired. Tapping confirm
 * packs the order data into a CreateOrderlModel and passes it to PayUtil. The pay and status
 * listeners are held here and exposed through overridden accessors.
 */
package com.galravio.mgamesdk.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galravio.mgamesdk.dialog.listener.PayResultListener;
import com.galravio.mgamesdk.dialog.listener.StatusListener;
import com.galravio.mgamesdk.dialog.listener.UserInfoListener;
import com.galravio.mgamesdk.model.CoinResult;
import com.galravio.mgamesdk.model.CreateOrderlModel;
import com.galravio.mgamesdk.util.DialogManager;
import com.galravio.mgamesdk.util.LoginUtil;
import com.galravio.mgamesdk.util.PayUtil;
import com.galravio.mgamesdk.util.ResourceUtil;
import com.galravio.mgamesdk.util.SpUtil;
import com.galravio.mgamesdk.util.StringUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

public class PayCoinDialog extends BaseDialog {

    /**
     * Kept whole because initView and getCoinList read it directly, not only through the fields
     * copied by initData.
     */
    private final HashMap<String, String> mHashMapData;
    private TextView mCoinConfirm;
    private ImageView mBack;
    TextView mNeedCoin;
    TextView mPayCoin;
    private String mGameName;
    private String mProductName;
    private String mProductId;
    private String mNotifyUrl;
    private String mOrderId;
    private String mAppId;
    private String mAppKey;
    private String mDevId;
    private String mChannelId;
    private String mPassData;
    private String mProductPrice;
    /**
     * Saved phone read once in initView; it decides whether the confirm button gets a click
     * listener.
     */
    private String mobile;
    private PayResultListener payResultListener;
    private StatusListener statusListener;
    private PayUtil mPayUtil;
    private UserInfoListener mUserInfoListener;
    public static final String USER_PHONE = "user_phone";
    public static final String SIGN = "sign";

    public PayCoinDialog(Context context, HashMap<String, String> dataMap, UserInfoListener userInfoListener) {
        super(context);
        // Both are assigned before initView, which passes them to DialogManager.checkLogin when no
        // phone is saved.
        this.mHashMapData = dataMap;
        this.mUserInfoListener = userInfoListener;
        // Order matters. initView finds mNeedCoin and mPayCoin, which getCoinList's response fills
        // in, and initData creates mPayUtil, which clickPay needs.
        initView();
        initData(dataMap);// 初始化数据
        getCoinList();
    }

    /**
     * 实际付款操作
     */
    final void clickPay() {
        // Reads the saved phone again at tap time. This local shadows the field set in initView.
        String mobile = SpUtil.getString(mContext, "phone");
        CreateOrderlModel model = new CreateOrderlModel();
        model.orderId = mOrderId;
        model.mobile = mobile;
        model.appkey = mAppKey;
        model.carrierType = StringUtils.getCarrierCode(mContext);
        model.appid = mAppId;
        model.devId = mDevId;
        model.notifyUrl = mNotifyUrl;
        model.productId = mProductId;
        model.platformName = "FLOOPAY";
        model.productName = mProductName;
        model.channelId = mChannelId;
        model.passData = mPassData;
        model.imei = StringUtils.getImei(mContext);
        model.imsi = StringUtils.getImsi(mContext);
        // mContext is cast to Activity, so the dialog must be built with an Activity context or
        // this throws ClassCastException. The dialog itself is passed along, and it exposes the
        // listeners through the accessors below.
        mPayUtil.pay((Activity) mContext, model, PayCoinDialog.this);
    }

    private void getCoinList() {
        final String productId = mHashMapData.get("product_id");
        String userPhone = SpUtil.getString(mContext, "phone");
        // The signature is the MD5 of the phone, the product id and a fixed suffix joined in that
        // order. A null phone or id joins as the text "null".
        String sign = StringUtils.md5(userPhone + productId + "YOUR_SIGN_KEY");
        OkHttpUtils.post().url("https://203.0.113.10:10003/api/floober/balancequery.php")
                .addParams(USER_PHONE, userPhone)
                .addParams("product_id", productId)
                .addParams(SIGN, sign)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failure only shows a toast; the two amount views keep their layout
                        // text.
                        Toast.makeText(mContext, ResourceUtil.getResourceId(mContext, "string", "base_network_error"), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        CoinResult coinResult = new Gson().fromJson(response, CoinResult.class);
                        if (coinResult == null) {
                            // Safe to pass nulls, since onError reads none of its arguments.
                            onError(null, null, id);
                            return;
                        }
                        // Both amounts use the same coin_price format string. cost_floober goes to
                        // mNeedCoin and total_floober to mPayCoin.
                        String needCoin = String.format(mActivity.getResources().getString(ResourceUtil.getResourceId(mContext, "string", "coin_price")), coinResult.cost_floober);
                        String payCoin = String.format(mActivity.getResources().getString(ResourceUtil.getResourceId(mContext, "string", "coin_price")), coinResult.total_floober);
                        mNeedCoin.setText(needCoin);
                        mPayCoin.setText(payCoin);
                    }
                });
    }

    /**
     * 获取传递的数据
     */
    private void initData(HashMap<String, String> dataMap) {
        mProductId = dataMap.get("product_id");
        mProductName = dataMap.get("product_name");
        mProductPrice = dataMap.get("product_price");
        mGameName = dataMap.get("game_name");
        mNotifyUrl = dataMap.get("notify_url");
        mOrderId = dataMap.get("order_id");
        mAppId = dataMap.get("app_id");
        mAppKey = dataMap.get("app_key");
        mDevId = dataMap.get("dev_id");
        mChannelId = dataMap.get("channel_id");
        mPassData = dataMap.get("pass_data");
        // Created here, so clickPay relies on initData having run first.
        mPayUtil = PayUtil.getInstance(mContext);
    }

    private void initView() {
        setContentView(ResourceUtil.getResourceId(mContext, "layout", "dialog_coin"));

        mBack = findViewById(ResourceUtil.getResourceId(mContext, "id", "pway_close"));
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        mNeedCoin = findViewById(ResourceUtil.getResourceId(mContext, "id", "need_coin"));
        mPayCoin = findViewById(ResourceUtil.getResourceId(mContext, "id", "pay_coin"));
        mCoinConfirm = findViewById(ResourceUtil.getResourceId(mContext, "id", "coin_confirm"));

        mobile = SpUtil.getString(mContext, "phone");

        // The check runs once, at construction. If the user logs in afterwards, this dialog's
        // confirm button still has no listener.
        if (StringUtils.isEmpty(mobile)) {
            // 没有保存手机号时,先弹出登陆界面进行登录
            SpUtil.putBoolean(mContext, LoginUtil.LOGIN_STATUS_KEY, false);
            DialogManager.checkLogin(mContext, mHashMapData ,mUserInfoListener);
            Toast.makeText(mContext, ResourceUtil.getResourceId(mContext, "string", "login_after_pay"), Toast.LENGTH_SHORT).show();
        } else {
            mCoinConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickPay();
                }
            });
        }
    }

    /**
     * Plain accessors for listeners that the payment flow sets and reads on this dialog.
     */
    @Override
    public PayResultListener getPayResultListener() {
        return payResultListener;
    }

    @Override
    public StatusListener getStatusListener() {
        return statusListener;
    }

    @Override
    public void setPayResultListener(PayResultListener payResultListener) {
        this.payResultListener = payResultListener;
    }

    @Override
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }
}
