/*
 * Shows a phone-number registration form and talks to the SDK server in two steps. Tapping the
 * code button runs getVerifyCode, which checks the phone, starts the button countdown and asks the
 * server to send a code. Tapping register runs registerUser, which checks every field and then
 * posts the account data. Both requests share vToken: it is set by the code request and required
 * by registration, so a code must be requested first in each dialog. Server result strings are
 * mapped to messages in mRegAlert, or to success and failure dialogs from DialogManager.
 */
package com.galravio.mgamesdk.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galravio.mgamesdk.config.AppConfig;
import com.galravio.mgamesdk.dialog.listener.UserInfoListener;
import com.galravio.mgamesdk.model.UserModel;
import com.galravio.mgamesdk.net.h5.WebViewActivity;
import com.galravio.mgamesdk.util.DialogManager;
import com.galravio.mgamesdk.util.ResourceUtil;
import com.galravio.mgamesdk.util.SpUtil;
import com.galravio.mgamesdk.util.StringUtils;
import com.galravio.mgamesdk.view.CountDownTimerButton;
import com.galravio.mgamesdk.view.PaysdkEditText;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

/**
 * Holds the form widgets, the token from the last code request and the caller's extra request
 * values for as long as the dialog lives.
 */
public class RegisterDialog extends BaseDialog {
    protected TextView mRegAlert, mRegCancel, mRegRegister;
    protected PaysdkEditText mRegPhone, mRegTvCode, mRegPwdFirst, mRegPwdAgain;
    protected CountDownTimerButton mRegVerifyCode;
    private TextView mRegXieYi, mRegZhengCe;
    /**
     * Empty until getVerifyCode passes its phone check, and rebuilt on every code request, so
     * registration always sends the token from the most recent one.
     */
    private String vToken;
    /**
     * Supplies the callbackurl, app_id and dev_id values that registerUser adds to the register
     * request.
     */
    private HashMap<String, String> mHashMapData;
    /**
     * Declared here, so it hides any mContext field of the same name in a superclass; the
     * constructor fills it before initView needs it.
     */
    Context mContext;
    private UserInfoListener mUserInfoListener;

    public RegisterDialog(Context context, HashMap<String, String> mHashMapData, UserInfoListener mUserInfoListener) {
        super(context);
        this.mHashMapData = mHashMapData;
        this.mContext = context;
        this.mUserInfoListener = mUserInfoListener;
        paysdkDismiss = true;
        // Runs last, after the fields that the click handlers read have been assigned.
        initView();
    }

    /**
     * Gets its result asynchronously: the outcome only appears later as text in mRegAlert.
     */
    final void getVerifyCode() {
        String regPhone = mRegPhone.getText().toString();
        // On an invalid number, nothing is sent, no timer starts and vToken keeps its old value.
        if (!StringUtils.isMobileNumber(regPhone)) {
            mRegAlert.setVisibility(View.VISIBLE);
            mRegAlert.setText(ResourceUtil.getResId(mContext, "string", "register_get_back_password_alert_2"));
            return;
        } else {
            // The countdown starts before the request is sent, so it keeps running even if the
            // request later fails.
            mRegVerifyCode.startTimer();
            mRegAlert.setVisibility(View.INVISIBLE);
        }
        String regTime = StringUtils.getTimeStamp();
        // The token is an MD5 of the device IMEI followed by the same timestamp that is sent as
        // the time parameter.
        vToken = StringUtils.md5(StringUtils.getImei(mContext) + regTime);
        // The sign covers phone, then time, then the key, in that order, so the time value sent
        // must be the same one that went into the hash.
        String regSign = StringUtils.md5(regPhone + regTime + "YOUR_SIGN_KEY");
        OkHttpUtils.post().url("https://sdk-api.example/sdk2/sdk_sendmsg.php").addParams("phone", regPhone).addParams("type", "1")
                .addParams("token", vToken).addParams("time", regTime).addParams("sign", regSign).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        dismissProgressDialog();
                        // View.post queues the text change on the view's message queue, which runs
                        // it on the UI thread.
                        mRegAlert.post(new Runnable() {
                            @Override
                            public void run() {
                                mRegAlert.setVisibility(View.VISIBLE);
                                mRegAlert
                                        .setText(ResourceUtil.getResId(mContext, "string", "base_network_error")); // 网络错误
                            }
                        });
                    }

