/*
 * Shows the server's bug report page in a WebView under a toolbar, with JavaScript turned on and
 * page handling done by ZokuWebViewClient.
 */
package com.velroto.android;

import android.os.Bundle;
import android.webkit.WebView;

import com.velroto.android.http.NetworkTask;
import com.velroto.android.http.ZokuWebViewClient;

public class ReportAProblemActivity extends ZokuActivity 
{
    public final String TAG = ReportAProblemActivity.class.getCanonicalName();
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reportaproblem);
        setActionBarToView(R.id.toolbar_reportAProblem);

        WebView myWebView = (WebView) findViewById(R.id.reportProbWebview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // The address is the shared NetworkTask.endpoint base with /bugreport added, read each
        // time the activity is created.
        final String endpoint = NetworkTask.endpoint + "/bugreport";
        // The client is set before loadUrl, so the very first page load already goes through it.
        myWebView.setWebViewClient(new ZokuWebViewClient(this));
        myWebView.loadUrl(endpoint);
    }
}
