package tv.vhx.util.download

import android.app.DownloadManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.vhx.api.DBManager
import tv.vhx.extension.download
import tv.vhx.model.VHXSubtitle
import kotlin.concurrent.thread

/**
 * Works through the download queue: system downloads that finished are marked complete with their
 * file; while fewer than MAX_SIMULTANEOUS_DOWNLOADS run and there is room on the device, the next
 * waiting downloads (in their order, stopped ones left out) are started, DRM ones through
 * download-to-go and the others through the system download service; queued subtitle files are
 * fetched.
 */
class RefreshDLQueueService : Service() {

    private val httpClient by lazy { OkHttpClient() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The work runs on its own thread, so onStartCommand returns at once.
        thread {
            try {
                refreshQueue()
                refreshSubtitles()
            } finally {
                // This stops the service even when a step throws. stopSelf(startId) leaves it
                // running if a newer start came in meanwhile.
                stopSelf(startId)
            }
        }
        // A killed service is not restarted; the next start refreshes the queue again.
        return START_NOT_STICKY
    }

    private fun refreshQueue() {
        // Stopped downloads are left out of every step below.
        val incomplete = DBManager.getIncompleteDownloads().filter { !it.isStopped }
        // Only non-DRM downloads are checked here, since DRM ones go through download-to-go.
        incomplete.filter { !it.hasDrm() && DLManager.getStatus(this, it) == DownloadManager.STATUS_SUCCESSFUL }.forEach { video ->
            video.isCompleted = true
            val uri = DLManager.getQueue().firstOrNull { it["columnId"] == video.downloadId }?.get("columnLocalUri") as? String
            // The path is null when the download is no longer in the system queue.
            video.path = uri?.let { Uri.parse(it).path }
            video.store()
        }
        val waiting = incomplete.filter { !it.isCompleted }
        // Pending and paused downloads count as running, so they keep their slots.
        val running = waiting.count {
            DLManager.getStatus(this, it) in setOf(DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PENDING, DownloadManager.STATUS_PAUSED)
        }
        // With too little room nothing new starts, though finished downloads were already marked
        // above.
        if (!DLManager.isEnoughSpaceToDownload) return
        // take keeps the queue order and fills only the free slots: with a limit of 3 and 1
        // running, two start. coerceAtLeast keeps take from getting a negative count.
        waiting.filter { DLManager.getStatus(this, it) == 0 }
                .take((MAX_SIMULTANEOUS_DOWNLOADS - running).coerceAtLeast(0))
                .forEach {
                    // A failure is logged for that video alone, so the rest still start.
                    try {
                        if (it.hasDrm()) {
                            DLManager.requestContentManager { manager -> manager.download(it) }
                        } else {
                            // The id is stored so later passes can look up this download's status.
                            it.downloadId = DLManager.queue(this, it.workingUrl)
                            it.store()
                        }
                    } catch (e: Exception) {
                        Log.w(javaClass.simpleName, "Could not start the download of ${it.vhxId}: $e")
                    }
                }
    }

    /** Fetches each queued vtt/srt file of the subtitles waiting for theirs. */
    private fun refreshSubtitles() {
        DBManager.getIncompleteSubtitles().forEach { offline ->
            val subtitle = DBManager.get(VHXSubtitle::class.java, offline.vhxId) ?: return@forEach
            // vtt and srt are fetched separately, and each needs its own flag and url. enqueue
            // returns at once, so fetches can outlast stopSelf.
            if (offline.isVttQueued && subtitle.vtt != null) {
                httpClient.newCall(Request.Builder().url(subtitle.vtt).build()).enqueue(SubtitleDownloadCallback(offline, true))
            }
            if (offline.isSrtQueued && subtitle.srt != null) {
                httpClient.newCall(Request.Builder().url(subtitle.srt).build()).enqueue(SubtitleDownloadCallback(offline, false))
            }
        }
    }
}
