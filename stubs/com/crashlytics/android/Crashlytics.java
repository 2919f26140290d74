/*
 * Stand-in for the crash-report service, which is not served by any registry: it keeps the two
 * calls the app makes and writes what would be reported to the log instead of sending it.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static Context context;

    private Crashlytics() {
    }

    public static void start(Context appContext) {
        context = appContext;
        Log.i(TAG, "crash reporting started for " + appContext.getPackageName());
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, context == null ? "not started" : "reported", throwable);
    }
}
