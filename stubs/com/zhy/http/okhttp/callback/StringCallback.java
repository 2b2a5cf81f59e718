// Stand-in for okhttputils' StringCallback (com.zhy.http.okhttp, not served): the answer of a request as
// text, or the error when there was no answer or it was not a success; called on the main looper.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

/**
 * Unlike okhttputils, this has no onBefore, onAfter or inProgress hooks.
 */
public abstract class StringCallback {

	public abstract void onError(Call call, Exception e, int id);

	public abstract void onResponse(String response, int id);
}
