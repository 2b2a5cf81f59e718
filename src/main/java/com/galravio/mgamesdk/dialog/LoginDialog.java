/*
 * Shows a phone-and-password login dialog, checks the input locally, then posts it with ids from
 * the caller's data map to a login service. The reply is parsed into UserModel, and the outcome is
 * stored in shared preferences through SpUtil, reported to a UserInfoListener and shown in an
 * alert text view. Error and alert updates go through mLoginAlert.post. The constructor builds the
 * views before wiring the clicks. Register and password recovery buttons open other dialogs
 * through DialogManager.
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
import com.galravio.mgamesdk.util.DialogManager;
import com.galravio.mgamesdk.util.LoginUtil;
import com.galravio.mgamesdk.util.ResourceUtil;
import com.galravio.mgamesdk.util.SpUtil;
import com.galravio.mgamesdk.util.StringUtils;
import com.galravio.mgamesdk.view.PaysdkEditText;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

public class LoginDialog extends BaseDialog {

    protected TextView mLoginFreeRegister;
    protected TextView mLoginGetbackpwd;
    protected PaysdkEditText mLoginNum;
    protected PaysdkEditText mLoginPwd;
    protected TextView mLoginAlert;
    protected TextView mLoginBtn;
    /**
     * Receives the login outcome. login hands it to doLogin, so the success and failure branches
     * all report to this same object.
     */
    private UserInfoListener mUserInfoListener;

    public LoginDialog(Context context,HashMap<String,String> dataMap, UserInfoListener userInfoListener) {
        super(context);
        paysdkDismiss = true;
        this.mUserInfoListener = userInfoListener;
        // initView must run before initClick, because initClick attaches listeners to the views
        // that initView looks up.
        initView();
        initClick(dataMap);
    }

    private void initView() {
        // Layout and view ids are resolved by name at runtime through ResourceUtil, so the layout
        // must contain views with every id name looked up below.
        setContentView(ResourceUtil.getResourceId(mContext, "layout", "dialog_login"));

        mLoginNum = findViewById(ResourceUtil.getResourceId(mContext, "id", "login_num"));
        mLoginNum.showPhone();

        mLoginPwd = findViewById(ResourceUtil.getResourceId(mContext, "id", "login_pwd"));
        mLoginPwd.showPW(mContext.getString(ResourceUtil.getResourceId(mContext, "string", "password")));

        mLoginAlert = findViewById(ResourceUtil.getResourceId(mContext, "id", "login_alert"));

        mLoginBtn = findViewById(ResourceUtil.getResourceId(mContext, "id", "login_btn"));

        mLoginFreeRegister = findViewById(ResourceUtil.getResourceId(mContext, "id", "login_free_register"));
        mLoginGetbackpwd = findViewById(ResourceUtil.getResourceId(mContext, "id", "login_getbackpwd"));
    }

    /**
     * Checks run in order, and the first failing one shows its message in mLoginAlert and stops.
     * Only input that passes both the mobile-number and the password check reaches doLogin.
     * Example: phone "123" fails isMobileNumber and shows login_alert_3 without any request.
     */
    final void login(HashMap<String,String> dataMap) {
        String phone = mLoginNum.getText().toString();
        String pwd = mLoginPwd.getText().toString();

        if (!StringUtils.isNotEmpty(phone) && !StringUtils.isEmpty(pwd)) {
            mLoginAlert.setVisibility(View.VISIBLE);
            mLoginAlert.setText(ResourceUtil.getResourceId(mContext, "string", "login_alert_4"));
        } else if (!StringUtils.isMobileNumber(phone)) {
            mLoginAlert.setVisibility(View.VISIBLE);
            mLoginAlert.setText(ResourceUtil.getResourceId(mContext, "string", "login_alert_3"));
        } else if (!StringUtils.isValidPassword(pwd)) {
            mLoginAlert.setVisibility(View.VISIBLE);
            mLoginAlert.setText(ResourceUtil.getResourceId(mContext, "string", "login_alert_2"));
        } else {
            // The phone is stored before the request, so it stays saved even when the server
            // rejects the login. PayCoinDialog reads this same "phone" key.
            SpUtil.putString(mContext, "phone", phone);
            doLogin(phone,pwd,dataMap,mUserInfoListener);
        }
    }

    /**
     * 具体的登陆
     */
    public void doLogin(final String phone , final String password , HashMap<String,String> dataMap,final UserInfoListener userInfoListener){
        // Values come from the map given to the constructor; a missing key yields null.
        String callbackUrl = dataMap.get("callbackurl");
        String appId = dataMap.get("app_id");
        String devId = dataMap.get("dev_id");

        // 开启过渡进度Dialog
        showProgressDialog(mContext);

        OkHttpUtils.post().url("https://login.example/sdk2/sdk_login.php")
                .addParams("phone", phone)
                .addParams("password", password)
                .addParams("callbackurl", callbackUrl)
                .addParams("appid", appId)
                .addParams("devId", devId)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Failure resets the stored login flag. The call and exception arguments
                        // are not read, which is why onResponse can call this method with nulls.
                        SpUtil.putBoolean(mContext, LoginUtil.LOGIN_STATUS_KEY, false);
                        dismissProgressDialog();
                        // The alert is changed through post, so the update runs on the view's UI
                        // thread.
                        mLoginAlert.post(new Runnable() {
                            @Override
                            public void run() {
                                mLoginAlert.setVisibility(View.VISIBLE);
                                mLoginAlert.setText(ResourceUtil.getResourceId(mContext, "string", "base_network_error"));
                            }
                        });
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        UserModel model = new Gson().fromJson(response, UserModel.class);
                        // A reply that does not parse, or has no result, is handled exactly like a
                        // network error.
                        if (model == null || TextUtils.isEmpty(model.result)) {
                            onError(null, null, id);
                            return;
                        }
                        String result = model.result;
                        String userid = model.userid;
                        // Result is already known to be non-empty here, so the dismissal depends
                        // only on the response text.
                        if (!TextUtils.isEmpty(response) && !TextUtils.isEmpty(result)) {
                            dismissProgressDialog();
                        }
                        // Only "1", "-1" and "100" are handled. Any other result leaves the alert,
                        // the listener and the stored flags unchanged.
                        switch (result) {
                            case "1":
                                // Example: a reply with result "1" stores the phone and user id
                                // and sets the login flag true. It then tells the listener, shows
                                // a toast and closes the dialog through finishDialog.
                                SpUtil.putString(mContext, "phone", phone);
                                userInfoListener.getLoginStatus(true);
                                userInfoListener.getUserid(userid);
                                SpUtil.putBoolean(mContext, LoginUtil.LOGIN_STATUS_KEY, true);
                                SpUtil.putString(mContext, LoginUtil.USER_ID_KEY,userid);
                                Toast.makeText(mContext, ResourceUtil.getResourceId(mContext, "string", "login_success"), Toast.LENGTH_SHORT).show();
                                finishDialog(mActivity);
                                break;
                            case "-1":
                                mLoginAlert.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLoginAlert.setVisibility(View.VISIBLE);
                                        mLoginAlert.setText(ResourceUtil.getResourceId(mContext, "string", "login_alert_2"));
                                    }
                                });
                                // The listener is told the login failed, yet the reply's user id,
                                // possibly null, is still passed on and stored.
                                userInfoListener.getLoginStatus(false);
                                userInfoListener.getUserid(userid);
                                SpUtil.putBoolean(mContext, LoginUtil.LOGIN_STATUS_KEY, false);
                                SpUtil.putString(mContext, LoginUtil.USER_ID_KEY,userid);
                                break;
                            // Same as the "-1" branch, except that the alert shows login_alert_1.
                            case "100":
                                mLoginAlert.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLoginAlert.setVisibility(View.VISIBLE);
                                        mLoginAlert.setText(ResourceUtil.getResourceId(mContext, "string", "login_alert_1"));
                                    }
                                });
                                userInfoListener.getLoginStatus(false);
                                userInfoListener.getUserid(userid);
                                SpUtil.putBoolean(mContext, LoginUtil.LOGIN_STATUS_KEY, false);
                                SpUtil.putString(mContext, LoginUtil.USER_ID_KEY,userid);
                                break;
                        }

                    }
                });
    }

    /**
     * The map is captured by the login button's listener, so every tap builds its request from the
     * same constructor data.
     */
    public void initClick(final HashMap<String, String> dataMap) {
        //登录
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(dataMap);
            }
        });

        //注册
        mLoginFreeRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showRegisterDialog(mContext);
            }
        });

        //找回密码
        mLoginGetbackpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showGetBackPWDDialog(mContext);
            }
        });
    }

}
