/*
 * Shows a registration success notice with a login button and a message whose middle part is a
 * tappable link. The constructor keeps the map and the UserInfoListener for
 * RegSuccessLoginListener, which reads them from this dialog to log in. RegSuccessH5Listener
 * handles the link.
 */
package com.galravio.mgamesdk.dialog;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.galravio.mgamesdk.dialog.listener.UserInfoListener;
import com.galravio.mgamesdk.util.ResourceUtil;

import java.util.HashMap;

/**
 *  注册成功后提示用户重新登录的弹框
 */
public class RegSuccessDialog extends BaseDialog {

    protected TextView mRegisterSuccess;
    protected TextView mRegSuccessH5;

    HashMap<String, String> mHashMapData;
    UserInfoListener mUserInfoListener;

    /**
     * Both fields are assigned before initView, so the listeners it creates can read them later.
     */
    public RegSuccessDialog(Context context,HashMap<String, String> data, UserInfoListener listener) {
        super(context);
        this.mHashMapData = data;
        this.mUserInfoListener = listener;
        initView();
    }

    private void initView() {
        setContentView(ResourceUtil.getResId(mContext,"layout","dialog_register_success"));
        mRegisterSuccess = findViewById(ResourceUtil.getResId(mContext, "id", "register_success"));
        mRegSuccessH5 = findViewById(ResourceUtil.getResId(mContext, "id", "reg_success_h5"));

        String alertText = mContext.getResources().getString(ResourceUtil.getResId(mContext, "string", "register_alert_9"));
        SpannableString s = new SpannableString(alertText);
        // Only characters 27 through 51 become clickable, so the resource string must be at least
        // 52 characters long or setSpan throws. listener is already set here because field
        // initializers run before the constructor body.
        s.setSpan(new Clickable(listener), 27, 52, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mRegSuccessH5.setText(s);
        // Without LinkMovementMethod the span would not receive taps.
        mRegSuccessH5.setMovementMethod(LinkMovementMethod.getInstance());
        mRegisterSuccess.setOnClickListener(new RegSuccessLoginListener(RegSuccessDialog.this));
    }

    private  View.OnClickListener listener = new RegSuccessH5Listener(RegSuccessDialog.this);

    public class Clickable extends ClickableSpan {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            mListener.onClick(widget);
        }
    }


}
