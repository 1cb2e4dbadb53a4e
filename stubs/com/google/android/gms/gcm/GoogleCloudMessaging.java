// Stand-in for Google Cloud Messaging's GoogleCloudMessaging (not served): MainActivity only names the type.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
