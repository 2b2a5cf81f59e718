/*
 * When the registration success link is tapped, opens a fixed web page in WebViewActivity using
 * the static shared context.
 */
package com.galravio.mgamesdk.dialog;

import android.view.View;

import com.galravio.mgamesdk.net.h5.WebViewActivity;

class RegSuccessH5Listener implements View.OnClickListener{
    final RegSuccessDialog dialog;
    RegSuccessH5Listener(RegSuccessDialog dialog){this.dialog=dialog;}
    @Override
    public void onClick(View v) {
        WebViewActivity.startActivity(BaseDialog.mContext, "https://games.example");
    }

}
