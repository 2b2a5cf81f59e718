/*
 * Shows the registration failure notice with two controls. The back icon and the retry text get
 * separate listeners, yet both dismiss this dialog and open the login dialog.
 */
package com.galravio.mgamesdk.dialog;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.mgamesdk.util.ResourceUtil;

/**
 *  注册失败的弹框
 */
public class RegFailDialog extends BaseDialog {

    protected ImageView mRegFailBack;
    protected TextView mRegisterFail;

    public RegFailDialog(Context context) {
        super(context);
        initView();
    }

    /**
     * The layout must contain both ids, or findViewById returns null and setting the listener
     * throws.
     */
    private void initView() {
        setContentView(ResourceUtil.getResId(mContext,"layout","dialog_register_fail"));
        mRegFailBack = findViewById(ResourceUtil.getResId(mContext, "id", "reg_fail_back"));
        mRegFailBack.setOnClickListener(new RegFailBackListener(RegFailDialog.this));
        mRegisterFail = findViewById(ResourceUtil.getResId(mContext, "id", "register_fail"));
        mRegisterFail.setOnClickListener(new RegFailRetryListener(RegFailDialog.this));
    }



}
