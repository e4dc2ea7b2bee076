package tv.vhx.video

import java.util.concurrent.TimeoutException

/**
 * Retry action for the error view; picks a recovery path from the cast state and the error type.
 */
internal class VideoDetailFragmentSetupViewsAction(
    private val fragment: VideoDetailFragment
) : Function0<Unit> {
    override fun invoke() {
        fragment.hideErrorMessage()

        val errorType = fragment.videoErrorView?.errorType
        // A timeout always takes the full reload path below, never a plain retry.
        val isTimeoutError = errorType == VideoErrorView.ErrorType.TIMEOUT

        if (fragment.isConnectedToChromecast) {
            // Disconnect from Chromecast.
            fragment.getCastManager()?.disconnect()
        } else if (!fragment.started && !isTimeoutError) {
            // The video is not active in any way, start it up.
            fragment.startPlayer()
        } else if ((fragment.player?.playbackInfo?.url != null) && !isTimeoutError) {
            // The video was started previously and the error is not a timeout.
            fragment.player?.retry()
        } else {
            // Re-load the video and start playback, reporting a timeout if it does not start in time.
            fragment.started = false
            // Nothing is reloaded, and no timeout is set, when there is no playback info.
            fragment.player?.playbackInfo?.let {
                fragment.player?.loadVideo(it)
                fragment.player?.startPlayback()

                // If playback has not started within startPlaybackTimeout, a TimeoutException is
                // reported to the player controls.
                fragment.timeoutHandler.postDelayed(Runnable { fragment.player?.controls?.onVideoPlayerError(TimeoutException()) },
                        fragment.getStartPlaybackTimeout())
            }
        }
    }
}
