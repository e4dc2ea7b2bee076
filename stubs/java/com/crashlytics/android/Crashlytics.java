// Stand-in for Crashlytics (com.crashlytics.android), which is not served here: a kit that only
// logs, so nothing is ever reported.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
