package com.valrebex.player.chromecast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.valrebex.player.core.PlaybackInfo;

/**
 * Hook for changing what is sent to the Cast Receiver.
 */
public interface CastInterceptor {

    /**
     * Called on a background thread before a
     * {@link com.valrebex.player.core.PlaybackInfo} gets sent over to the Cast Receiver.
     * Implementations may inspect or modify the {@link PlaybackInfo} object
     * before it gets sent over.
     * <p>
     * The {@link PlaybackInfo} can be obtained with {@link Chain#playbackInfo()}.
     * Then {@link Chain#send(PlaybackInfo)} <b>must</b> be called to send the object over.</p>
     *
     * @param chain gives access to the {@link PlaybackInfo} and sends it on
     */
    @WorkerThread
    void intercept(@NonNull Chain chain);

    interface Chain {

        @NonNull
        PlaybackInfo playbackInfo();

        /**
         * Passing null is allowed here. Not calling send at all means nothing gets sent.
         */
        void send(@Nullable PlaybackInfo newInfo);
    }
}
