// Stand-in for the U8 plug-in framework's host (com.u8.sdk.U8SDK), which is not served: it loads the
// channel parameters, creates the user and pay plug-ins they name, hands lifecycle calls to the plug-in's
// activity callback and hands the plug-ins' results on to one listener.
package com.u8.sdk;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStream;
import java.util.Properties;

public class U8SDK {

	public interface Listener {
		void onResult(int code, String msg);

		void onLoginResult(String result);

		void onLogout();

		void onPayResult(PayResult result);

		void onExitCancelled();
	}

	private static U8SDK instance;

	private Activity context;
	private SDKParams sdkParams;
	private Listener listener;
	private U8UserAdapter user;
	private IPay pay;
	private ActivityCallbackAdapter activityCallback = new ActivityCallbackAdapter();

	public static U8SDK getInstance() {
		if (instance == null)
			instance = new U8SDK();
		return instance;
	}

	public boolean init(Activity activity, Listener listener) {
		this.context = activity;
		this.listener = listener;
		try {
			Properties properties = new Properties();
			InputStream in = activity.getAssets().open("sdk_params.properties");
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			sdkParams = new SDKParams(properties);
			user = (U8UserAdapter) newPlugin("U8_UserPlugin");
			pay = (IPay) newPlugin("U8_PayPlugin");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private Object newPlugin(String key) throws Exception {
		return Class.forName(sdkParams.getString(key)).getConstructor(Activity.class).newInstance(context);
	}

	public Activity getContext() {
		return context;
	}

	public SDKParams getSDKParams() {
		return sdkParams;
	}

	public U8UserAdapter getUser() {
		return user;
	}

	public IPay getPay() {
		return pay;
	}

	public void setActivityCallback(ActivityCallbackAdapter callback) {
		this.activityCallback = callback;
	}

	public void onResult(int code, String msg) {
		listener.onResult(code, msg);
	}

	public void onLoginResult(String result, Object extra) {
		listener.onLoginResult(result);
	}

	public void onLogout() {
		listener.onLogout();
	}

	public void onPayResult(PayResult result) {
		listener.onPayResult(result);
	}

	public void onExitCancelled() {
		listener.onExitCancelled();
	}

	public void onStart() {
		activityCallback.onStart();
	}

	public void onResume() {
		activityCallback.onResume();
	}

	public void onPause() {
		activityCallback.onPause();
	}

	public void onStop() {
		activityCallback.onStop();
	}

	public void onRestart() {
		activityCallback.onRestart();
	}

	public void onDestroy() {
		activityCallback.onDestroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		activityCallback.onActivityResult(requestCode, resultCode, data);
	}

	public void onNewIntent(Intent intent) {
		activityCallback.onNewIntent(intent);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		activityCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
