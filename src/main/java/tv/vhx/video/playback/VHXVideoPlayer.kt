/*
 * Wraps the Vimeo player and registers itself as its own player and ad listener, then passes those
 * events on to a set of VHXVideoPlayerListener callbacks. The callbacks also flip the loading,
 * buffering and ad flags that callers can read but not set. While content plays, progress
 * callbacks save the play position every ten seconds and count a view once per video when 90% has
 * been watched. Cast changes are passed on too, and the player is removed when casting stops while
 * its view is hidden.
 */
package tv.vhx.video.playback

import android.content.Context
import android.content.DialogInterface
import android.media.MediaCodec
import androidx.appcompat.app.AlertDialog
import android.widget.FrameLayout

import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerAdListener
import com.valrebex.player.core.VimeoVideoPlayerListener

import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.model.PlayState

class VHXVideoPlayer(context: Context, parentView: FrameLayout) : VimeoVideoPlayer(context, parentView), VimeoVideoPlayerListener, VimeoVideoPlayerAdListener {

    interface VHXVideoPlayerListener {
        fun onContentStarted()
        fun onContentPaused()
        fun onContentResumed()
        fun onContentFinished()
        fun onAdStarted()
        fun onAdFinished()
        fun onStartedLoadingVideo()
        fun onCastStateChanged(isCasting: Boolean)
        fun onDecryptionError()
    }

    /**
     * Being a set, a listener added twice is notified once, and the order of notification is not
     * defined.
     */
    private val vhxVideoPlayerListeners = HashSet<VHXVideoPlayerListener>()

    private var lastTimecode: Long = 0

    var isLoadingVideo = false
        private set

    var isBuffering = false
        private set

    var isPlayingAds = false
        private set

    /**
     * Reading gives null when the current control layer is not a VimeoPlayerControls, because of
     * the safe cast.
     */
    var controls: VimeoPlayerControls?
        get() = getControlLayer() as? VimeoPlayerControls
        set(controls) = setControlLayer(controls)

    /**
     * Read and written only inside synchronized(this) in onVideoPlayerProgress, which keeps it at
     * one count per video.
     */
    internal var lastViewCountVideoId: Long = 0  // Id of the last video whose view was counted.

    /**
     * Registering here means this instance receives its own player and ad callbacks from
     * construction on, before any video is loaded.
     */
    init {
        addVideoPlayerListener(this)
        addVideoPlayerAdListener(this)
        vimeoAnalyticsListener = AnalyticsClient.vimeoAnalyticsListener
    }

    /**
     * Listeners hear onStartedLoadingVideo only after the superclass has accepted the new playback
     * info.
     */
    override fun loadVideo(playbackInfo: PlaybackInfo) {
        super.loadVideo(playbackInfo)

        for (listener in vhxVideoPlayerListeners) {
            listener.onStartedLoadingVideo()
        }
    }

    /**
     * Loads the video currently known to the cast manager and notifies listeners that content has started.
     */
    fun syncWithCast() {
        // If there is no cast manager or it has no playback info, nothing loads, but the loading
        // flag is still cleared and onContentStarted still fires; super.loadVideo skips the
        // onStartedLoadingVideo broadcast.
        castManager?.let { castManager ->
            castManager.getPlaybackInfo()?.let { playbackInfo ->
                super.loadVideo(playbackInfo)
            }
        }

        isLoadingVideo = false

        for (listener in vhxVideoPlayerListeners) {
            listener.onContentStarted()
        }
    }

    fun addListener(listener: VHXVideoPlayerListener) {
        vhxVideoPlayerListeners.add(listener)
    }

    fun removeListener(listener: VHXVideoPlayerListener) {
        vhxVideoPlayerListeners.remove(listener)
    }


    /**
     * VimeoVideoPlayerAdListener
     */

    override fun onVideoPlayerAdStarted() {
        for (listener in vhxVideoPlayerListeners) {
            listener.onAdStarted()
        }

        // The flag changes after the loop, so listeners reading isPlayingAds inside onAdStarted
        // still see false.
        isPlayingAds = true
    }

    override fun onVideoPlayerAdFinished() {
        for (listener in vhxVideoPlayerListeners) {
            listener.onAdFinished()
        }

        // Likewise, listeners inside onAdFinished still see isPlayingAds as true.
        isPlayingAds = false
    }

    override fun onVideoPlayerAdError(exception: Exception) {
        // Nothing to do.
    }

    /**
     * A skipped ad ends as a finished one does.
     */
    override fun onVideoPlayerAdSkipped() {
        for (listener in vhxVideoPlayerListeners) {
            listener.onAdFinished()
        }

        isPlayingAds = false
    }

