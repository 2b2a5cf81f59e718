/*
 * Lets the user pick one of three pay ways from radio buttons and reports the choice as the
 * button's label. Each button's click listener stores its label in payWay. The close and confirm
 * listeners both pass payWay to payWayChangeListener and dismiss, so the caller receives the label
 * that was clicked last.
 */
package com.galravio.mgamesdk.dialog;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galravio.mgamesdk.dialog.listener.PayWayChangeListener;
import com.galravio.mgamesdk.util.ResourceUtil;

public class PayWayDialog extends BaseDialog {

    private ImageView mPwayClose;
    private RadioGroup mRadioGp;
    RadioButton mPwayZhifubao;
    RadioButton mPwayWechat;
    RadioButton mPwayGcoin;
    private TextView mPwayConfirm;
    PayWayChangeListener payWayChangeListener;
    /**
     * The pending selection, which the select, close and confirm listeners all read or write.
     */
    String payWay;

    public PayWayDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setContentView(ResourceUtil.getResId(mContext,"layout","dialog_payway"));

        mPwayClose = findViewById(ResourceUtil.getResId(mContext, "id", "pway_close"));
        mPwayClose.setOnClickListener(new PayWayCloseListener(PayWayDialog.this));
        mPwayZhifubao = findViewById(ResourceUtil.getResId(mContext, "id", "pway_zhifubao"));
        mPwayZhifubao.setOnClickListener(new ZhifubaoSelectListener(PayWayDialog.this));
        mPwayWechat = findViewById(ResourceUtil.getResId(mContext, "id", "pway_wechat"));
        mPwayWechat.setOnClickListener(new WechatSelectListener(PayWayDialog.this));
        mPwayGcoin = findViewById(ResourceUtil.getResId(mContext, "id", "pway_gcion"));
        mPwayGcoin.setOnClickListener(new GcoinSelectListener(PayWayDialog.this));
        mRadioGp = findViewById(ResourceUtil.getResId(mContext, "id", "radioGp"));
        // The first button starts checked and its label is taken as payWay, so closing without any
        // click still reports a value.
        mRadioGp.check(mPwayZhifubao.getId());
        mPwayConfirm = findViewById(ResourceUtil.getResId(mContext, "id", "pway_confirm"));
        mPwayConfirm.setOnClickListener(new PayWayConfirmListener(PayWayDialog.this));
        payWay = mPwayZhifubao.getText().toString();
    }


    /**
     * Must be set before the user closes the dialog; while it is unset, close and confirm only
     * dismiss.
     */
    public void setPayWayChangeListener(PayWayChangeListener listener){
        this.payWayChangeListener = listener;
    }



}
