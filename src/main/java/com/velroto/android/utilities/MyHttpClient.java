package com.velroto.android.utilities;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client of the app's direct server calls (the version check).
 */
public class MyHttpClient extends DefaultHttpClient {

    public MyHttpClient(Context context) {
    }
}
