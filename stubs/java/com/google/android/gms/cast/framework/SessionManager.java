// Stand-in for the Google Cast framework's SessionManager: no cast device is ever found, so there
// is never a current session.
package com.google.android.gms.cast.framework;

public class SessionManager {

    SessionManager() {
    }

    /** Always null: no session is ever started. */
    public CastSession getCurrentCastSession() {
        return null;
    }

    /** Nothing to end. */
    public void endCurrentSession(boolean stopCasting) {
    }
}