    override fun onVideoPlayerAdTapped() {
        // Nothing to do.
    }


    /**
     * VimeoVideoPlayerListener
     */

    override fun onVideoLoaded() {
        // Nothing to do.
    }

    override fun onLoadingVideo() {
        // Cleared again by onVideoPlayerStarted, onVideoPlayerError or syncWithCast.
        isLoadingVideo = true
    }

    override fun onVideoPlayerStarted() {
        isLoadingVideo = false

        for (listener in vhxVideoPlayerListeners) {
            listener.onContentStarted()
        }
    }

    override fun onVideoPlayerPaused() {
        for (listener in vhxVideoPlayerListeners) {
            listener.onContentPaused()
        }
    }

    override fun onVideoPlayerResumed() {
        for (listener in vhxVideoPlayerListeners) {
            listener.onContentResumed()
        }
    }

    override fun onVideoPlayerFinished() {
        for (listener in vhxVideoPlayerListeners) {
            listener.onContentFinished()
        }
    }

    override fun onVideoPlayerSeeked(newTimecode: Long) {
        // Nothing to do.
    }

    override fun onVideoPlayerError(exception: Exception?) {
        isLoadingVideo = false

        // Only errors caused by a CryptoException show the dialog; any other error, or a null
        // exception, just clears the loading flag.
        if (exception?.cause is MediaCodec.CryptoException) {
            AlertDialog.Builder(context).setTitle(R.string.video_drm_error_title).setMessage(R.string.video_drm_error_description).setPositiveButton(R.string.info_dialog_dismiss) { dialog, _ ->
                for (listener in vhxVideoPlayerListeners) {
                    // Listeners hear onDecryptionError only when the user presses the dismiss
                    // button, not when the error happens.
                    listener.onDecryptionError()
                }
                dialog.dismiss()
            }.show()
        }
    }

    override fun onVideoPlayerProgress(currentTimecode: Long) {
        // With no playback info, neither the play state nor the view count is touched.
        playbackInfo?.let { playbackInfo ->
            var currentTimecodeInSeconds = TimeUnit.MILLISECONDS.toSeconds(currentTimecode)

            // Example: a callback at 20400 ms gives 20 s, which is a multiple of 10 and differs
            // from lastTimecode, so an entry is saved; a later callback at 20900 ms is also 20 s
            // and is skipped. Live streams are never logged.
            if (!isLive && currentTimecodeInSeconds != lastTimecode && currentTimecodeInSeconds % 10 == 0L) {
                // Log our play state every 10 seconds
                lastTimecode = currentTimecodeInSeconds

                // The entry gets the timecode in milliseconds, not the rounded seconds.
                PlayState.createEntry(playbackInfo.videoId, currentTimecode, videoDuration)
            }

            // Mark video as watched on 90% watch
            synchronized(this) {
                // Example: with a duration of 600000 and a timecode of 540000 the ratio is 0.9, so
                // the view is counted. Checking videoDuration > 0 avoids dividing by zero.
                if (lastViewCountVideoId != playbackInfo.videoId && videoDuration > 0 && currentTimecode.toFloat() / videoDuration >= 0.9) {
                    // The id is set under the lock before the count runs off the calling thread,
                    // so later progress callbacks can't start another count for the same video.
                    lastViewCountVideoId = playbackInfo.videoId
                    // Copied into a local so the thread counts this video even if the field
                    // changes before it runs.
                    val videoId = lastViewCountVideoId
                    thread {
                        VHXApplication.preferences.increaseVideoViews(videoId)
                    }
                }
            }
        }
    }

    override fun onTracksLoaded() {
        // Nothing to do.
    }

    override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) {
        // Nothing to do.
    }

    override fun onVideoPlayerStartedBuffering() {
        isBuffering = true
    }

    override fun onVideoPlayerFinishedBuffering() {
        isBuffering = false
    }

    override fun onCastStateChanged(isCasting: Boolean) {
        if (!isCasting) {
            // Only a stop of casting can remove the player; starting a cast never does.
            if (!parentView.isShown) {
                // Casting stopped while the player view is not visible, so remove the player.
                removeVideoPlayer()
            }
        }

        // Listeners are told in both cases, after any removal has been done.
        for (listener in vhxVideoPlayerListeners) {
            listener.onCastStateChanged(isCasting)
        }
    }

    override fun onFullscreenStateChanged(isFullscreen: Boolean) {
        // Nothing to do.
    }
}
