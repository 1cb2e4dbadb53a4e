package com.velroto.android.appdata;

import java.util.HashMap;
import java.util.Map;

public class FlurryConstants {

    // Event parameters for FlurryAgent.logEvent, given as key, value, key, value...
    public static Map<String, String> params(String... keyValuePairs) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            params.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return params;
    }
}
