/*
 * Requests WRITE_EXTERNAL_STORAGE only when it is not yet granted, running on the UI thread so
 * callers may be on any thread. The user's answer arrives in the activity's
 * onRequestPermissionsResult with request code 1.
 */
package com.galravio.mgamesdk.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 申请写外部存储权限(安装微信支付插件时需要)
 */
public class PermissionHelper {

    private static final int REQUEST_CODE = 1;

    public static void requestPermissions(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
                }
            }
        });
    }
}
