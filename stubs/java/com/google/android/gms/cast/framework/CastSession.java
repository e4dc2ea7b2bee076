// Stand-in for the Google Cast framework's CastSession: the type of a session, of which the
// stand-in SessionManager never has one.
package com.google.android.gms.cast.framework;

public class CastSession {

    CastSession() {
    }

    public boolean isConnected() {
        // Always false here; the real CastSession reports whether the session is connected.
        return false;
    }
}
