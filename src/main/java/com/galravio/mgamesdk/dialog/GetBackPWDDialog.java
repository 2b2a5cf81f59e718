/*
 * Runs a password-recovery dialog: the user enters a phone number, requests a verification code,
 * types a new password twice and submits. getVerCode checks the phone, creates a token from the
 * device id and a timestamp, keeps it in vPwdToken and posts a signed code request. submitPw
 * refuses to send until that token exists, then posts the phone, code, new password and the same
 * token. Each server result string is mapped to a message in the shared alert view, except
 * success. On success the phone is saved, a login runs with the new password, and the dialog
 * finishes.
 */
package com.galravio.mgamesdk.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galravio.mgamesdk.dialog.listener.UserInfoListener;
import com.galravio.mgamesdk.model.UserModel;
import com.galravio.mgamesdk.util.ResourceUtil;
import com.galravio.mgamesdk.util.SpUtil;
import com.galravio.mgamesdk.util.StringUtils;
import com.galravio.mgamesdk.view.CountDownTimerButton;
import com.galravio.mgamesdk.view.PaysdkEditText;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

/*
弹出的找回密码对话框
 */

public class GetBackPWDDialog extends BaseDialog {

    /**
     * Input fields for phone number, verification code, new password and its confirmation; their
     * input modes are set in initView.
     */
    protected PaysdkEditText mPwdPhone;
    protected PaysdkEditText mPwdVcode;
    protected PaysdkEditText mPwdFirst;
    protected PaysdkEditText mPwdAgain;

    /**
     * Single message line shared by every validation error and server reply; each message makes it
     * visible, and a valid phone in getVerCode hides it again.
     */
    protected TextView mPwdAlert;
    protected CountDownTimerButton mPwdGetVcode;
    protected TextView mPwdSubmit;
    protected TextView mPwdCancel;
    /**
     * Set only in getVerCode before the code request is sent; stays empty until then, which is
     * what blocks submitPw. Each later code request replaces it.
     */
    private String vPwdToken;
    /**
     * Not used for this dialog's own result; handed on to LoginDialog after a successful reset.
     */
    final UserInfoListener mUserInfoListener;

    /**
     * parames is not stored in a field; the submit click listener captures it and passes it to
     * submitPw and then to the login.
     */
    public GetBackPWDDialog(Context context, final HashMap<String, String> parames, UserInfoListener userInfoListener) {
        super(context);

        paysdkDismiss = true;

        this.mUserInfoListener = userInfoListener;
        initView(parames);

        // Must run after initView, because mPwdAlert is only found there and would still be null
        // before it.
        if (!StringUtils.isNetworkConnected(context)) {
            mPwdAlert.setVisibility(View.VISIBLE);
            mPwdAlert.setText(ResourceUtil.getResourceId(context, "string", "base_network_error"));
        }
    }

    /**
     * Called from the get-code button; validates the phone, then sends the code request
     * asynchronously and reports the outcome in mPwdAlert.
     */
    final void getVerCode() {
        String phone = mPwdPhone.getText().toString();

        if (!StringUtils.isMobileNumber(phone)) {
            mPwdAlert.setVisibility(View.VISIBLE);
            mPwdAlert.setText("不正确的手机号");

        } else {
            // The timer starts before the request is sent, so it runs whether the request later
            // succeeds or fails.
            mPwdGetVcode.startTimer();

            mPwdAlert.setVisibility(View.INVISIBLE);

            String time = StringUtils.getTimeStamp();
            // The token is the md5 of the device IMEI string followed by the timestamp string, so
            // a code request from the same device at a different time gets a different token.
            vPwdToken = StringUtils.md5(StringUtils.getImei(mContext) + time);
            // The signature covers phone, time and the appended constant, in that order. For
            // example, phone "13800000000" and time "1000" hash the string "138000000001000" with
            // the constant appended.
            String sign = StringUtils.md5(phone + time + "YOUR_APP_SECRET");
            OkHttpUtils
                    .post()
                    .url("https://api.sdk.example/sdk2/sdk_sendmsg.php")
                    .addParams("phone", phone)
                    .addParams("type", "2")
                    .addParams("token", vPwdToken)
                    .addParams("time", time)
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // This path also runs from onResponse with a null call and exception
                            // when the reply cannot be read.
                            mPwdAlert.setVisibility(View.VISIBLE);
                            mPwdAlert.setText(ResourceUtil.getResourceId(mContext, "string", "base_network_error"));
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            // Gson returns null for an empty body, and a reply without a result
                            // field leaves result empty; both cases fall through to the
                            // network-error message.
                            UserModel vcodeBean = new Gson().fromJson(response, UserModel.class);
                            if (vcodeBean == null || TextUtils.isEmpty(vcodeBean.result)) {
                                onError(null, null, id);
                                return;
                            }
                            String vcodeFlag = vcodeBean.result;

                            // After the guard above, vcodeFlag is non-empty, and so is the
                            // response it came from, so this branch is taken on every reply that
                            // gets here.
                            if (!TextUtils.isEmpty(response) && !TextUtils.isEmpty(vcodeFlag)) {
                                dismissProgressDialog();
                            }
                            // Only these four result strings produce a message; any other value
                            // leaves the alert unchanged.
                            switch (vcodeFlag) {
                                case "1":
                                    // Posting to the view queues the update on the UI thread
                                    // rather than touching the view directly from the callback.
                                    mPwdAlert.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mPwdAlert.setVisibility(View.VISIBLE);
                                            mPwdAlert.setText(ResourceUtil.getResourceId(mContext, "string", "verify_success"));
                                        }
                                    });


