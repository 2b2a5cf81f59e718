package com.galravio.mgamesdk.dialog;

import android.view.View;

import com.galravio.mgamesdk.config.AppConfig;
import com.galravio.mgamesdk.util.SpUtil;

/**
 * Logs in immediately with the stored phone and the password just registered
 * (AppConfig.registeredPassword), then closes this dialog.
 */
class RegSuccessLoginListener implements View.OnClickListener{
    final RegSuccessDialog dialog;
    RegSuccessLoginListener(RegSuccessDialog dialog){this.dialog=dialog;}
    @Override
    public void onClick(View v) {

        String phone = SpUtil.getString(BaseDialog.mContext, "phone");
        String pwd = AppConfig.registeredPassword;
        new LoginDialog(BaseDialog.mContext, dialog.mHashMapData, dialog.mUserInfoListener).doLogin(phone, pwd, dialog.mHashMapData, dialog.mUserInfoListener);
        dialog.dismiss();

    }

}
