// Stand-in for the Google Cast framework's CastContext (com.google.android.gms.cast.framework),
// which is not served here. A device with no cast device around: its session manager never has a
// session.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

public class CastContext {

    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            // No OptionsProvider is read here, unlike the Cast framework.
            instance = new CastContext();
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /** The routes a cast button offers: cast devices, of which none is ever around. */
    public MediaRouteSelector getMergedSelector() {
        return new MediaRouteSelector.Builder().addControlCategory(CAST_CATEGORY).build();
    }

    static final String CAST_CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST";
}
