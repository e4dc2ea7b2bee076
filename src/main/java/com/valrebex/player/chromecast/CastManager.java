package com.valrebex.player.chromecast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.valrebex.player.core.PlaybackInfo;

/**
 * The Google Cast session as the player sees it: whether a receiver is connected, what it plays,
 * and disconnecting from it.
 */
public class CastManager {

    private final CastContext castContext;

    @Nullable private PlaybackInfo playbackInfo;

    public CastManager(@NonNull Context context) {
        castContext = CastContext.getSharedInstance(context);
    }

    public boolean isConnected() {
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        return session != null && session.isConnected();
    }

    /** What the receiver plays, or null when no receiver is connected. */
    @Nullable
    public PlaybackInfo getPlaybackInfo() {
        // While no receiver is connected, callers get null whatever playbackInfo holds.
        return isConnected() ? playbackInfo : null;
    }

    /** Ends the cast session, so playback stops on the receiver. */
    public void disconnect() {
        // true asks the receiver to stop playing, not only to leave the session.
        castContext.getSessionManager().endCurrentSession(true);
        playbackInfo = null;
    }
}
