package tv.vhx.util.download

import android.app.DownloadManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import tv.vhx.api.DBManager
import kotlin.concurrent.thread

/**
 * Works through the download queue: while fewer than MAX_SIMULTANEOUS_DOWNLOADS run and there is
 * room on the device, the next waiting downloads (in their order, stopped ones left out) are
 * handed to the system download service.
 */
class RefreshDLQueueService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        thread {
            try {
                refreshQueue()
            } finally {
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    private fun refreshQueue() {
        val incomplete = DBManager.getIncompleteDownloads().filter { !it.isStopped }
        val running = incomplete.count {
            DLManager.getStatus(this, it) in setOf(DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PENDING, DownloadManager.STATUS_PAUSED)
        }
        if (!DLManager.isEnoughSpaceToDownload) return
        incomplete.filter { !it.hasDrm() && DLManager.getStatus(this, it) == 0 }
                .take(MAX_SIMULTANEOUS_DOWNLOADS - running)
                .forEach {
                    it.downloadId = DLManager.queue(this, it.workingUrl)
                    it.store()
                }
    }
}
