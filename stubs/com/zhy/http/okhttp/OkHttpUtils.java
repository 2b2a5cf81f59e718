// Stand-in for okhttputils (com.zhy.http.okhttp), which is not served: the form and string posts the SDK
// makes, run with okhttp3, their callbacks delivered on the main looper as the library does.
// initClient sets the client every request goes through.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {

	private static OkHttpClient client = new OkHttpClient();

	/**
	 * Replaces the client on every call, unlike okhttputils, whose initClient sets the client only
	 * on its first call and returns the OkHttpUtils instance; later calls there keep the first
	 * client.
	 */
	public static void initClient(OkHttpClient okHttpClient) {
		client = okHttpClient;
	}

	public static PostFormBuilder post() {
		return new PostFormBuilder();
	}

	public static PostStringBuilder postString() {
		return new PostStringBuilder();
	}

	static abstract class Builder<T extends Builder<T>> {
		String url;
		final Headers.Builder headers = new Headers.Builder();

		@SuppressWarnings("unchecked")
		public T url(String url) {
			this.url = url;
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		public T addHeader(String name, String value) {
			headers.add(name, value);
			return (T) this;
		}

		abstract RequestBody body();

		public RequestCall build() {
			return new RequestCall(new Request.Builder().url(url).headers(headers.build()).post(body()).build());
		}
	}

	public static class PostFormBuilder extends Builder<PostFormBuilder> {
		private final FormBody.Builder form = new FormBody.Builder();

		public PostFormBuilder addParams(String name, String value) {
			form.add(name, value);
			return this;
		}

		RequestBody body() {
			return form.build();
		}
	}

	public static class PostStringBuilder extends Builder<PostStringBuilder> {
		private String content;

		public PostStringBuilder content(String content) {
			this.content = content;
			return this;
		}

		RequestBody body() {
			return RequestBody.create(MediaType.parse("text/plain;charset=utf-8"), content);
		}
	}

	public static class RequestCall {
		private final Request request;

		RequestCall(Request request) {
			this.request = request;
		}

		public void execute(final StringCallback callback) {
			final Handler main = new Handler(Looper.getMainLooper());
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(final Call call, final IOException e) {
					main.post(new Runnable() {
						public void run() {
							callback.onError(call, e, 0);
						}
					});
				}

				@Override
				public void onResponse(final Call call, Response response) throws IOException {
					final int code = response.code();
					final String body = response.body().string();
					main.post(new Runnable() {
						public void run() {
							if (code >= 200 && code < 300)
								callback.onResponse(body, 0);
							else
								callback.onError(call, new IOException("request failed , reponse's code is : " + code), 0);
						}
					});
				}
			});
		}
	}
}
