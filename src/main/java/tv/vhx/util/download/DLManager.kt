/*
 * Queues, tracks, stops and deletes offline video downloads, using the system DownloadManager for
 * plain files and the Kaltura download-to-go ContentManager for DRM copies. A download starts as a
 * stored offline video record, and refreshQueue then asks RefreshDLQueueService to act on the
 * stored records, which is why every change here ends with that call. Status, byte and reason
 * queries check the record first, then the DRM item, and otherwise scan the system queue that
 * getQueue turns into one map per row. The stop flag kept in preferences is shared state: stop
 * sets it, while download and delete clear it.
 */
package tv.vhx.util.download

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import androidx.annotation.RequiresApi
import com.kaltura.dtg.ContentManager
import com.kaltura.dtg.DownloadState
import com.valrebex.player.vhx.model.VHXVideoInfo
import com.valrebex.player.vhx.model.VHXVideoQuality
import java.io.File

import tv.vhx.VHXApplication
import tv.vhx.api.DBManager
import tv.vhx.extension.delete
import tv.vhx.extension.findDownloadItem
import tv.vhx.model.VHXOfflineSubtitle
import tv.vhx.model.VHXOfflineVideo
import tv.vhx.model.VHXSubtitle
import tv.vhx.model.VHXVideo

@RequiresApi(Build.VERSION_CODES.GINGERBREAD)
object DLManager {

    /**
     * Created lazily from the application context on first use; findDownloadItem only queries it
     * once it reports started.
     */
    private val contentManager by lazy { ContentManager.getInstance(VHXApplication.context) }

    /**
     * Null when the service cannot be cast, and every use goes through a safe call, so queue,
     * cancel and getQueue then return null, do nothing or return an empty list.
     */
    val dlManager by lazy { VHXApplication.instance.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager }

    /**
     * Free bytes in the public Downloads directory, as available blocks times block size; for
     * example, 1,000 blocks of 4,096 bytes give 4,096,000.
     */
    val availableStorageSpace: Long
        get() {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val stat = StatFs(dir.path)

            return stat.availableBlocksLong * stat.blockSizeLong
        }

    /**
     * The comparison is strict, so exactly 104857600 free bytes gives false.
     */
    val isEnoughSpaceToDownload: Boolean
        get() {
            return availableStorageSpace > MINIMAL_SPACE_AFTER_DOWNLOAD
        }

    /**
     * Returns the system download id, or DOWNLOAD_CANCELED (-1) when the service is unavailable
     * and nothing was queued.
     */
    fun queue(context: Context, url: String): Long {
        var downloadId = 0L

        val requesting = queue(context, Uri.parse(url))
        when (requesting) {
            null -> {
                downloadId = DOWNLOAD_CANCELED.toLong()
            }
            else -> { downloadId = requesting }
        }

        return downloadId
    }

    fun queue(context: Context, url: Uri): Long? {
        val request = DownloadManager.Request(url).apply {
            // Metered networks are allowed only when the user's preference permits large data
            // downloads.
            setAllowedOverMetered(PreferenceHelper.isLargeDataDownloadAllowed(context))
            // Each file keeps the name its URL ends in (e.g. "1022.mp4"), in the app's external
            // downloads directory, so downloads never share one file.
            setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, url.lastPathSegment ?: "VHX")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setTitle("Media Title")
            setVisibleInDownloadsUi(true)
        }

