package tv.vhx.util.download

import android.content.Context
import android.widget.Toast

import com.valrebex.player.core.VideoQuality
import com.valrebex.player.vhx.FetchListener
import com.valrebex.player.vhx.VHXClient
import com.valrebex.player.vhx.model.VHXVideoInfo
import com.valrebex.player.vhx.model.VHXVideoQuality

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.DBManager
import tv.vhx.model.VHXVideo
import tv.vhx.util.connectivity.NetworkHelper
import tv.vhx.util.download.VHXVideoDownloadRequest.VHXVideoDownloadRequestResult.ERROR
import tv.vhx.util.download.VHXVideoDownloadRequest.VHXVideoDownloadRequestResult.FORMAT_NOT_SUPPORTED
import tv.vhx.util.download.VHXVideoDownloadRequest.VHXVideoDownloadRequestResult.SUCCESS

/**
 * Score for a quality whose label carries no resolution digits (e.g. adaptive).
 * Low enough to always rank last.
 */
private const val SCORE_FOR_ADAPTIVE_RESOLUTION = -100_000

class VHXVideoDownloadRequest(context: Context, val video: VHXVideo) {

    /**
     * The application context is kept because the request outlives the caller while it sits in the
     * static pending set.
     */
    private val context = context.applicationContext
    private var downloadRequestListener: DownloadRequestListener? = null

    fun start(callback: (request: VHXVideoDownloadRequest, result: VHXVideoDownloadRequestResult) -> Unit) {
        start(object: DownloadRequestListener {
            override fun onResult(vhxVideoDownloadRequest: VHXVideoDownloadRequest, result: VHXVideoDownloadRequestResult) {
                callback.invoke(vhxVideoDownloadRequest, result)
            }
        })
    }

    fun start(downloadRequestListener: DownloadRequestListener) {
        this.downloadRequestListener = downloadRequestListener

        // Only attempt to start the download if one is not already in progress
        if (!isWaitingDownloadRequest(video)) {
            val activeDownload = DLManager.getOfflineVideoForId(context, video.vhxId)
            // A stopped download may be restarted. One that exists and is not stopped is left
            // alone.
            if (activeDownload == null || activeDownload.isStopped) {
                startDownload()
            }
        }
    }

    private fun startDownload() {
        if (NetworkHelper.isNetworkAvailable(context)) {
            // The request is registered before the fetch so isWaitingDownloadRequest blocks
            // duplicate starts for the same video while info loads.
            pendingDownloads.add(this)
            VHXClient.getInstance().loadVHXVideoInfo(video.vhxId, vhxVideoInfoFetchListener)
        }
        else {
            // Without a network the listener is never called and nothing is left pending.
            Toast.makeText(context, R.string.could_not_reach_server, Toast.LENGTH_SHORT).show()
        }
    }

    private val vhxVideoInfoFetchListener: FetchListener<VHXVideoInfo> = object: FetchListener<VHXVideoInfo> {
        override fun onSuccess(videoInfo: VHXVideoInfo) {

            // A video with no file of the download format (e.g. HLS only) offers its first file,
            // which the format check then turns down.
            val track = getDownloadTrack(videoInfo) ?: videoInfo.allVideoQualities.firstOrNull()
            if (track == null) {
                // If we can't retrieve a download track, we should abort this process
                onFailure(null)
            } else if (!supportsFormat(track.format)) {
                pendingDownloads.remove(this@VHXVideoDownloadRequest)
                downloadRequestListener?.onResult(this@VHXVideoDownloadRequest, FORMAT_NOT_SUPPORTED)
            } else if (isWaitingDownloadRequest(video)) {
                // The request is still pending only if cancelRequestForVideo has not removed it
                // during the info fetch, so a cancelled request never reaches DLManager.
                DLManager.download(context, videoInfo, track, vhxVideoDownloadListener)
            }
        }

        override fun onFailure(e: Throwable?) {
            pendingDownloads.remove(this@VHXVideoDownloadRequest)
            downloadRequestListener?.onResult(this@VHXVideoDownloadRequest, ERROR)
        }
    }

