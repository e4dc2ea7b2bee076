package com.valrebex.player.core;

import androidx.annotation.Nullable;

/**
 * Receives the playback events of a {@link VimeoVideoPlayer}, on the main thread. Times are in
 * milliseconds.
 */
public interface VimeoVideoPlayerListener {

    /** The media of a {@link PlaybackInfo} has been handed to the player. */
    void onVideoLoaded();

    /** A {@link PlaybackInfo} is being loaded (its URL is being fetched). */
    void onLoadingVideo();

    /** Playback started for the first time since the video was loaded. */
    void onVideoPlayerStarted();

    /**
     * Pause and resume are sent only after onVideoPlayerStarted for the load, once for each play
     * request change.
     */
    void onVideoPlayerPaused();

    void onVideoPlayerResumed();

    /** Playback reached the end of the media. */
    void onVideoPlayerFinished();

    /**
     * The position after the seek, in milliseconds.
     */
    void onVideoPlayerSeeked(long newTimecode);

    /**
     * A failed URL fetch or a playback error from ExoPlayer.
     */
    void onVideoPlayerError(@Nullable Exception exception);

    /** Called regularly while the content plays, with its current position. */
    void onVideoPlayerProgress(long currentTimecode);

    /** The media's tracks are known, so {@link VimeoVideoPlayer#getTextTracks()} is complete. */
    void onTracksLoaded();

    /** The index in {@link VimeoVideoPlayer#getTextTracks()} of the shown track, or -1 for none. */
    void onSubtitleTrackChanged(int currentSubtitleTrackIndex);

    /**
     * Paired with onVideoPlayerFinishedBuffering, one of each per buffering spell.
     */
    void onVideoPlayerStartedBuffering();

    void onVideoPlayerFinishedBuffering();

    void onCastStateChanged(boolean isCasting);

    void onFullscreenStateChanged(boolean isFullscreen);
}