        return dlManager?.enqueue(request)
    }

    fun cancel(downloadId: Long) {
        dlManager?.remove(downloadId)
    }

    /**
     * Returns one map for each row of an unfiltered query; `use` closes the cursor even if reading
     * fails.
     */
    fun getQueue(): List<Map<String, Any?>> {
        var list = mutableListOf<Map<String, Any?>>()

        dlManager?.query(DownloadManager.Query())?.use { cursor ->
            while (cursor.moveToNext()) {
                list.add(retrieveData(cursor))
            }
        }

        return list
    }

    /**
     * Reads the cursor's current row into a map; other methods look up the keys columnId,
     * columnStatus, columnReason and bytesDownloadedSoFar.
     */
    private fun retrieveData(cursor: Cursor): Map<String, Any?> {
        return mutableMapOf<String, Any?>().apply {
                put("bytesDownloadedSoFar", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)))
            put("columnId", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)))
            put("columnLastModifiedTimestamp", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)))
            put("columnLocalFilename", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)))
            put("columnLocalUri", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))
            put("columnMediaType", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)))
            put("columnMediaproviderUri", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIAPROVIDER_URI)))
            put("columnReason", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)))
            put("columnStatus", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)))
            put("columnTitle", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)))
            put("columnTotalSizeBytes", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)))
            put("columnUri", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))
        }
    }

    /**
     * The queue is refreshed by RefreshDLQueueService, so this returns before any download starts
     * or stops.
     */
    fun refreshQueue(context: Context) {
        context.startService(Intent(context, RefreshDLQueueService::class.java))
    }
    /**
     * Scans the whole queue and returns 0, which is none of DownloadManager's STATUS_ constants,
     * when no row has this id.
     */
    fun getStatus(context: Context, downloadId: Long): Int {
        var status = 0

        getQueue().forEach {
            // The map holds a boxed Long, which equals compares by value against downloadId.
            if (it["columnId"] == downloadId) {
                status = it["columnStatus"] as Int
                return@forEach
            }
        }

        return status
    }

    /**
     * A completed copy counts as successful; a DRM copy reports its download-to-go item's state as
     * the system download service's status; otherwise the system download's status.
     */
    fun getStatus(context: Context, offlineVideo: VHXOfflineVideo): Int = when {
        offlineVideo.isCompleted -> DownloadManager.STATUS_SUCCESSFUL
        offlineVideo.hasDrm() -> when (findDownloadItem(offlineVideo)?.state) {
            DownloadState.NEW, DownloadState.INFO_LOADED -> DownloadManager.STATUS_PENDING
            DownloadState.IN_PROGRESS -> DownloadManager.STATUS_RUNNING
            DownloadState.PAUSED -> DownloadManager.STATUS_PAUSED
            DownloadState.COMPLETED -> DownloadManager.STATUS_SUCCESSFUL
            DownloadState.FAILED -> DownloadManager.STATUS_FAILED
            // Also reached while the content manager is not started, because findDownloadItem then
            // returns null.
            null -> 0
        }
        else -> getStatus(context, offlineVideo.downloadId)
    }

    /** Bytes of the video downloaded so far. */
    fun calculateBytes(context: Context, offlineVideo: VHXOfflineVideo): Long = when {
        // Set from the track size when the download was requested.
        offlineVideo.isCompleted -> offlineVideo.totalBytes
        // A missing DRM item, or a manager not yet started, counts as 0 bytes.
        offlineVideo.hasDrm() -> findDownloadItem(offlineVideo)?.downloadedSizeBytes ?: 0L
        else -> getQueue().firstOrNull { it["columnId"] == offlineVideo.downloadId }?.get("bytesDownloadedSoFar") as? Long ?: 0L
    }

    /**
     * Returns null rather than starting the manager, so status and byte queries never start it.
     */
    private fun findDownloadItem(offlineVideo: VHXOfflineVideo) =
            if (contentManager.isStarted) contentManager.findDownloadItem(offlineVideo) else null

    /** Why the system download is paused or failed; 0 when unknown. */
    fun getReason(context: Context, downloadId: Long): Int =
            getQueue().firstOrNull { it["columnId"] == downloadId }?.get("columnReason") as? Int ?: 0

    fun getOfflineVideoForId(context: Context, videoId: Long): VHXOfflineVideo? =
            DBManager.get(VHXOfflineVideo::class.java, videoId)

    /**
     * Keeps the offline record of the video in the chosen quality, last in the download order, and
     * has the queue start it.
     */
    fun download(context: Context, info: VHXVideoInfo, track: VHXVideoQuality, callback: (Boolean) -> Unit) {
        // Clears any earlier stop so the queue may start this video again.
        VHXApplication.preferences.setDownloadStopped(info.vhxId, false)
        // The current count of stored downloads is passed as the new record's place in the order.
        VHXOfflineVideo(info, track, DBManager.getDownloadedCount()).apply {
            totalBytes = track.size
            store()
        }
        // Reports true as soon as the record is stored, before any byte is fetched.
        callback(true)
        refreshQueue(context)
    }

    /** Queues the files of a downloaded video's subtitles; the queue fetches them. */
    fun download(subtitles: List<VHXSubtitle>) {
        // Subtitles that already have an offline record are skipped, so repeated calls store no
        // duplicates.
        subtitles.filter { DBManager.get(VHXOfflineSubtitle::class.java, it.vhxId) == null }.forEach {
            VHXOfflineSubtitle().apply { vhxId = it.vhxId }.store()
        }
        refreshQueue(VHXApplication.context)
    }

    /**
     * Hands the download-to-go content manager to the callback once it is started; the first
     * request registers the app's listener.
     */
    fun requestContentManager(callback: (ContentManager) -> Unit) {
        // Requests on the shared manager are serialized, and a listener is added only while the
        // manager reports not started.
        synchronized(contentManager) {
            if (!contentManager.isStarted) {
                contentManager.addDownloadStateListener(DownloadStateListenerImp())
            }
            // start is called on every request, and the callback receives the manager once start
            // reports back.
            contentManager.start { callback(contentManager) }
        }
    }

    /**
     * Does nothing when no offline record exists for the id.
     */
    fun delete(context: Context, videoId: Long) {
        getOfflineVideoForId(context, videoId)?.let { delete(context, it) }
    }

    /** Removes the video's download with its files and record, and its subtitles' files. */
    fun delete(context: Context, offlineVideo: VHXOfflineVideo) {
        cancel(offlineVideo.downloadId)
        if (offlineVideo.hasDrm()) {
            requestContentManager { it.delete(offlineVideo) }
        }
        offlineVideo.path?.let { File(Uri.parse(it).path ?: it).delete() }
        // Subtitle files are found through the video record, so they are only removed when that
        // record exists.
        DBManager.get(VHXVideo::class.java, offlineVideo.vhxId)?.let { video ->
            DBManager.getSubtitles(video).mapNotNull { DBManager.get(VHXOfflineSubtitle::class.java, it.vhxId) }.forEach {
                // Both the VTT and SRT files are deleted when their paths are set.
                listOfNotNull(it.vttPath, it.srtPath).forEach { path -> File(path).delete() }
                it.delete()
            }
        }
        DBManager.removeDownload(offlineVideo.vhxId)
        // Clears the stop flag so a later download of the same video is not held back.
        VHXApplication.preferences.setDownloadStopped(offlineVideo.vhxId, false)
        refreshQueue(context)
    }

    /** Stops the video's download; it stays stopped until it is requested again. */
    fun stop(context: Context, videoId: Long) {
        // Only the transfers end here; the offline record is kept.
        VHXApplication.preferences.setDownloadStopped(videoId, true)
        getOfflineVideoForId(context, videoId)?.let {
            cancel(it.downloadId)
            if (it.hasDrm()) {
                requestContentManager { manager -> manager.delete(it) }
            }
        }
        refreshQueue(context)
    }

}

/**
 * Returned by queue(String) when the download service is unavailable.
 */
const val DOWNLOAD_CANCELED = -1
const val MAX_SIMULTANEOUS_DOWNLOADS = 1
// 100 MiB
const val MINIMAL_SPACE_AFTER_DOWNLOAD = 104857600L
