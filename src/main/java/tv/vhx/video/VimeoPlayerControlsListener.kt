/*
 * Handles callbacks from the Vimeo player controls for one VideoDetailFragment, reading and
 * changing that fragment's playlist position, flags, player and views. Subtitle handling combines
 * the player's text tracks with track ids saved per video in app preferences. When a video ends,
 * analytics are sent once, and then playback either moves to the next playlist entry or the player
 * is reset and fullscreen is left. Errors are filtered for live streams, can open the subscription
 * gate on 403 or 404 messages, and reload the video without subtitles when the cause mentions vtt
 * or srt.
 */
package tv.vhx.video

import androidx.appcompat.app.AlertDialog
import com.crashlytics.android.Crashlytics
import com.valrebex.player.controls.ContinuousPopupView
import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.live.VHXLiveStreamPlaybackFailedException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient as VHXAnalytics
import tv.vhx.api.analytics.AnalyticsClient.sendMediaCompleted
import tv.vhx.api.analytics.AnalyticsClient.sendMediaEnded
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.branded.BrandedManager
import tv.vhx.extension.hideThumb
import tv.vhx.extension.showThumb
import tv.vhx.ui.subscription.LaunchAnimation
import tv.vhx.ui.subscription.LaunchOptions
import tv.vhx.util.LoggerHelper
import tv.vhx.util.pip.PictureInPictureFragment
import tv.vhx.model.VHXVideo
import tv.vhx.model.VHXCollection.CollectionType

class VimeoPlayerControlsListener(internal val fragment: VideoDetailFragment) : VimeoPlayerControls.VimeoPlayerControlsListener {

    override fun setupContinuousPopupForNextMedia(continuousPopupView: ContinuousPopupView) {
        // Nothing happens at the last playlist position, because getOrNull returns null past the
        // end, nor when the current video is not in the playlist (a negative position).
        fragment.playlist.getOrNull(fragment.playlistPosition + 1)?.takeIf { fragment.playlistPosition >= 0 }?.let { videoItem ->
            // The next video's title, thumbnail and countdown text are bound by ContinuousPopupBinder.
            VimeoOTTApiClient.product(BrandedManager.brandedProduct)
                    .video(videoItem.id)
                    .get { response ->
                        fragment.activity?.runOnUiThread {
                            ContinuousPopupBinder(this, continuousPopupView).invoke(response)
                        }
                    }
        }
    }

    override fun onSubtitlesAvailable() {
        // Returns early when there is no video or no playback info; otherwise the track id saved
        // for this video is looked up, with the first closed-caption track passed in, and selected
        // on the player.
        val currentVideo = fragment.video ?: return
        val vhxVideoId = currentVideo.vhxId
        val currentPlaybackInfo = fragment.player?.playbackInfo ?: return
        val englishTrack = fragment.player?.textTracks?.firstOrNull { it.isClosedCaption }
        fragment.player?.setSelectedTextTrackId(VHXApplication.preferences.getTextTrackId(vhxVideoId,
                currentPlaybackInfo.subtitles, englishTrack))
    }

    override fun onSubtitlesButtonPressed() {
        val context = fragment.context ?: return
        // Entry 0 is "none", so each track sits at its list index plus one in the dialog.
        val options = mutableListOf<CharSequence>(VHXApplication.getString(R.string.video_select_subtitle_none))
        val currentVideo = fragment.video ?: return
        val vhxVideoId = currentVideo.vhxId
        val textTracks = fragment.player?.textTracks ?: return
        textTracks.forEach { options.add(it.name) }
        val englishTrack = fragment.player?.textTracks?.firstOrNull { it.isClosedCaption }
        val selectedTrackId = fragment.player?.playbackInfo?.let { VHXApplication.preferences.getTextTrackId(vhxVideoId, it.subtitles, englishTrack) }
        // If the saved id matches textTracks[1], the preselected item is 2; if nothing matches,
        // indexOfFirst gives -1 and "none" at index 0 is preselected.
        val selectedItemIndex = textTracks.indexOfFirst { it.id == selectedTrackId } + 1

        val selectTrackDialogListener = { item: Int ->
            val newSelectedTrackId = when {
                // Choosing "none" hides subtitles, and null is saved as this video's choice.
                item == 0 -> {
                    fragment.player?.hideSubtitles()
                    null
                }
                // Items 1 to textTracks.size map back to textTracks[item - 1].
                item <= textTracks.size -> {
                    val selectedTrack = textTracks[item - 1]
                    fragment.player?.setSelectedTextTrackId(selectedTrack.id)
                    selectedTrack.id
                }
                else -> null
            }
            VHXApplication.preferences.saveTextTrackId(vhxVideoId, newSelectedTrackId)
            fragment.activity?.runOnUiThread {
                // Reactivates the video view on the UI thread once the choice has been saved.
                fragment.player?.setVideoViewActivated(true)
            }
        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.video_select_subtitle_title)

        // Tapping the item that is already selected only dismisses the dialog, without reapplying
        // or saving it.
        builder.setSingleChoiceItems(options.toTypedArray(), selectedItemIndex) { dialog, item ->
            if (item != selectedItemIndex) {
                selectTrackDialogListener(item)
            }
            dialog.dismiss()
        }.create()

        // Runs on every dismissal, including cancel, so the video view is reactivated even when
        // nothing is picked.
        builder.setOnDismissListener {
            fragment.player?.setVideoViewActivated(true)
        }

        builder.show()
    }

