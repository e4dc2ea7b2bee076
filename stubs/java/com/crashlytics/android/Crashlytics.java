// Stand-in for Crashlytics (com.crashlytics.android), which is not served here: a kit that only
// logs, so nothing is ever reported.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    /** Logged, not reported. */
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "Reported", throwable);
    }
}
