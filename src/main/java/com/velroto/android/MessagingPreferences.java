/*
 * Holds a static COMPLETE flag plus two string keys about registration status.
 */
package com.velroto.android;

public class MessagingPreferences {
    public static boolean COMPLETE = false;

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
