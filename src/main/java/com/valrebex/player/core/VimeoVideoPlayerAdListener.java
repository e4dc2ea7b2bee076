package com.valrebex.player.core;

/**
 * Receives the ad events of a {@link VimeoVideoPlayer}, on the main thread.
 */
public interface VimeoVideoPlayerAdListener {

    /**
     * setControlLayer registers the controls for these events.
     */
    void onVideoPlayerAdStarted();

    void onVideoPlayerAdFinished();

    void onVideoPlayerAdError(Exception exception);

    void onVideoPlayerAdSkipped();

    void onVideoPlayerAdTapped();
}
