package tv.vhx.util.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.evernote.android.job.JobRequest
import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadState
import com.kaltura.dtg.DownloadStateListener
import java.io.IOException
import java.util.Collections
import java.util.Date
import java.util.LinkedHashMap
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.debugLog
import tv.vhx.extension.downloadPercent
import tv.vhx.home.HomeActivity
import tv.vhx.model.VHXOfflineVideo
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.util.DRMDownloadJob
import tv.vhx.util.SizeHelper
import tv.vhx.util.ToastHelper
import tv.vhx.util.connectivity.NetworkHelper

/**
 * Minimum gap in milliseconds between two posts of throttled progress notifications.
 */
private const val NOTIFICATION_UPDATE_INTERVAL: Long = 1000
/**
 * All download notifications share this id and differ only by tag, the item id, so each item owns
 * one notification slot.
 */
private const val DTG_NOTIFICATION_ID = 321

/**
 * Receives download-to-go callbacks, keeps each offline video record in step with its item and
 * shows one notification per item.
 */
class DownloadStateListenerImp : DownloadStateListener {
    private val context: Context
        get() = VHXApplication.context
    private val notificationManager by lazy { NotificationManagerCompat.from(context) }
    @Volatile
    private var lastTimeNotificationsDispatched: Long = 0
    // Using a Map<String, Notification>, instead of a Map<String, NotificationBuilder>, because
    // the NotificationBuilder is mutable and gets modified by the time its registered
    // notification and posted there can be several variables overwriting its values in the
    // notification
    private val notificationMap = LinkedHashMap<String, Notification>()
    // Our handler and runnable to dispatch notifications with a minimum required time
    private val notificationUpdateHandler by lazy { Handler() }
    private val notificationDispatchRunnable = Runnable {
        dispatchNotifications()
    }