                                    break;
                                case "-1":
                                    mPwdAlert.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mPwdAlert.setVisibility(View.VISIBLE);
                                            mPwdAlert.setText(ResourceUtil.getResourceId(mContext, "string", "verify_fail"));
                                        }
                                    });
                                    break;
                                case "-3":
                                    mPwdAlert.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mPwdAlert.setVisibility(View.VISIBLE);
                                            mPwdAlert.setText(ResourceUtil.getResourceId(mContext, "string", "register_alert_1"));
                                        }
                                    });
                                    break;
                                case "100":
                                    mPwdAlert.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            mPwdAlert.setVisibility(View.VISIBLE);
                                            mPwdAlert.setText(ResourceUtil.getResourceId(mContext, "string", "register_get_back_password_alert_3"));
                                        }
                                    });
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * Looks up the layout and every view by resource name at run time, sets each input's mode and
     * hint text, and wires the three buttons.
     */
    private void initView(final HashMap<String, String> parames) {
        setContentView(ResourceUtil.getResourceId(mContext, "layout", "dialog_getbackpwd"));
        mPwdPhone = findViewById(ResourceUtil.getResourceId(mContext, "id", "pwd_phone"));
        // The phone field uses the phone input mode; the two password fields below use showPW, and
        // the code field uses a plain input with a hint.
        mPwdPhone.showPhone();
        mPwdVcode = findViewById(ResourceUtil.getResourceId(mContext, "id", "pwd_vcode"));
        mPwdVcode.showNormal(mContext.getResources().getString(ResourceUtil.getResourceId(mContext, "string", "verify_code")));

        mPwdFirst = findViewById(ResourceUtil.getResourceId(mContext, "id", "pwd_first"));
        mPwdFirst.showPW(mContext.getResources().getString(ResourceUtil.getResourceId(mContext, "string", "password_register")));
        mPwdAgain = findViewById(ResourceUtil.getResourceId(mContext, "id", "pwd_again"));
        mPwdAgain.showPW(mContext.getResources().getString(ResourceUtil.getResourceId(mContext, "string", "password_again")));
        //找回密码“错误信息”提示框
        mPwdAlert = findViewById(ResourceUtil.getResourceId(mContext, "id", "pwd_alert"));
        mPwdGetVcode = findViewById(ResourceUtil.getResourceId(mContext, "id", "pwd_get_vcode"));
        mPwdGetVcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only triggers the request; the phone check and the timer start happen
                // inside getVerCode.
                getVerCode();
            }
        });
        mPwdSubmit = findViewById(ResourceUtil.getResourceId(mContext, "id", "pwd_submit"));
        mPwdSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // parames is the map given to the constructor, forwarded unchanged.
                submitPw(parames);
            }
        });
        mPwdCancel = findViewById(ResourceUtil.getResourceId(mContext, "id", "pwd_cancel"));
        mPwdCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without sending anything.
                dismiss();
            }
        });
    }

    /**
     * Checks run in a fixed order and only the first failure is shown. For example, a valid phone,
     * a typed code and the passwords "abc123" and "abc124" (both valid alone) pass the first three
     * checks and stop at the mismatch message.
     */
    final void submitPw(final HashMap<String, String> parames) {
        final String phone = mPwdPhone.getText().toString();
        final String passW = mPwdFirst.getText().toString();
        String again = mPwdAgain.getText().toString();
        String vCode = mPwdVcode.getText().toString();

        if (!StringUtils.isMobileNumber(phone)) {
            mPwdAlert.setVisibility(View.VISIBLE);
            mPwdAlert.setText(ResourceUtil.getResourceId(mContext, "string", "register_get_back_password_alert_2"));

        } else if (TextUtils.isEmpty(vCode)) {
            mPwdAlert.setVisibility(View.VISIBLE);
            mPwdAlert.setText(ResourceUtil.getResourceId(mContext, "string", "register_get_back_password_alert_6"));
        } else if (!StringUtils.isValidPassword(passW) || !StringUtils.isValidPassword(again)) {
            mPwdAlert.setVisibility(View.VISIBLE);
            mPwdAlert.setText(ResourceUtil.getResourceId(mContext, "string", "register_get_back_password_alert_7"));
        } else if (!passW.equals(again)) {
            mPwdAlert.setVisibility(View.VISIBLE);
            mPwdAlert.setText(ResourceUtil.getResourceId(mContext, "string", "register_get_back_password_alert_8"));
        } else if (TextUtils.isEmpty(vPwdToken)) {
            mPwdAlert.setVisibility(View.VISIBLE);
            mPwdAlert.setText(ResourceUtil.getResourceId(mContext, "string", "verify_click"));
        } else {


            String time = StringUtils.getTimeStamp();

            // This signature covers phone, password, time and the constant; the code and the token
            // are sent but are not part of it.
            String sign = StringUtils.md5(phone + passW + time + "YOUR_APP_SECRET");
            // The progress dialog opened here is closed in both callbacks, so any reply or failure
            // clears it.
            showProgressDialog(mContext);
            OkHttpUtils
                    .post()
                    .url("https://api.sdk.example/sdk2/sdk_findpw.php")
                    .addParams("phone", phone)
                    .addParams("code", vCode)
                    .addParams("time", time)
                    .addParams("password", passW)
                    .addParams("token", vPwdToken)
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            dismissProgressDialog();

                            mPwdAlert.post(new Runnable() {
                                @Override
                                public void run() {
                                    mPwdAlert.setVisibility(View.VISIBLE);
                                    mPwdAlert.setText(ResourceUtil.getResourceId(mContext, "string", "base_network_error"));
                                }
                            });
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            // An unreadable body or a missing result is handled the same way as a
                            // failed request: progress is dismissed and the network-error text is
                            // shown.
                            UserModel userBean = new Gson().fromJson(response, UserModel.class);
                            if (userBean == null || TextUtils.isEmpty(userBean.result)) {
                                onError(null, null, id);
                                return;
                            }
                            String userFlag = userBean.result;
                            if (!TextUtils.isEmpty(response) && !TextUtils.isEmpty(userFlag)) {
                                dismissProgressDialog();
                            }


                            // Only "1" leaves the dialog; every other listed code keeps it open
                            // with a message, and unlisted codes change nothing on screen.
                            switch (userFlag) {
                                case "1":
                                    Toast.makeText(mContext, ResourceUtil.getResourceId(mContext, "string", "get_back_password_sucess"), Toast.LENGTH_SHORT).show();
                                    // The phone is stored under the key "phone" before the login
                                    // starts, so it is saved even if that login later fails.
                                    SpUtil.putString(mContext, "phone", phone);

                                    // A new LoginDialog is created only to run doLogin with the
                                    // phone and the new password, using the same params and
                                    // listener; finishDialog then closes this dialog.
                                    LoginDialog loginDialog = new LoginDialog(mContext, parames, mUserInfoListener);
                                    loginDialog.doLogin(phone, passW, parames, mUserInfoListener);
                                    finishDialog(mActivity);
                                    break;
                                case "-1":
                                    mPwdAlert.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            mPwdAlert.setVisibility(View.VISIBLE);
                                            mPwdAlert.setText(ResourceUtil.getResourceId(mContext, "string", "get_back_password_fail"));
                                        }
                                    });
                                    break;
                                // Reuses the same message that the empty-code check in the
                                // validation above shows.
                                case "-2":

                                    mPwdAlert.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            mPwdAlert.setVisibility(View.VISIBLE);
                                            mPwdAlert.setText(ResourceUtil.getResourceId(mContext, "string", "register_get_back_password_alert_6"));
                                        }
                                    });
                                    break;
                                case "-3":
                                    mPwdAlert.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            mPwdAlert.setVisibility(View.VISIBLE);
                                            mPwdAlert.setText(ResourceUtil.getResourceId(mContext, "string", "register_get_back_password_alert_9"));
                                        }
                                    });
                                    break;
                                case "100":
                                    mPwdAlert.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            mPwdAlert.setVisibility(View.VISIBLE);
                                            mPwdAlert.setText(ResourceUtil.getResourceId(mContext, "string", "get_back_password_alert_1"));
                                        }
                                    });
                                    break;

                            }
                        }
                    });

        }

    }

}
