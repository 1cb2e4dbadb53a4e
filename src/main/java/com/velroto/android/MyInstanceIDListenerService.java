/*
 * Responds to each instance ID token refresh by starting RegistrationIntentService with a plain
 * intent, so that service runs again.
 */
package com.velroto.android;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = "INSTANCE_ID_SERVICE";

    /**
     * Starts the RegistrationIntentService whenever the token is refreshed.
     */
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
