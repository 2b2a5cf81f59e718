/*
 * Host Activity that shows either the login dialog or the pay dialog, chosen by a type string in
 * the launch Intent. Each time it resumes, it may request storage and phone-state permissions. If
 * AppConfig flags a pending payment result, it also re-queries that result with a sign and JSON
 * read through SpUtil. A denied permission brings up a prompt that offers the app settings screen,
 * and further checks are switched off. When a pay-type instance is destroyed, it reports an empty
 * result to the pay dialog's listener.
 */
package com.galravio.mgamesdk.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;

import com.galravio.mgamesdk.R;
import com.galravio.mgamesdk.config.AppConfig;
import com.galravio.mgamesdk.util.DialogManager;
import com.galravio.mgamesdk.util.PayUtil;
import com.galravio.mgamesdk.util.ResourceUtil;
import com.galravio.mgamesdk.util.SpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 过渡Activity
 */
public class DialogActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{

    /**
     * Read from the Intent extra in onCreate; it is null if the extra is missing, and then no
     * dialog is shown.
     */
    private String dialogType;
    private PayDialog payDialog;
    private static final String KEY = "key";

    /**
     * Callers pass AppConfig.loginType or AppConfig.payType; any other value starts an Activity
     * that shows no dialog.
     */
    public static void startDialogActivity(Context context,String type) {
        Intent intent = new Intent();
        intent.setClass(context, DialogActivity.class);
        intent.putExtra(KEY, type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourceId(this,"layout","activity_dialog"));
        dialogType = getIntent().getStringExtra(KEY);

        // Calling equals on the constant keeps a null extra from throwing.
        if (AppConfig.loginType.equals(dialogType)) {
            DialogManager.showLoginDialog(this);
        } else if (AppConfig.payType.equals(dialogType)){
            // Only the pay branch keeps a reference, because onDestroy needs this dialog's result
            // listener.
            payDialog = DialogManager.showPayDialog(this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 界面销毁时回调空的支付结果
        if (AppConfig.payType.equals(dialogType)) {
            // The empty string tells the pay caller that the screen has closed; it fires on every
            // destroy of a pay-type instance, whatever happened before.
            payDialog.getPayResultListener().onResult("");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always finishes this Activity and consumes the event.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private static final int PERMISSON_REQUESTCODE = 0;

    /**
     * 需要进行检测的权限数组
     */
    protected String[] needPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * 申请尚未授予的权限
     */
    private void checkPermissions(String... permissions) {
        List<String> needRequestPermissonList = findDeniedPermissions(permissions);
        if (null != needRequestPermissonList
                && needRequestPermissonList.size() > 0) {
            // Asks for all missing permissions in one batch; the answer comes back in
            // onRequestPermissionsResult under PERMISSON_REQUESTCODE.
            ActivityCompat.requestPermissions(this,
                    needRequestPermissonList.toArray(
                            new String[needRequestPermissonList.size()]),
                    PERMISSON_REQUESTCODE);
                }
    }

    /**
     * 获取权限集中需要申请权限的列表
     *
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissonList = new ArrayList<String>();
        for (String perm : permissions) {
            // A permission is listed if it is not granted or if a rationale should be shown. For
            // example, a denied WRITE_EXTERNAL_STORAGE with READ_PHONE_STATE granted gives a list
            // holding only the first.
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                needRequestPermissonList.add(perm);
            }
        }
        return needRequestPermissonList;
    }

    /**
     * 检测是否所有的权限都已经授权
     *
     */
    private boolean verifyPermissions(int[] grantResults) {
        // An empty grantResults array, which Android sends when a request is interrupted, counts
        // as all granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 检测权限
        if (AppConfig.permissionCheckEnabled) {
            // Runs on every resume until a denial clears the flag in onRequestPermissionsResult.
            checkPermissions(needPermissions);
        }

        // The flag is global and is not cleared here, so the query runs again on each resume while
        // it stays true.
        if (AppConfig.payResultPending) {
            String sign = SpUtil.getString(this, "sign");
            String json = SpUtil.getString(this, "json");
            PayUtil.getInstance(this).searchTyPayReasult(sign, json);
        }
    }

    /**
     * 显示提示信息
     *
     */
    private void showMissingPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notifyTitle);
        builder.setMessage(R.string.notifyMsg);

        // 拒绝,退出应用
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes this Activity.
                        finish();
                    }
                });

        builder.setPositiveButton(R.string.setting,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppSettings();
                    }
                });

        // Not cancelable, so the user has to pick one of the two buttons.
        builder.setCancelable(false);

        builder.show();
    }

    /**
     * 启动应用的设置
     *
     */
    final void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens the system details page for this app's own package, where permissions can be
        // changed.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSON_REQUESTCODE) {
            if (!verifyPermissions(grantResults)) {
                showMissingPermissionDialog();
                // Switching the check off stops onResume from asking again each time the user
                // comes back, including on return from settings.
                AppConfig.permissionCheckEnabled = false;
            }
        }
    }
}
