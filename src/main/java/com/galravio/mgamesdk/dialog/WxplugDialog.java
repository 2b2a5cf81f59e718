/*
 * Builds a two-button dialog whose cancel button closes it and whose confirm button has no handler
 * until the caller sets one.
 */
package com.galravio.mgamesdk.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galravio.mgamesdk.util.ResourceUtil;

public class WxplugDialog extends BaseDialog {
    /**
     * Left public and with no listener so the code that creates the dialog can attach its own
     * confirm action.
     */
    public TextView mConfirm;

    public WxplugDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setContentView(ResourceUtil.getResId(mContext, "layout", "dialog_wxplug"));
        mConfirm = findViewById(ResourceUtil.getResId(mContext, "id", "wxplug_confirm"));
        TextView cancel = findViewById(ResourceUtil.getResId(mContext, "id", "wxplug_cancel"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
