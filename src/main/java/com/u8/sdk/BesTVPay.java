/*
 * Payment adapter that claims support for every method and forwards each payment to the shared
 * BesTVSDK instance.
 */
package com.u8.sdk;

import android.app.Activity;

public class BesTVPay implements IPay {

	public BesTVPay(Activity context) {
		//Nothing to do
	}

	@Override
	public boolean isSupportMethod(String methodName) {
		return true;
	}

	@Override
	public void pay(PayParams payParams) {
		BesTVSDK.getInstance().pay(payParams);
	}

}
