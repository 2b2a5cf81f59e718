/*
 * Base class for the SDK's dialogs. It ties each dialog to a hosting Activity, keeps the status
 * and pay-result listeners that callers set and read, and holds the key names and return codes
 * used in requests. showDialog places the window through windowDeploy before calling show.
 * showProgressDialog and dismissProgressDialog keep at most one loading spinner per dialog. The
 * back key closes the hosting Activity unless paysdkDismiss is set.
 */
package com.galravio.mgamesdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.galravio.mgamesdk.dialog.listener.PayResultListener;
import com.galravio.mgamesdk.dialog.listener.StatusListener;
import com.galravio.mgamesdk.util.ResourceUtil;

/**
 * Dialog父类，子类都要继承BaseDialog
 *
 */
public class BaseDialog extends Dialog {

    protected static final String TAG = "PAYUtil_model";

    /**
     * Static, so every BaseDialog shares it and it holds the context of whichever dialog was built
     * last; windowDeploy reads it for resource lookups.
     */
    public static Context mContext;//上下文
    protected Activity mActivity;

    private StatusListener statusListener;
    private PayResultListener payResultListener;

    // --- 通用键名 ---
    protected static final String INT_100 = "100";
    protected static final String CODE = "code";
    protected static final String SIGN = "sign";
    protected static final String CHANNEL_ID = "channel_id";
    protected static final String APP_ID = "app_id";
    protected static final String APP_KEY = "app_key";
    protected static final String GAME_NAME = "game_name";
    protected static final String DEV_ID = "dev_id";

    // --- 返回码 ---
    protected static final String SUCCESS = "1";
    /**
     * Some codes share a value: FAIL and WXPAY_FAIL are both "-1", and VERIFY_CODE_WRONG,
     * ALREADY_REGISTER_REG and WXPAY_CANCEL are all "-2", so the meaning depends on which response
     * is being read.
     */
    protected static final String FAIL = "-1";
    protected static final String VERIFY_CODE_WRONG = "-2";
    protected static final String VERIFY_CODE_LOSE_EFFICACY = "-3";
    protected static final String SUCCESS_200 = "200";
    protected static final String ALREADY_REGISTER_REG = "-2";
    protected static final String ALREADY_REGISTER_PWD = "-3";

    // --- 支付相关 ---
    protected static final String ORDER_ID = "order_id";
    protected static final String SERVICE_TYPE_KEY = "serviceType";
    protected static final String SERVICE_TYPE_VALUE = "query";
    protected static final String APPLICATION_JSON = "application/json";
    protected static final String ALIPAY = "ALIPAY";
    protected static final String TIME = "time";
    protected static final String NOTIFY_URL = "notify_url";
    protected static final String PASSWORD = "password";
    protected static final String DEVID = "devId";
    protected static final String PLATFORM_NAME = "platformName";
    protected static final String TOKEN = "token";
    protected static final String PASS_DATA = "pass_data";
    protected static final String PRODUCT_PRICE = "product_price";
    protected static final String PRODUCT_NAME = "product_name";
    protected static final String PHONE = "phone";
    protected static final String BESTV_SIGN = "BESTV-SIGN";
    protected static final String WXPAY_SUCCESS = "0";
    protected static final String WXPAY_CANCEL = "-2";
    protected static final String WXPAY_FAIL = "-1";
    protected static final String PRODUCT_ID = "product_id";
    protected static final String TYPE = "type";
    protected static final String GAME_COIN_PAY = "平台游戏币";
    protected static final String WX_ZHI_FU = "微信支付";
    protected static final String ZHI_FU_BAO = "支付宝";

    /** 支付回调地址的key */
    protected static final String CALLBACK_URL="callbackurl";

    /** 微信appid的key值 */
    protected static final String APPID="appid";

    /** tid的key值 */
    protected static final String TID="tid";

    /** 微信支付 */
    protected static final String WXPAY = "WXPAY";

    /** TUOWO支付 */
    protected static final String TUOWO = "TUOWO";

    /** FLOOPAY支付 */
    protected static final String FLOOPAY = "FLOOPAY";

    /** TUOWO微信支付 */
    protected static final String TUOWO_WX="wx";

    /** TUOWO支付宝支付 */
    protected static final String TUOWO_ZFB="zfb";

    // 进度显示
    protected ProgressDialog progressDialog;

    public BaseDialog(Context context) {
        // Looks up the dialog theme by name at runtime through ResourceUtil rather than R, then
        // passes it to the two-argument constructor.
        this(context, ResourceUtil.getResourceId(context, "style", "YxDialog_Alert"));
    }

    /** 使用指定主题创建dialog */
    public BaseDialog(Context context, int resId) {
        super(context, resId);
        // Sets both the shared static context and this dialog's Activity; the cast below throws
        // ClassCastException unless the context is an Activity.
        mContext = context;
        mActivity = (Activity) context;
    }

    /** 关闭等待框 */
    public void dismissProgressDialog(){
        if(progressDialog!=null){
            progressDialog.dismiss();
            // Clearing the field lets showProgressDialog and later dismiss calls see that no
            // spinner is open.
            progressDialog=null;
        }
    }

    /** 关闭Activity */
    public void finishDialog(Activity context) {
        // Closes the given Activity rather than only dismissing this dialog; passing zero for both
        // animations makes the close happen with no transition.
        context.finish();
        // 覆写这个 Activity 切换的动画，关闭的时候 0 0
        context.overridePendingTransition(0, 0);
    }

    /** 获取当前的Dialog名称 */
    public String getDialogName() {
        // Returns the runtime subclass name, so an instance of a subclass named LoginDialog
        // returns "LoginDialog".
        return this.getClass().getSimpleName();
    }

    public PayResultListener getPayResultListener() {
        return payResultListener;
    }

    public StatusListener getStatusListener() {
        return statusListener;
    }

    /** 重写回退键事件 */
    public boolean paysdkDismiss = false;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning false reports the key as unhandled and skips the finish below.
            if (paysdkDismiss) return false;
            // Otherwise back closes the whole hosting Activity with no exit animation, then still
            // hands the event to Dialog's default handling.
            mActivity.finish();
            // 覆写这个 Activity 切换的动画，关闭的时候 0 0
            mActivity.overridePendingTransition(0, 0);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setPayResultListener(PayResultListener payResultListener) {
        this.payResultListener = payResultListener;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /** 显示Dialog */
    public void showDialog(int x, int y) {
        // windowDeploy must run before show(), because it changes the window attributes that the
        // shown dialog uses.
        windowDeploy(x, y);
        // 设置点击外部Dialog不消失
        setCanceledOnTouchOutside(false);
        show();
    }

    /** 显示等待框 */
    public void showProgressDialog(Context context){
        try {
            // Closes any spinner that is already open, so only one is tracked; any exception is
            // only printed and leaves progressDialog unset.
            dismissProgressDialog();
            progressDialog = ProgressDialog.show(context, null, "数据加载中...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 设置窗口显示  应在show()方法之前调用才有效 */
    protected void windowDeploy(int x,int y) {
        Window window = getWindow(); // 得到对话框
        // 设置窗口背景
        int resourceId = ResourceUtil.getResourceId(mContext, "color", "color_transparent");
        // Transparent background, so only the dialog's own layout is visible.
        window.setBackgroundDrawableResource(resourceId);
        // 设置窗口位置
        WindowManager.LayoutParams wl = window.getAttributes();
        // Offsets written into the window's layout params; how they are read depends on the window
        // gravity, which this method leaves as it is.
        wl.x = x;
        wl.y = y;
        window.setAttributes(wl);
    }
}
