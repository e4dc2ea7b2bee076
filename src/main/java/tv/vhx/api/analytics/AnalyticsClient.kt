package tv.vhx.api.analytics

import tv.vhx.extension.debugLog
import tv.vhx.inapp.Subscription
import android.os.Build
import android.provider.Settings
import tv.vhx.VHXApplication
import tv.vhx.api.DBManager
import tv.vhx.api.RestClient
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.legacy.retrofit.RetrofitError
import tv.vhx.util.Branded
import tv.vhx.model.VHXCollection
import tv.vhx.model.VHXListItem
import tv.vhx.model.VHXVideo
import java.util.UUID
import java.util.concurrent.TimeUnit
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.core.mapValue

/**
 * Records the user's actions as analytics events and sends them to the API. An event that can't
 * be sent is stored and sent again, oldest first, before the next one.
 */
object AnalyticsClient {

    /**
     * value is the name sent to the API; renaming a constant doesn't change it, editing value
     * does.
     */
    enum class Event(val value: String) {
        VIEW("view"),
        ADD_MY_LIST("add_to_my_list"),
        RM_MY_LIST("remove_from_my_list"),
        NOTIFICATION_PROMPT_TRIGGERED("notification_prompt_triggered"),
        WELCOME_SIGN_UP("welcome_sign_up"),
        SIGN_UP("sign_up"),
        WELCOME_BROWSE("welcome_browse"),
        WELCOME_SIGN_IN("welcome_sign_in"),
        SIGN_IN("sign_in"),
        SUBSCRIBE_TAPPED("subscribe_tapped"),
        SIGN_UP_STARTED("sign_up_started"),
        COMPLETED("completed")
    }

    enum class Source(val value: String) {
        HOME("home"),
        VIDEO("video")
    }

    private const val PLATFORM = "android"
    private const val PLATFORM_ID = 1
    private const val MY_LIST_VIEW = "my_list"

    /**
     * Made once per process, so every event until the app restarts carries the same session.
     */
    private val sessionId = UUID.randomUUID().toString()

    @JvmOverloads
    fun sendEvent(event: Event, view: String, videoId: Long? = null, subscriptionId: String? = null) {
        val values = baseValues("platform", event.value)
        values["view"] = view
        values["product_id"] = Branded.id
        // Absent optional ids are left out of the event, not sent as null.
        videoId?.let { values["video_id"] = it }
        subscriptionId?.let { values["subscription_id"] = it }
        send(AnalyticsPlatformEvent(values))
    }

    /** The fields every event carries: who, on which device and session, and when. */
    private fun baseValues(type: String, name: String) = mutableMapOf<String, Any>(
            "type" to type,
            "name" to name,
            "user_id" to VHXApplication.preferences.getUserIdOrNone(),
            "device_id" to deviceId(),
            "session_id" to sessionId,
            "device" to Build.MODEL,
            "platform" to PLATFORM,
            "platform_id" to PLATFORM_ID,
            "platform_version" to Build.VERSION.RELEASE,
            "timestamp" to System.currentTimeMillis()
    )

    fun sendEvent(event: Event, source: Source) = sendEvent(event, source.value)

    /**
     * The item goes out as video_id under the my_list view, whatever kind the item is.
     */
    fun sendMyListEvent(event: Event, itemId: Long) = sendEvent(event, MY_LIST_VIEW, itemId)

    /** This client, for callers that ask for the instance. */
    fun getInstance() = this

    /** Each event names the user signed in when it is built (baseValues), so there is nothing to log in to. */
    fun login() = Unit

    /**
     * The end of a video is sent by the player's analytics listener ("ended", with the position and
     * stream it ended on), so nothing more is sent for it here: the end is reported once.
     */
    fun sendMediaEnded(video: VHXVideo) = Unit

    /** "completed" for a video watched to its end, or for the season of an episode that was. */
    fun sendMediaCompleted(item: VHXListItem) =
            sendEvent(Event.COMPLETED, if (item is VHXCollection) "collection" else "video", item.vhxId)

    /** Facebook's checkout event for a plan; the Facebook SDK isn't in this build, so it is logged. */
    fun sendFacebookCheckoutEvent(subscription: Subscription) =
        debugLog("facebook checkout: ${subscription.id} ${subscription.price} ${subscription.currencyCode}")

    /** Facebook's purchase event for a plan just bought; logged like the checkout event. */
    fun sendFacebookPurchaseEvent(subscription: Subscription) =
        debugLog("facebook purchase: ${subscription.id} ${subscription.price} ${subscription.currencyCode}")
    /**
     * Hears a player and sends what the viewer watches as video events: "firstplay" when playback
     * starts, "timeupdate" every 10 s of playback (with the seconds watched since the last one),
     * "pause", "play", "seeked", "ended" and "error". Each player gets its own.
     */
    val vimeoAnalyticsListener: VimeoVideoPlayerListener
        get() = VideoAnalyticsListener()

