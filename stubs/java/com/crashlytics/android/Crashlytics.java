// Stand-in for Crashlytics (Fabric), which can't be had here: what the app reports is only logged.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {}

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "Reported", throwable);
    }
}