                    @Override
                    public void onResponse(String body, int id) {
                        UserModel model = new Gson().fromJson(body, UserModel.class);
                        // A body that Gson turns into null, or a model with no result, is handled
                        // like a network failure.
                        if (model == null || TextUtils.isEmpty(model.result)) {
                            // Calls this callback's own onError with null call and exception; that
                            // method only reads neither, so the network error message is shown.
                            onError(null, null, id);
                            return;
                        }
                        String result = model.result;
                        if (!TextUtils.isEmpty(body) && !TextUtils.isEmpty(result)) {
                            dismissProgressDialog();
                        }
                        // Each recognised code shows its own message in mRegAlert; the dialog
                        // stays open in every case.
                        switch (result) {
                            case "1": // verify success
                                mRegAlert.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mRegAlert.setVisibility(View.VISIBLE);
                                        mRegAlert.setText(
                                                ResourceUtil.getResId(mContext, "string", "verify_success"));
                                    }

                                });
                                break;
                            case "-1": // verify failed
                                mRegAlert.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mRegAlert.setVisibility(View.VISIBLE);
                                        mRegAlert.setText(
                                                ResourceUtil.getResId(mContext, "string", "verify_fail"));
                                    }

                                });
                                break;
                            case "-2":
                                mRegAlert.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mRegAlert.setVisibility(View.VISIBLE);
                                        mRegAlert.setText(ResourceUtil.getResId(mContext, "string", "register_alert_1"));
                                    }

                                });
                                break;
                            case "100":
                                mRegAlert.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mRegAlert.setVisibility(View.VISIBLE);
                                        mRegAlert.setText(ResourceUtil.getResId(mContext, "string",
                                                "register_get_back_password_alert_3"));
                                    }

                                });
                                break;
                            // An unrecognised result changes nothing on screen.
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Views are found through resource names resolved at run time by ResourceUtil, so the layout
     * must contain every id named here.
     */
    private void initView() {
        setContentView(ResourceUtil.getResId(mContext, "layout", "dialog_register"));
        mRegPhone = findViewById(ResourceUtil.getResId(mContext, "id", "reg_phone"));
        mRegPhone.showPhone();
        mRegVerifyCode = findViewById(ResourceUtil.getResId(mContext, "id", "reg_verify_code"));
        mRegVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerifyCode();
            }
        });
        mRegTvCode = findViewById(ResourceUtil.getResId(mContext, "id", "reg_tv_code"));
        mRegTvCode.showNormal(mContext.getResources().getString(ResourceUtil.getResId(mContext, "string", "verify_code")));
        mRegPwdFirst = findViewById(ResourceUtil.getResId(mContext, "id", "reg_pwd_first"));
        mRegPwdFirst.showPW(mContext.getResources().getString(ResourceUtil.getResId(mContext, "string", "password_register")));
        mRegPwdAgain = findViewById(ResourceUtil.getResId(mContext, "id", "reg_pwd_again"));
        mRegPwdAgain.showPW(mContext.getResources().getString(ResourceUtil.getResId(mContext, "string", "password_again")));
        mRegAlert = findViewById(ResourceUtil.getResId(mContext, "id", "reg_alert"));
        // The two links below open the agreement pages in WebViewActivity without closing this
        // dialog.
        mRegXieYi = findViewById(ResourceUtil.getResId(mContext, "id", "reg_xieyi"));
        mRegXieYi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startActivity(mContext, "https://sdk-api.example/agreement.php");
            }
        });
        mRegZhengCe = findViewById(ResourceUtil.getResId(mContext, "id", "reg_zhengce"));
        mRegZhengCe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startActivity(mContext, "https://sdk-api.example/serect_agreement.php");
            }
        });
        mRegRegister = findViewById(ResourceUtil.getResId(mContext, "id", "reg_register"));
        mRegRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerUser();
            }
        });
        mRegCancel = findViewById(ResourceUtil.getResId(mContext, "id", "reg_cancel"));
        mRegCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Checks run in a fixed order and the first failing one shows its message and stops, so only
     * one error is shown at a time.
     */
    final void registerUser() {
        String regPhone = mRegPhone.getText().toString();
        String regPwd = mRegPwdFirst.getText().toString();
        String regPwdAgain = mRegPwdAgain.getText().toString();
        String regTvCode = mRegTvCode.getText().toString();
        if (!StringUtils.isMobileNumber(regPhone)) {
            mRegAlert.setVisibility(View.VISIBLE);
            mRegAlert.setText(ResourceUtil.getResId(mContext, "string", "register_get_back_password_alert_2"));
            return;
        }
        // Only checks that a code was typed; its correctness is decided by the server.
        if (TextUtils.isEmpty(regTvCode)) {
            mRegAlert.setVisibility(View.VISIBLE);
            mRegAlert.setText(ResourceUtil.getResId(mContext, "string", "register_get_back_password_alert_6"));
            return;
        }
        // Both entries must pass the format check before they are compared, so a badly formed
        // password shows the format message even if the two entries differ.
        if (!StringUtils.isValidPassword(regPwd) || !StringUtils.isValidPassword(regPwdAgain)) {
            mRegAlert.setVisibility(View.VISIBLE);
            mRegAlert.setText(ResourceUtil.getResId(mContext, "string", "register_get_back_password_alert_7"));
            return;
        }
        if (!regPwd.equals(regPwdAgain)) {
            mRegAlert.setVisibility(View.VISIBLE);
            mRegAlert.setText(ResourceUtil.getResId(mContext, "string", "register_get_back_password_alert_8"));
            return;
        }
        // Blocks registration until getVerifyCode has run with a valid phone in this dialog
        // instance, since the request needs its token.
        if (TextUtils.isEmpty(vToken)) {
            mRegAlert.setVisibility(View.VISIBLE);
            mRegAlert.setText(ResourceUtil.getResId(mContext, "string", "verify_click"));
            return;
        }
        String regTime = StringUtils.getTimeStamp();
        // Unlike the code request, this sign hashes phone, password, time and key, in that order.
        String regSign = StringUtils
                .md5(regPhone + regPwd + regTime + "YOUR_SIGN_KEY"); // phone、password + time + key
        // HashMap.get returns null for any key the caller did not put in the map.
        String callbackurl = mHashMapData.get("callbackurl");
        String app_id = mHashMapData.get("app_id");
        String dev_id = mHashMapData.get("dev_id");
        // Shown only for registration; both callbacks below call dismissProgressDialog.
        showProgressDialog(mContext);
        OkHttpUtils.post().url("https://sdk-api.example/sdk2/sdk_register.php").addParams("phone", regPhone).addParams("code", regTvCode)
                .addParams("password", regPwd).addParams("time", regTime).addParams("token", vToken)
                .addParams("sign", regSign).addParams("callbackurl", callbackurl).addParams("appid", app_id)
                .addParams("devId", dev_id).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                dismissProgressDialog();
                mRegAlert.post(new Runnable() {
                    @Override
                    public void run() {
                        mRegAlert.setVisibility(View.VISIBLE);
                        mRegAlert.setText(ResourceUtil.getResId(mContext, "string", "base_network_error")); // 网络错误
                    }
                });
            }

            @Override
            public void onResponse(String body, int id) {
                // Same parsing rule as the code request: a null model or empty result goes to
                // onError.
                UserModel model = new Gson().fromJson(body, UserModel.class);
                if (model == null || TextUtils.isEmpty(model.result)) {
                    onError(null, null, id);
                    return;
                }
                String result = model.result;
                if (!TextUtils.isEmpty(body) && !TextUtils.isEmpty(result)) {
                    dismissProgressDialog();
                }
                // Codes 1 and -1 close this dialog and open another one; the rest keep the form
                // open with a message.
                switch (result) {
                    case "1": // register success
                        // Saves the phone under the key phone and keeps the password in AppConfig
                        // before showing the success dialog and closing this one.
                        SpUtil.putString(mContext, "phone", regPhone);
                        AppConfig.registeredPassword = regPwd;
                        DialogManager.showRegSuccessDialog(mContext);
                        RegisterDialog.this.dismiss();
                        break;
                    case "-1": // register failed
                        // A failed registration closes the form, so the user must open it again to
                        // retry.
                        DialogManager.showRegFailDialog(mContext);
                        RegisterDialog.this.dismiss();
                        break;
                    case "-2":
                        mRegAlert.post(new Runnable() {
                            @Override
                            public void run() {
                                mRegAlert.setVisibility(View.VISIBLE);
                                mRegAlert.setText(ResourceUtil.getResId(mContext, "string",
                                        "register_get_back_password_alert_6"));
                            }

                        });
                        break;
                    case "-3":
                        mRegAlert.post(new Runnable() {
                            @Override
                            public void run() {
                                mRegAlert.setVisibility(View.VISIBLE);
                                mRegAlert.setText(ResourceUtil.getResId(mContext, "string",
                                        "register_get_back_password_alert_9"));
                            }

                        });
                        break;
                    case "100":
                        mRegAlert.post(new Runnable() {
                            @Override
                            public void run() {
                                mRegAlert.setVisibility(View.VISIBLE);
                                mRegAlert.setText(ResourceUtil.getResId(mContext, "string", "register_alert_1"));
                            }

                        });
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