    override fun onVideoEnded(hasEnded: Boolean, playNext: Boolean) {
        fragment.shouldGoToNextVideo = playNext
        // The ended flag lets only the first end event send analytics and continue; repeat calls
        // stop here after updating shouldGoToNextVideo.
        if (!fragment.ended){
            fragment.ended = true
            fragment.video?.let { registerAnalyticsEvents(it) }
        } else {
            return
        }

        if (fragment.isConnectedToChromecast) {
            LoggerHelper.debugLog(fragment, "Video has finished on chromecast, but has ended: $hasEnded")
        }

        if (fragment.shouldGoToNextVideo) {
            // Advances only from a valid position that is not the last: position 2 in a playlist
            // of 3 fails (3 < 3 is false) and falls through to the reset.
            if (fragment.playlistPosition >= 0 && fragment.playlistPosition + 1 < fragment.playlist.size) {
                fragment.goToVideoOnPosition(fragment.playlistPosition + 1)
                return
            }
        }

        // Skipped in fixed fullscreen mode, which ends with a back press further down.
        if (!fragment.fixedFullscreenMode) {
            fragment.player?.controls?.hideAllControls()
            if (fragment.fragmentMode == PictureInPictureFragment.FragmentMode.PICTURE_IN_PICTURE) {
                fragment.exitPipMode()
            }
        }

        fragment.started = false
        fragment.resetPlayer()

        if (fragment.isFullscreen()) {
            fragment.player?.toggleFullscreen()
        }

        if (fragment.fixedFullscreenMode) {
            fragment.activity?.onBackPressed()
        }
    }

    /**
     * Logs in to the analytics client, then sends ended and completed for the video, and completed
     * for its collection only when that collection is a season.
     */
    fun registerAnalyticsEvents(video: VHXVideo) {
        fragment.activity?.runOnUiThread {
            VHXAnalytics.getInstance().login()

            sendMediaEnded(video)
            sendMediaCompleted(video)
            if(video.collection != null && video.collection!!.collectionType == CollectionType.SEASON) {
                sendMediaCompleted(video.collection!!)
            }
        }
    }

    override fun onFullscreen(fullscreen: Boolean) {
        // Picture-in-picture is allowed only outside fullscreen and when pipEnabled is set.
        fragment.setPictureInPicture(!fullscreen && fragment.pipEnabled)
        fragment.refreshLayout(fullscreen)
        fragment.commentBox?.hideKeyboard()
    }

    override fun goToNextMedia() {
        // The position is passed on unchecked, so range handling is left to goToVideoOnPosition.
        fragment.goToVideoOnPosition(fragment.playlistPosition + 1)
    }

    override fun goToPreviousMedia() {
        fragment.goToVideoOnPosition(fragment.playlistPosition - 1)
    }

    override fun onControlsVisibilityChanged(isShowing: Boolean) {
        val displayingAd = fragment.player?.isDisplayingAd() ?: false
        val isLive = fragment.player?.isLive() ?: false
        // True whenever the controls are showing or the error view is shown. In either case the
        // action bar stays visible.
        val controlsOrErrorShowing = isShowing || (fragment.videoErrorView?.isShown ?: false)
        // The minimize button shows in fixed fullscreen mode or outside fullscreen; the title
        // shows only for live video in fullscreen with no ad playing.
        fragment.videoActionBar?.setMinimizeButtonVisible(controlsOrErrorShowing && (fragment.fixedFullscreenMode || !fragment.isFullscreen()))
        fragment.videoActionBar?.setActionButtonsVisible(controlsOrErrorShowing && !displayingAd)
        fragment.videoActionBar?.setTitleVisible(controlsOrErrorShowing && isLive && fragment.isFullscreen() && !displayingAd)

        // The seek bar thumb appears only while controls show and no video is loading.
        if (isShowing && !fragment.isLoadingVideo) {
            fragment.outerSeekBar?.showThumb()
        } else {
            fragment.outerSeekBar?.hideThumb()
        }

    }

    override fun onError(ex: Exception) {
        // For live playback, only VHXLiveStreamPlaybackFailedException is handled; other
        // exceptions are ignored.
        if (fragment.player?.playbackInfo?.isLive == true && ex !is VHXLiveStreamPlaybackFailedException) {
            return
        }

        Crashlytics.logException(ex)

        // A 403 or 404 in the message opens the subscription gate and stops the player service,
        // and handling then continues to the checks below.
        ex.message?.let { message ->
            if (message.contains("403") || message.contains("404")) {
                fragment.videoActionBar?.setMinimizeButtonVisible(true)
                fragment.homeActivity?.launchSubscriptionGateIfNeeded(LaunchOptions(source = SubscriptionManager.Source.VIDEO, animation = LaunchAnimation.SLIDE))
                fragment.homeActivity?.requestVHXPlayerService { it.stopSelf() }
            }
        }
        // A cause mentioning vtt or srt reloads the same playback info with an empty subtitle list
        // and restarts it, returning before the error message; with no playback info it falls
        // through.
        ex.cause?.message?.let {
            if (it.contains("vtt") || it.contains("srt")) {
                fragment.player?.playbackInfo?.let {
                    val updatedPlaybackInfo = PlaybackInfo.Builder(it).setSubtitles(listOf()).build()
                    fragment.player?.loadVideo(updatedPlaybackInfo)
                    fragment.player?.startPlayback()
                    return
                }
            }
        }

        // Reached for every handled error that was not recovered by the subtitle reload.
        fragment.showErrorMessage(ex)
    }
}
