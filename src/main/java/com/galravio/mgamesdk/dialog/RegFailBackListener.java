/*
 * When the back icon is clicked, dismisses the registration failure dialog and opens the login
 * dialog with the shared static context.
 */
package com.galravio.mgamesdk.dialog;

import android.view.View;

import com.galravio.mgamesdk.util.DialogManager;

class RegFailBackListener implements View.OnClickListener{

    final RegFailDialog dialog;
    RegFailBackListener(RegFailDialog dialog){this.dialog=dialog;}
    @Override
    public void onClick(View v) {
        dialog.dismiss();
        DialogManager.showLoginDialog(BaseDialog.mContext);
    }

}
