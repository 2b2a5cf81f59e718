/*
 * Starts a payment by launching a separately installed plugin app, or installs that plugin from
 * the SDK's assets when it is missing. WxPay stores its arguments and calls jump2Pay, which looks
 * for the package named by AppConfig.packageName. If it is found, jump2Pay builds a parameter map,
 * signs it with an MD5 over the key=value pairs in alphabetical order plus the secret key, and
 * sends it as JSON to the plugin's activity. If it is not found, IntstallThread copies the bundled
 * apk to external storage on a background thread, and installApk shows a dialog whose confirm
 * button opens the system package installer.
 */
package com.galravio.mgamesdk.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.galravio.mgamesdk.config.AppConfig;
import com.galravio.mgamesdk.dialog.BaseDialog;
import com.galravio.mgamesdk.dialog.WxplugDialog;
import com.galravio.mgamesdk.net.GsonHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class WxPayUtil {
    /**
     * Root of external storage. The plugin apk is written here under ApkName, which needs mounted
     * media and storage permission.
     */
    public static String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    public static String ApkName = "paywx.apk";

    private static String TAG = WxPayUtil.class.getSimpleName();
    private String mOrderInfo;
    private BaseDialog mBaseDialog;
    public String PkgName = AppConfig.packageName;
    /**
     * Fully qualified activity started inside the plugin package; both names come from AppConfig
     * when the instance is built.
     */
    public String ActivityName = PkgName + ".WxPluginPayActivity";

    private String appid = AppConfig.wxAppId;
    private String partnerid = AppConfig.platformAppId;
    private String wxKey = AppConfig.appSecret;

    /**
     * True only when the package manager knows the package; NameNotFoundException is logged and
     * turned into false.
     */
    private static boolean checkPackInfo(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }


    // 弹出插件安装对话框，确认后安装指定路径的apk
    public static void installApk(final Activity activity, final String fileUrl) {

        try {

            // The dialog is built on the UI thread because installApk is called from
            // IntstallThread's background thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final WxplugDialog wxplugDialog = DialogManager.showWxplugDialog(activity);

                    wxplugDialog.mConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            // Below Android N a file Uri is passed directly with
                            // FLAG_ACTIVITY_NEW_TASK. From N on, the apk is shared through a
                            // FileProvider whose authority is the host package name plus
                            // ".fileProvider", so the host app must declare that provider, and
                            // read permission is granted on the Uri.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                Uri uri = Uri.fromFile(new File(fileUrl));
                                // 设置intent的data和Type属性。
                                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", new File(fileUrl));
                                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                            }
                            activity.startActivity(intent);


                            // Dismissed right after the installer is launched; the outcome of the
                            // install is not observed here.
                            wxplugDialog.dismiss();

                        }
                    });
                }
            });

        } catch (Exception e) {
            Log.e(TAG, TAG + "installApk的异常" + e.toString());
        }

    }

    /**
     * Copies the bundled plugin apk from assets to external storage and then passes its path to
     * installApk; it runs on its own thread because the copy does file I/O.
     */
    public static class IntstallThread extends Thread {

        private Activity context;

        public IntstallThread(Activity context) {
            this.context = context;
        }

        public File getWxPluginApkFile(){
            return new File(WxPayUtil.apkPath, WxPayUtil.ApkName);
        }
        @Override
        public void run() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On M and above, runtime permissions are requested through PermissionHelper
                    // before anything is written to external storage.
                    PermissionHelper.requestPermissions(context);
                }
                // When external storage is not mounted, nothing is copied or installed and no
                // message is shown.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                    InputStream open = context.getResources().getAssets().open("Plugins/paywx.apk");

                    File file = getWxPluginApkFile();

                    // The old copy is removed so the written file holds only the bytes of the
                    // bundled asset.
                    if (file.exists()) {
                        file.delete();
                    }

                    FileOutputStream fos = new FileOutputStream(file);

                    byte[] bbuf = new byte[1024];
                    int hasRead = 0;

                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    while ((hasRead = open.read(bbuf)) != -1) {
                        fos.write(bbuf, 0, hasRead);
                    }
                    fos.flush();
                    open.close();
                    fos.close();
                    installApk(context, file.getPath());
                }
            } catch (Exception e) {
                // Any failure in permission, asset or file work ends up here; the toast is posted
                // to the UI thread because run executes on this worker thread.
                Log.e(AppConfig.TAG, "jump2Pay_安装失败:" + e.getMessage());
                // Toast 只能在主线程显示
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "安装失败微信支付插件失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    private void jump2Pay(Activity activity, String prepayid) {

        // When the plugin is installed, the payment starts directly. Otherwise installation
        // starts, and this payment is not started again afterwards.
        if (checkPackInfo(activity, PkgName)) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(PkgName, ActivityName));

                String noncestr = StringUtils.generateNonce();
                // Seconds since the epoch, as a decimal string.
                String timestamp = "" + System.currentTimeMillis() / 1000;

                // A TreeMap keeps its keys sorted, so the JSON lists them alphabetically; the
                // signed string below is built by hand in the same order.
                Map<String, String> signParams = new TreeMap<String, String>();
                signParams.put("appid", appid);
                signParams.put("partnerid", partnerid);
                signParams.put("prepayid", prepayid);
                signParams.put("package", "Sign=WXPay");
                signParams.put("noncestr", noncestr);
                signParams.put("timestamp", timestamp);

                // Joins appid, noncestr, package, partnerid, prepayid and timestamp as key=value
                // pairs with &, then ends with key=wxKey, giving for example
                // appid=A&noncestr=N&package=Sign=WXPay&partnerid=P&prepayid=X&timestamp=T&key=K.
                // Its MD5 in upper case becomes sign.
                StringBuilder sb = new StringBuilder();
                sb.append("appid=").append(appid).append("&");
                sb.append("noncestr=").append(noncestr).append("&");
                sb.append("package=Sign=WXPay").append("&");
                sb.append("partnerid=").append(partnerid).append("&");
                sb.append("prepayid=").append(prepayid).append("&");
                sb.append("timestamp=").append(timestamp).append("&");
                sb.append("key=").append(wxKey);

                String sign = StringUtils.md5(sb.toString()).toUpperCase();
                signParams.put("sign", sign);
                // tempaction is the nonce last stored by TempActionHolder.generateTempAction, or
                // an empty string if that was never called.
                signParams.put("tempaction", TempActionHolder.getTempAction());
                String json = GsonHolder.gson.toJson(signParams);

                // The plugin's activity gets all parameters as one JSON string in the "json"
                // extra.
                intent.putExtra("json", json);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "微信支付异常：" + e.getMessage());
            }
        } else {
            // Toast.makeText here needs a Looper thread, so jump2Pay has to be called from the UI
            // thread.
            Toast.makeText(activity, "开始安装微信支付插件", Toast.LENGTH_SHORT).show();
            new IntstallThread(activity).start();
        }

    }

    /**
     * 微信支付
     *
     * @param activity 安卓的activity
     * @param orderInfo    order数据
     */
    public void WxPay(Activity activity, String orderInfo, BaseDialog baseDialog) {
        // The order string is passed to jump2Pay as the prepay id that gets signed and sent to the
        // plugin.
        mOrderInfo = orderInfo;
        mBaseDialog = baseDialog;

        jump2Pay(activity, orderInfo);
    }

}
