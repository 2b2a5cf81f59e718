// Stand-in for the U8 plug-in framework's pay plug-in interface (not served).
package com.u8.sdk;

public interface IPay {

	boolean isSupportMethod(String methodName);

	void pay(PayParams payParams);
}
