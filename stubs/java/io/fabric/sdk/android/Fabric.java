// Stand-in for Fabric (io.fabric.sdk.android), which is not served here: starting kits only logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private Fabric() {
    }

    /**
     * Returns nothing here; the real Fabric.with returns the Fabric instance.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) Log.i("Fabric", "started (stand-in): " + kit.getClass().getSimpleName());
    }
}