    /**
     * One per player, as its state is: timecodes are milliseconds, and subtitleIndex -1 means no
     * subtitle, sent as an empty name.
     */
    class VideoAnalyticsListener : VimeoVideoPlayerListener {
        /** The player heard; its video, stream and duration go into the events. */
        var player: VimeoVideoPlayer? = null
        private var lastSentTimecode = 0L
        private var timecode = 0L
        private var isFullscreen = false
        private var isCasting = false
        private var subtitleIndex = -1

        private fun sendVideoEvent(name: String, seconds: Long = 0) {
            // Nothing is sent until a player with playback info is set.
            val info = player?.playbackInfo ?: return
            // Copied to a local so the var is read once and smart-casts to non-null.
            val player = player ?: return
            val subtitle = player.textTracks.getOrNull(subtitleIndex)?.name ?: ""
            // timecode and duration go out as whole seconds, truncated: 9,999 ms becomes 9.
            val values = baseValues("video", name) + mapOf<String, Any>(
                "seconds" to seconds.toInt(),
                "video_id" to info.videoId,
                "current_src" to (info.url ?: ""),
                "current_type" to mimeTypeOf(info.url),
                "current_subtitle" to subtitle,
                "timecode" to TimeUnit.MILLISECONDS.toSeconds(timecode).toInt(),
                "duration" to TimeUnit.MILLISECONDS.toSeconds(player.videoDuration).toInt(),
                "is_drm" to (info.mediaDrmCallback != null).mapValue(),
                "is_fullscreen" to isFullscreen.mapValue(),
                "is_live" to info.isLive.mapValue(),
                "is_trailer" to false.mapValue(),
                "is_chromecast" to isCasting.mapValue(),
                "is_airplay" to false.mapValue()
            )
            send(AnalyticsVideoEvent(values))
        }

        override fun onVideoLoaded() {}
        override fun onLoadingVideo() {
            // Both start where the player starts, a resumed video's saved position included.
            timecode = player?.playbackInfo?.initialTime ?: 0
            lastSentTimecode = timecode
        }
        override fun onVideoPlayerStarted() {
            // Counting restarts at first play, so nothing before it counts as watched.
            lastSentTimecode = timecode
            sendVideoEvent("firstplay")
        }
        override fun onVideoPlayerPaused() = sendVideoEvent("pause")
        override fun onVideoPlayerResumed() = sendVideoEvent("play")
        override fun onVideoPlayerFinished() = sendVideoEvent("ended")
        override fun onVideoPlayerSeeked(newTimecode: Long) {
            timecode = newTimecode
            // A seek restarts the count, so the jump isn't reported as seconds watched.
            lastSentTimecode = newTimecode
            sendVideoEvent("seeked")
        }
        override fun onVideoPlayerError(exception: Exception?) = sendVideoEvent("error")
        override fun onVideoPlayerProgress(currentTimecode: Long) {
            timecode = currentTimecode
            // Last sent at 30,000 ms, now 41,500 ms: 11 s watched, so timeupdate goes with 11 and
            // counting restarts at 41,500. Progress behind lastSentTimecode gives a negative count
            // and sends nothing.
            val watched = TimeUnit.MILLISECONDS.toSeconds(currentTimecode - lastSentTimecode)
            if (watched >= VIDEO_EVENT_INTERVAL_SECONDS) {
                lastSentTimecode = currentTimecode
                sendVideoEvent("timeupdate", watched)
            }
        }
        override fun onTracksLoaded() {}
        override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) {
            subtitleIndex = currentSubtitleTrackIndex
        }
        override fun onVideoPlayerStartedBuffering() {}
        override fun onVideoPlayerFinishedBuffering() {}
        override fun onCastStateChanged(isCasting: Boolean) {
            this.isCasting = isCasting
        }
        override fun onFullscreenStateChanged(isFullscreen: Boolean) {
            this.isFullscreen = isFullscreen
        }
    }

    /**
     * Seconds of playback between timeupdate events.
     */
    private const val VIDEO_EVENT_INTERVAL_SECONDS = 10L

    /** The stream's type as its file name tells it. */
    private fun mimeTypeOf(url: String?): String = when (url?.substringBefore('?')?.substringAfterLast('.')) {
        "m3u8" -> "application/x-mpegURL"
        "mpd" -> "application/dash+xml"
        "mp4" -> "video/mp4"
        else -> ""
    }

    /**
     * ANDROID_ID can come back null; "unknown" keeps device_id present.
     */
    private fun deviceId(): String =
        Settings.Secure.getString(VHXApplication.context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    /** Sends the stored events, then this one; whatever fails stays stored. */
    private fun send(event: AnalyticsEvent) {
        (DBManager.getCachedAnalyticsList() + event).forEach { pending ->
            RestClient.getApiServices().sendAnalyticsEvent(pending.buildMap()).enqueue(object : LegacyCallback<okhttp3.ResponseBody>() {
                // Only stored events are deleted; the new one was never stored, so there is
                // nothing to delete.
                override fun success(body: okhttp3.ResponseBody?, response: okhttp3.Response) {
                    if (pending !== event) pending.delete()
                }

                override fun failure(error: RetrofitError) {
                    // Only the new event is stored; a stored one that fails again stays once in
                    // storage, not twice.
                    if (pending === event) event.store()
                }
            })
        }
    }
}
