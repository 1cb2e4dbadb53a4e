// Stand-in for the attribution SDK's deferred-deeplink listener (not served by any registry).
package com.mobileapptracker;

public interface MATDeeplinkListener {
    void didReceiveDeeplink(String deeplink);

    void didFailDeeplink(String error);
}
