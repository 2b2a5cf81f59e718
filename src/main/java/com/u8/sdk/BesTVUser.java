/*
 * User adapter that forwards login, logout, recover, exit and result parsing to the shared
 * BesTVSDK instance. Constructing it runs initSDK with U8SDK's parameters, so the adapter must be
 * created before any login.
 */
package com.u8.sdk;

import android.app.Activity;

import com.u8.sdk.utils.Arrays;

import java.util.Map;

public class BesTVUser extends U8UserAdapter {
	
	/**
	 * isSupportMethod returns true only for these four names.
	 */
	private String[] supportedMethods = new String[] {"login", "recover", "logout", "exit"};

	public BesTVUser(Activity context) {
		BesTVSDK.getInstance().initSDK(U8SDK.getInstance().getSDKParams());
	}

	@Override
	public void exit() {
		BesTVSDK.getInstance().exit();
	}

	@Override
	public boolean isSupportMethod(String methodName) {
		return Arrays.contain(supportedMethods, methodName);
	}

	@Override
	public void login() {
		BesTVSDK.getInstance().login();
	}

	@Override
	public Map<String, String> loginResultToMap(String strValue) {
		return BesTVSDK.getInstance().loginResultToMap(strValue);
	}
	
	@Override
	public void logout() {
		BesTVSDK.getInstance().logout();
	}

	@Override
	public void recover(String strValue) {
		BesTVSDK.getInstance().recover(strValue);
	}

}