    init {
        // From API 26 the app has to create a notification channel first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one used in createNotificationBuilder, or
            // notifications have no channel on API 26 and later.
            val notificationChannel = NotificationChannel(DOWNLOAD_NOTIFICATION_CHANNEL_ID, VHXApplication.iconName, NotificationManager.IMPORTANCE_LOW)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
             .createNotificationChannel(notificationChannel)
        }
    }

    override fun onDownloadMetadata(item: DownloadItem?, error: Exception?) {
        if (error != null) {
            debugLog("Failed loading metadata for ${item?.itemId}: $error")
        } else {
            debugLog("Metadata for ${item?.itemId} is loaded")
            // Download starts only once metadata is loaded; a metadata error only gets logged.
            if (item != null && item.state == DownloadState.INFO_LOADED) {
                item.startDownload()
                var offlineVideo = getOfflineVideo(item)
                offlineVideo?.let { createNotification(item, it.videoTitle) }
            }
        }
    }

    override fun onDownloadStart(item: DownloadItem) {
        debugLog("onDownloadStart: ${item.itemId}; ${item.downloadedSizeBytes / 1024}")
        var offlineVideo = getOfflineVideo(item)
        offlineVideo?.let {
            DLManager.requestContentManager() { contentManager ->
                it.path = contentManager.getPlaybackURL(item.itemId)
                it.totalBytes = item.estimatedSizeBytes
                it.updateLicense(context)

                it.store()
            }
        }
    }

    override fun onProgressChange(item: DownloadItem, downloadedBytes: Long) {
        debugLog("onProgressChange: id=${item.itemId}; downloaded=${item.downloadedSizeBytes / 1024}KBs")
        if (item.state == DownloadState.IN_PROGRESS) {
            var offlineVideo = getOfflineVideo(item)
            offlineVideo?.let {
                // Fills in the size only when it was still unknown and the library now has an
                // estimate, so the record is not rewritten on every progress tick.
                if (it.totalBytes == 0L && item.estimatedSizeBytes > 0) {
                    it.totalBytes = item.estimatedSizeBytes
                    it.store()
                }
                updateNotification(item, it.videoTitle)
            }
        }
    }

    override fun onDownloadPause(item: DownloadItem) {
        debugLog("onDownloadPause: ${item.itemId}; ${item.downloadedSizeBytes / 1024}")
        // Make sure to dismiss associated notification
        cancelNotification(item.itemId)
        // reschedule the job for once network is connected
        JobRequest.Builder(DRMDownloadJob.TAG)
                .setRequiredNetworkType(if (VHXApplication.preferences.isToSyncOverWifiOnly) JobRequest.NetworkType.UNMETERED else JobRequest.NetworkType.CONNECTED)
                .setExecutionWindow(1_000, 60_000)
                .setRequirementsEnforced(true)
                .build()
                .schedule()
    }

    override fun onDownloadComplete(item: DownloadItem) {
        debugLog("onDownloadComplete: ${item.itemId}; ${item.downloadedSizeBytes / 1024}")
        var offlineVideo = getOfflineVideo(item)
        offlineVideo?.let {
            it.isCompleted = true
            // Save the final download size
            it.totalBytes = item.downloadedSizeBytes
            // The license is fetched again only if none was saved when the download started.
            if (it.offlineLicenseId == null) {
                it.updateLicense(context)
            }
            it.store()
            updateNotification(item, it.videoTitle)
            // Download completed, so refresh the download queue
            DLManager.refreshQueue(context)
        }
    }

    override fun onDownloadFailure(item: DownloadItem?, error: Exception?) {
        debugLog("onDownloadFailure: ${item?.itemId}")
        if (!NetworkHelper.isNetworkAvailable(context))
            ToastHelper.showToast(context, R.string.no_internet_connection) // TODO: Handle retry downloads when connection is restablished
        else
            ToastHelper.showToast(context, R.string.video_download_error) // TODO: Handle error cases here, delete video?
        // delete pending offline video
        item?.let {
            var offlineVideo = getOfflineVideo(item)
            offlineVideo?.let {
                // Make sure to dismiss associated notification
                cancelNotification(item.itemId)
                // A failed download removes its offline record; when the item is null or has no
                // record, only the toast is shown.
                DLManager.delete(context, it)
            }
        }
    }

    override fun onTracksAvailable(item: DownloadItem, trackSelector: DownloadItem.TrackSelector) {
        debugLog("onTracksAvailable")
        val availableTracks = trackSelector.getAvailableTracks(DownloadItem.TrackType.VIDEO)
        try {
            getDownloadTrack(availableTracks)?.let {
                trackSelector.setSelectedTracks(DownloadItem.TrackType.VIDEO, Collections.singletonList(it))
                trackSelector.apply()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Item ids are taken to be numeric strings; toLong throws on any other value.
     */
    private fun getOfflineVideo(item: DownloadItem): VHXOfflineVideo? =
            DLManager.getOfflineVideoForId(context, item.itemId.toLong())

    private fun createNotificationBuilder(): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(context, DOWNLOAD_NOTIFICATION_CHANNEL_ID)
        val largeIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
        builder.setLargeIcon(largeIcon)
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
        return builder
    }

    private fun createNotification(item: DownloadItem, title: String) {
        val builder = createNotificationBuilder()
        builder.setProgress(100, 0, true)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.download_in_progress_notification_content))
        notificationManager.notify(item.itemId, DTG_NOTIFICATION_ID, builder.build())
    }

    private fun updateNotification(item: DownloadItem, title: String) {
        val progress = item.downloadPercent()
        val offlineVideoId = item.itemId
        val builder = createNotificationBuilder()

        when {
            // A finished download gets a tappable "done" notification with no progress bar, and it
            // auto-cancels when opened.
            item.state == DownloadState.COMPLETED || progress == 100 ->
                builder.setProgress(0, 0, false)
                        .setContentIntent(getPendingIntent(offlineVideoId.toLong()))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(context.getString(R.string.download_notification_title))
                        .setAutoCancel(true)
                        .setContentText(context.getString(R.string.download_notification_content))
            // Progress outside 0..100 leaves the builder with only its icons, and that bare
            // notification is still queued.
            progress in 0..99 ->
                builder.setProgress(100, progress, false)
                        .setContentIntent(getPendingIntent(offlineVideoId.toLong()))
                        .setContentTitle(title)
                        .setContentText(context.getString(R.string.download_in_progress_notification_content))
        }

        // Only the newest notification per item is kept; an older one waiting here is overwritten
        // before it is ever shown.
        synchronized(notificationManager) {
            val notification = builder.build()
            notificationMap[offlineVideoId] = notification
        }
        dispatchNotifications()
    }


    /**
     * This method dispatches the available notifications taking into consideration that the
     * constant stream of [DownloadStateListener.onProgressChange] can be quite intense
     *
     * While running, the notifications can have several updates as new values are registered,
     * but only the last can be registered with the [NotificationManagerCompat]
     *
     * This method throttles all notifications and make sure only the last will be effectively
     * dispatched
     */
    private fun dispatchNotifications() {
        val date = Date()
        val elapsedTime = date.time - lastTimeNotificationsDispatched
        // Posts everything queued at most once per interval; otherwise re-arms one delayed run for
        // the remainder, e.g. 300 ms after the last post it waits 700 ms. Removing the pending
        // callback first keeps a single scheduled run however many updates arrive.
        if (elapsedTime > NOTIFICATION_UPDATE_INTERVAL) {
            // The same lock guards every access to notificationMap, because progress callbacks and
            // the delayed handler run may touch it at once.
            synchronized(notificationManager) {
                notificationMap.forEach { (id, notification) ->
                    notificationManager.notify(id, DTG_NOTIFICATION_ID, notification)
                }
                // Cleared after posting, so a later pass never reposts a stale notification over a
                // newer one.
                notificationMap.clear()
            }

            // Stamped only when a post happens, so the throttle measures from the last real post.
            lastTimeNotificationsDispatched = date.time
        } else {
            notificationUpdateHandler.removeCallbacks(notificationDispatchRunnable)
            notificationUpdateHandler.postDelayed(notificationDispatchRunnable,
                    NOTIFICATION_UPDATE_INTERVAL - elapsedTime)
        }
    }

    /**
     * Pre-emptively remove a registered notification from our [notificationMap]
     * and dismiss it
     */
    private fun cancelNotification(notificationTag: String) {
        synchronized(notificationManager) {
            notificationMap.remove(notificationTag)
            // Removing the queued entry under the lock keeps a later dispatch from bringing back a
            // notification just dismissed.
            notificationManager.cancel(notificationTag, DTG_NOTIFICATION_ID)
        }
    }

    // Builds the intent that opens the home activity for the downloaded item
    private fun getPendingIntent(itemId: Long): PendingIntent {
        // We won't use backstack whatsoever
        val mainActivityClass : Class<out Any>? = if (SizeHelper.isTablet(context)) {
            HomeTabletActivity::class.java
        } else {
            HomeActivity::class.java
        }
        val intent = Intent(context, mainActivityClass)
        // A unique action keeps each pending intent distinct even though they all use request code
        // 0.
        intent.action = System.currentTimeMillis().toString()
        intent.putExtra("LaunchVideoExtra", itemId)
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Returns null when no video tracks are offered, and then no selection is applied.
     */
    private fun getDownloadTrack(tracks: List<DownloadItem.Track>): DownloadItem.Track? {
            return tracks.sortedWith(ResolutionComparator()).getOrNull(0)
    }

    class ResolutionComparator : Comparator<DownloadItem.Track> {
        override fun compare(first: DownloadItem.Track, second: DownloadItem.Track): Int { // Starting the comparator only with the Resolution
            // Descending by score: heights at or under the threshold come first with the tallest
            // leading; heights above it follow with the smallest leading. With a threshold of 720,
            // [1080, 480, 720] sorts to [720, 480, 1080].
            return getScore(second) - getScore(first)
        }

        // Give a positive score to resolutions lower or equal to your threshold
        // And a negative score to resolutions higher than your threshold
        // A greater score means the track will appear earlier in the sorted list
        private fun getScore(track: DownloadItem.Track): Int {
            return if (track.height > VHXApplication.preferences.downloadResolutionThreshold) {
                -track.height
            } else {
                track.height
            }
        }
    }

}
