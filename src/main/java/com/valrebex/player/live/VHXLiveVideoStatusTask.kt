package com.valrebex.player.live

import android.os.Handler
import android.os.Looper

import com.valrebex.player.vhx.FetchListener
import com.valrebex.player.vhx.VHXClient
import com.valrebex.player.vhx.model.VHXVideoInfo

/**
 * Polls a live video's info until its live status differs from the one it started with, then
 * reports [Result.Success] with the new info; a failed load ends polling with [Result.Failure].
 * The callback runs on the main thread.
 */
class VHXLiveVideoStatusTask(
    private val videoInfo: VHXVideoInfo,
    private val callback: (Result) -> Unit
) {

    sealed class Result {
        class Success(val vhxVideoInfo: VHXVideoInfo) : Result()
        class Failure(val throwable: Throwable) : Result()
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Replies that arrive after stop are ignored, since a request in flight is not cancelled.
     */
    private var running = false
    private val poll = Runnable { load() }

    /** The first check is one interval away: the info it starts from is fresh. */
    fun start() {
        running = true
        // Removing first means calling start twice still leaves only one poll pending.
        handler.removeCallbacks(poll)
        handler.postDelayed(poll, POLL_INTERVAL_MS)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(poll)
    }

    private fun load() {
        VHXClient.getInstance().loadVHXVideoInfo(videoInfo.vhxId, object : FetchListener<VHXVideoInfo> {
            override fun onSuccess(result: VHXVideoInfo) {
                if (!running) return
                // Compared with the status the task started from, not with the previous poll.
                if (result.liveStatus != videoInfo.liveStatus) {
                    stop()
                    callback(Result.Success(result))
                } else {
                    // The next poll is scheduled only after a reply, so requests never overlap.
                    // The gap runs from reply to request.
                    handler.postDelayed(poll, POLL_INTERVAL_MS)
                }
            }

            override fun onFailure(t: Throwable) {
                if (!running) return
                stop()
                callback(Result.Failure(t))
            }
        }, handler)
    }

    private companion object {
        /**
         * 10 seconds between a reply and the next request.
         */
        const val POLL_INTERVAL_MS = 10_000L
    }
}
