package tv.vhx.util.download

import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import tv.vhx.VHXApplication
import tv.vhx.model.VHXOfflineSubtitle

class SubtitleDownloadCallback(private val offlineSubtitle: VHXOfflineSubtitle, private val isVtt: Boolean): Callback {

    /**
     * File name is the subtitle id plus .vtt or .srt, written to the app's external movies
     * directory.
     */
    private val dest: File = File(VHXApplication.context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), if (isVtt) getVTTFilename(offlineSubtitle) else getSRTFilename(offlineSubtitle))

    /**
     * Marks the subtitle as in progress (DOWNLOADING) as soon as the callback is built, before any
     * response comes in.
     */
    init {
        if (isVtt) {
            offlineSubtitle.vttDownloadStatus = VHXOfflineSubtitle.DOWNLOADING
        } else {
            offlineSubtitle.srtDownloadStatus = VHXOfflineSubtitle.DOWNLOADING
        }
        offlineSubtitle.store()
    }

    override fun onResponse(call: Call, response: Response) {
        // Any other status code is a failure: the response is closed and the subtitle is queued
        // again.
        if (response.code() == 200 || response.code() == 201) {
            val inputStream = response.body()?.byteStream()
            var outputStream: FileOutputStream? = null
            try {
                val buffer = ByteArray(4096)
                var fileSizeDownloaded = 0L
                val totalSize = response.body()?.contentLength()
                outputStream = FileOutputStream(dest)
                while (true) {
                    // A missing body reads as end of stream, giving an empty file.
                    val read = inputStream?.read(buffer) ?: -1
                    if (read == -1) { break }
                    outputStream.write(buffer, 0, read)
                    fileSizeDownloaded += read.toLong()
                }
                outputStream.flush()
                outputStream.close()

                // Marks the subtitle done (DOWNLOADED) when the byte count matches the declared
                // length, or when the length was not declared (-1, e.g. a compressed or chunked
                // body); a missing body leaves the status at DOWNLOADING.
                if (totalSize != null && (totalSize < 0 || fileSizeDownloaded == totalSize)) {
                    if (isVtt) {
                        offlineSubtitle.vttPath = dest.absolutePath
                        offlineSubtitle.vttDownloadStatus = VHXOfflineSubtitle.DOWNLOADED
                    } else {
                        offlineSubtitle.srtPath = dest.absolutePath
                        offlineSubtitle.srtDownloadStatus = VHXOfflineSubtitle.DOWNLOADED
                    }
                    offlineSubtitle.store()
                }
            } catch (e: Exception) {
                enqueueForRetry()
            } finally {
                outputStream?.close()
                inputStream?.close()
            }
        } else {
            response.close()
            enqueueForRetry()
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        enqueueForRetry()
    }

    /**
     * QUEUED marks the subtitle as not downloaded, making it eligible for another attempt.
     */
    private fun enqueueForRetry() {
        if (isVtt) {
            offlineSubtitle.vttDownloadStatus = VHXOfflineSubtitle.QUEUED
        } else {
            offlineSubtitle.srtDownloadStatus = VHXOfflineSubtitle.QUEUED
        }
        offlineSubtitle.store()
    }

    private fun getVTTFilename(offlineSubtitle: VHXOfflineSubtitle): String {
        return "${offlineSubtitle.vhxId}.vtt"
    }

    private fun getSRTFilename(offlineSubtitle: VHXOfflineSubtitle): String {
        return "${offlineSubtitle.vhxId}.srt"
    }

}
