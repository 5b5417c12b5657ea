/*
 * Stand-in for the Crashlytics crash-reporting SDK, which is not served: the two calls that the
 * app makes write to android.util.Log instead of a reporting service.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }

    private Crashlytics() {
    }
}
