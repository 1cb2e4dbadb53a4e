package com.velroto.android;

/**
 * The service the push service hands a new token to: keeps it for the server calls, then
 * registers it as MyInstanceIDListenerService does.
 */
public class ZokuFirebaseInstanceIDService extends MyInstanceIDListenerService {
    public static String refreshedToken;

    @Override
    public void onTokenRefresh() {
        refreshedToken = getToken();
        super.onTokenRefresh();
    }
}
