// Stand-in for the U8 plug-in framework's user plug-in base class (not served): the methods BesTVUser
// overrides, doing nothing by default.
package com.u8.sdk;

import java.util.Map;

public abstract class U8UserAdapter {

	public void login() {
	}

	public void logout() {
	}

	public void exit() {
	}

	public void recover(String strValue) {
	}

	public boolean isSupportMethod(String methodName) {
		return false;
	}

	public Map<String, String> loginResultToMap(String strValue) {
		return null;
	}
}
