/*
 * Shows a URL passed in an intent extra in a full-screen WebView with JavaScript on. startActivity
 * builds that intent, and onCreate reads the URL back under the same key.
 */
package com.galravio.mgamesdk.net.h5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 显示H5页面(协议、游戏中心、支付页)
 */
public class WebViewActivity extends Activity {

    /**
     * Extra key written by startActivity and read by onCreate.
     */
    private static final String URL = "url";

    private WebView mWebView;

    public static void startActivity(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built in code, so no layout resource is needed.
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 页面内的跳转留在本WebView中
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);

        // Loads whatever string startActivity stored under the URL key.
        mWebView.loadUrl(getIntent().getStringExtra(URL));
    }
}
