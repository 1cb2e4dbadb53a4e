package com.velroto.android.http;

import android.content.Context;
import android.webkit.WebViewClient;

/**
 * The WebViewClient of the server's pages: with it set, their links load in the app's WebView
 * instead of a browser. Screens override shouldOverrideUrlLoading for links of their own.
 */
public class ZokuWebViewClient extends WebViewClient {

    public ZokuWebViewClient(Context context) {
    }
}
