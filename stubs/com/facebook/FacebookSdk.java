package com.facebook;

/*
 * Stand-in for the Facebook SDK, which is not served here: its set-up; nothing is sent anywhere.
 */

import android.content.Context;

public final class FacebookSdk {

    private static String applicationId;

    public static void setApplicationId(String applicationId) {
        FacebookSdk.applicationId = applicationId;
    }

    public static void sdkInitialize(Context context) {
    }
}
