/*
 * On the retry text, dismisses the failure dialog and opens the login dialog, the same action as
 * the back icon's listener.
 */
package com.galravio.mgamesdk.dialog;

import android.view.View;

import com.galravio.mgamesdk.util.DialogManager;

class RegFailRetryListener implements View.OnClickListener{

    final RegFailDialog dialog;
    RegFailRetryListener(RegFailDialog dialog){this.dialog=dialog;}
    @Override
    public void onClick(View v) {

        dialog.dismiss();
        DialogManager.showLoginDialog(BaseDialog.mContext);
    }

}