    private val vhxVideoDownloadListener: (Boolean) -> Unit = { success ->
        pendingDownloads.remove(this@VHXVideoDownloadRequest)
        if (success) {
            // Subtitles are queued only after the video download succeeded.
            DLManager.download(DBManager.getSubtitles(video))
            downloadRequestListener?.onResult(this@VHXVideoDownloadRequest, SUCCESS)
        } else {
            downloadRequestListener?.onResult(this@VHXVideoDownloadRequest, ERROR)
        }
    }

    interface DownloadRequestListener {
        fun onResult(vhxVideoDownloadRequest: VHXVideoDownloadRequest, result: VHXVideoDownloadRequestResult)
    }

    class ResolutionComparator : Comparator<VideoQuality> {
        override fun compare(first: VideoQuality, second: VideoQuality): Int {
            // Higher scores sort first, so firstOrNull picks the best-scoring quality.
            return second.score - first.score
        }

        // Height taken from the digits of the label, null when the label has none
        private fun VideoQuality.inferHeight(): Int? {
            // "1080p" becomes 1080. A label with no digits, such as "adaptive", becomes an empty
            // string and yields null.
            return Regex("[^0-9]").replace(label, "").toIntOrNull()
        }

        // Heights above the preferred threshold are negated so they rank below all that fit
        private val VideoQuality.score: Int
            get() {
                val height = inferHeight() ?: return SCORE_FOR_ADAPTIVE_RESOLUTION
                // With a threshold of 720, "720p" scores 720, "480p" 480, "1080p" -1080 and
                // "2160p" -2160. The best fitting height wins, and among oversize ones the
                // smallest wins.
                return if (height > VHXApplication.preferences.downloadResolutionThreshold) -height else height
            }
    }

    class CodecComparator : Comparator<VHXVideoQuality> {
        override fun compare(first: VHXVideoQuality, second: VHXVideoQuality): Int {
            return second.score - first.score
        }

        /**
         * h264 is preferred over h265. Any other or null codec ranks last but can still be chosen
         * if it is the only one.
         */
        private val VHXVideoQuality.score: Int
            get() = when (codec) {
                "h264" -> 2
                "h265" -> 1
                else -> 0
            }
    }

    enum class VHXVideoDownloadRequestResult {
        SUCCESS,
        NOT_AUTHORIZED,
        NOT_FOUND,
        FORMAT_NOT_SUPPORTED,
        ERROR
    }

    /**
     * Figure out the right VideoQuality definition when we download this video "track"
     */
    private fun getDownloadTrack(videoInfo: VHXVideoInfo): VHXVideoQuality? {
        // Unprotected videos download a progressive mp4. DRM-protected ones use the mpd manifest,
        // ranked by codec instead of resolution.
        return if (!videoInfo.isDrmProtected) {
            videoInfo.allVideoQualities
                .filter { it.format == "mp4" }
                .sortedWith(ResolutionComparator())
                .firstOrNull()
        } else {
            videoInfo.allVideoQualities
                .filter { it.format == "mpd" }
                .sortedWith(CodecComparator())
                .firstOrNull()
        }
    }

    private fun supportsFormat(format: String?): Boolean {
        // A null format is not in the list, so it counts as supported.
        return !UNSUPPORTED_FORMATS.contains(format)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VHXVideoDownloadRequest

        // Two requests are equal when they target the same video id, whatever their listeners.
        return video.vhxId == other.video.vhxId
    }

    // From the video id alone, as equals, so a request is found in the pending set again.
    override fun hashCode(): Int = video.vhxId.hashCode()

    companion object {

        const val M3U8_FORMAT = "m3u8"

        val UNSUPPORTED_FORMATS = arrayOf(
            M3U8_FORMAT
        )

        /**
         * Shared across all requests. It holds each request from fetch start until its final
         * result.
         */
        private val pendingDownloads = HashSet<VHXVideoDownloadRequest>()

        fun isWaitingDownloadRequest(video: VHXVideo): Boolean {
            return pendingDownloads.any { it.video.vhxId == video.vhxId }
        }

        /**
         * Drops the pending request for the given video; returns null when none is pending.
         */
        fun cancelRequestForVideo(videoId: Long): Boolean? {
            // Returns the result of remove, which is true when a pending request was dropped.
            return pendingDownloads.firstOrNull { it.video.vhxId == videoId }?.let {
                pendingDownloads.remove(it)
            }
        }
    }
}
