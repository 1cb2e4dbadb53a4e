// Stand-in for the attribution SDK's tracker (an outside attribution service, not served by any
// registry). It measures nothing and knows no deferred deeplink, so it reports none.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

public class MobileAppTracker {
    private static MobileAppTracker instance;

    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        if (instance == null) {
            instance = new MobileAppTracker();
        }
        return instance;
    }

    public void checkForDeferredDeeplink(MATDeeplinkListener listener) {
        listener.didFailDeeplink("No deferred deeplink");
    }

    public void setReferralSources(Activity activity) {
    }

    public void measureSession() {
    }
}
