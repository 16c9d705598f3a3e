package com.facebook.appevents;

/*
 * Stand-in for the Facebook SDK, which is not served here: its app-events logger; nothing is sent anywhere.
 */

import android.app.Application;

public final class AppEventsLogger {

    public static void activateApp(Application application) {
    }
}
