/*
 * Shows a purchase sheet built from a key/value map, fetches the pay channels from a remote
 * endpoint, and assembles and submits the order. The constructor finds the views and wires the
 * close, pay-way and confirm listeners. It then fills the text from the map and starts the channel
 * request, whose TyPayCallback writes mAlipayChannel and mWxpayChannel back into this dialog.
 * PayWayChangeHandler sets mPlatformName, PayConfirmListener turns it into mPlatValue and
 * model.ext, and clickPay copies everything into model and hands it to PayUtil.
 */
package com.galravio.mgamesdk.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.mgamesdk.dialog.listener.PayResultListener;
import com.galravio.mgamesdk.dialog.listener.StatusListener;
import com.galravio.mgamesdk.model.CreateOrderlModel;
import com.galravio.mgamesdk.net.GsonHolder;
import com.galravio.mgamesdk.util.PayUtil;
import com.galravio.mgamesdk.util.ResourceUtil;
import com.galravio.mgamesdk.util.StringUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;

/**
 * 支付弹框
 */
public class PayDialog extends BaseDialog {

    private ImageView mPayClose;
    private LinearLayout mPayWay;
    private TextView mPayMoney;
    TextView mPayWayName;
    private TextView mPayName;
    private TextView mPayGameName;
    private TextView mPayConfirm;
    /**
     * There is one model per dialog, and PayConfirmListener writes ext into it before clickPay
     * fills the remaining fields, so both writes reach the same object.
     */
    final CreateOrderlModel model = new CreateOrderlModel();
    private PayResultListener payResultListener;
    private StatusListener statusListener;

    //天翼支付的支付渠道
    String mAlipayChannel;
    /**
     * Both channel fields stay null until the init request succeeds, so a confirm before then
     * passes null as mPlatValue.
     */
    String mWxpayChannel;
    /**
     * This is the channel value sent as model.platformName, and PayConfirmListener sets it just
     * before calling clickPay.
     */
    String mPlatValue;
    String mPlatformName;

    private PayUtil mPayUtil;

    private String mProductId;
    private String mProductName;
    private String mProductPrice;
    private String mGameName;
    private String mNotifyUrl;
    private String mOrderId;
    private String mPassData;
    private String mAppId;
    private String mAppKey;
    private String mDevId;
    private String mChannelId;
    /**
     * Filled from shared preferences by PayConfirmListener on each confirm, not from the
     * constructor map.
     */
    String mobile;

    /**
     * initView must run before initData, because initData writes into the text views that initView
     * looks up; reversing the two calls would hit null views.
     */
    public PayDialog(Context context, HashMap<String, String> data) {
        super(context);
        initView();
        initData(data);
    }

    /**
     * A key absent from the map leaves its field null. The price is inserted into the
     * product_price string resource through String.format, so that resource must hold a matching
     * format specifier.
     */
    private void initData(HashMap<String, String> data) {
        mProductId = data.get("product_id");
        mProductName = data.get("product_name");
        mProductPrice = data.get("product_price");
        mGameName = data.get("game_name");
        mNotifyUrl = data.get("notify_url");
        mOrderId = data.get("order_id");
        mAppId = data.get("app_id");
        mAppKey = data.get("app_key");
        mDevId = data.get("dev_id");
        mChannelId = data.get("channel_id");
        mPassData = data.get("pass_data");

        String format = mContext.getResources().getString(ResourceUtil.getResId(mContext,"string","product_price"));
        String moneyPay = String.format(format, mProductPrice);

        mPayName.setText(mProductName);
        mPayMoney.setText(moneyPay);
        mPayGameName.setText(mGameName);

        // The channel request starts at the end of construction, so its response may arrive after
        // the dialog is already shown.
        mPayUtil = PayUtil.getInstance(mContext);
        initTyPay(mAppId,mDevId);
    }

    /**
     * Package-private and final so the confirm listener can trigger it. The cast requires mContext
     * to be an Activity, or it throws ClassCastException, and this dialog is passed to pay as
     * well.
     */
    final void clickPay(){
        model.orderId = mOrderId;
        model.mobile = mobile;
        model.appkey = mAppKey;
        // Carrier, IMEI and IMSI are read from the device on each call, not cached.
        model.carrierType = StringUtils.getCarrierCode(mContext);
        model.appid = mAppId;
        model.devId = mDevId;
        model.notifyUrl = mNotifyUrl;
        model.productId = mProductId;//每个产品的id
        model.platformName = mPlatValue;//支付渠道(选择不同的支付方式走不同的支付方式)
        model.productName = mProductName;//产品名
        model.channelId = mChannelId;//用来标识渠道
        model.passData = mPassData;//透传回调参数
        model.imei = StringUtils.getImei(mContext);
        model.imsi = StringUtils.getImsi(mContext);
        mPayUtil.pay((Activity) mContext,model,this);
    }

    /**
     * Posts appid and devId as a JSON object body. The reply handler fills the channel fields
     * asynchronously, and no other code here sets them.
     */
    private void initTyPay(String appId,String devId){
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("appid",appId);
        hashMap.put("devId",devId);
        String json = GsonHolder.gson.toJson(hashMap);

        OkHttpUtils
                .postString()
                .content(json)
                .url("https://payproxy.example/initpay")
                .build()
                .execute(new TyPayCallback(PayDialog.this));


    }

    private void initView() {
        setContentView(ResourceUtil.getResId(mContext,"layout","dialog_pay"));
        mPayClose = findViewById(ResourceUtil.getResId(mContext, "id", "pay_close"));
        mPayClose.setOnClickListener(new PayCloseListener(PayDialog.this));
        mPayWay = findViewById(ResourceUtil.getResId(mContext,"id","pay_way"));
        mPayMoney = findViewById(ResourceUtil.getResId(mContext, "id", "pay_product_price"));
        mPayWayName = findViewById(ResourceUtil.getResId(mContext, "id", "pay_name"));
        mPayName = findViewById(ResourceUtil.getResId(mContext, "id", "pay_product_name"));
        mPayGameName = findViewById(ResourceUtil.getResId(mContext, "id", "pay_game_name"));
        mPayConfirm = findViewById(ResourceUtil.getResId(mContext, "id", "pay_confirm"));

        // The pay-way row opens the selection dialog, and the confirm button then routes by the
        // selected name.
        mPayWay.setOnClickListener(new PayWayClickListener(PayDialog.this));
        mPayConfirm.setOnClickListener(new PayConfirmListener(PayDialog.this));

    }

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


    /**
     * 主动展示自己
     */
    @Override
    public void show() {
        super.show();

        Log.e("PAYUtil_model","effdsafdafda");
    }


}
