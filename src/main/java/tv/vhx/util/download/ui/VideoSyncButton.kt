/*
 * Builds a 48dp icon with a thin progress bar along its bottom and runs one VideoSyncTask per
 * followed video, cancelling the previous task first. The task reports through onUpdateProgress,
 * which only derives a state and posts it to the view's queue. That way show, which sets the icon,
 * opacity, description and bar, runs through the view's message queue. Detaching cancels the task
 * but keeps the video, so attaching again starts a new task for it.
 */
package tv.vhx.util.download.ui

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import tv.vhx.R
import tv.vhx.model.VHXVideo
import tv.vhx.util.download.VideoSyncTask

/**
 * The action-bar download button of a video. A [VideoSyncTask] polls the video's download, and the
 * button shows it: not downloaded, downloading (with its progress), waiting for Wi-Fi or downloaded.
 */
class VideoSyncButton(context: Context) : FrameLayout(context), VideoSyncTask.VideoSyncTaskUpdateListener {

    /**
     * Each state carries its icon, opacity and accessibility text. Waiting for Wi-Fi reuses the
     * download icon at half opacity.
     */
    enum class State(val icon: Int, val alpha: Float, val description: Int) {
        NOT_DOWNLOADED(android.R.drawable.stat_sys_download, 1f, R.string.download_button_start),
        DOWNLOADING(android.R.drawable.stat_sys_download, 1f, R.string.download_button_stop),
        WAITING_FOR_WIFI(android.R.drawable.stat_sys_download, 0.5f, R.string.download_button_waiting_wifi),
        DOWNLOADED(android.R.drawable.stat_sys_download_done, 1f, R.string.download_button_remove)
    }

    private val icon = ImageView(context)
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private var syncTask: VideoSyncTask? = null
    @Volatile
    private var video: VHXVideo? = null

    var state = State.NOT_DOWNLOADED
        private set

    init {
        // Converts 48dp to pixels. For example, a density of 2.0 gives a 96 px icon and a bar 12
        // px high.
        val size = (48 * resources.displayMetrics.density).toInt()
        addView(icon, LayoutParams(size, size, Gravity.CENTER))
        addView(progress, LayoutParams(size, size / 8, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        icon.scaleType = ImageView.ScaleType.CENTER
        isClickable = true
        isFocusable = true
        show(State.NOT_DOWNLOADED, 0, 0)
    }

    /** Follows the download of this video until [reset] or another video. */
    fun setupForVideo(video: VHXVideo) {
        syncTask?.cancel()
        this.video = video
        syncTask = VideoSyncTask(context, video, this).apply { execute() }
    }

    fun reset() {
        syncTask?.cancel()
        syncTask = null
        video = null
        show(State.NOT_DOWNLOADED, 0, 0)
    }

    override fun onUpdateProgress(video: VHXVideo, currentBytes: Long, totalBytes: Long, isDownloading: Boolean,
                                  isDownloadComplete: Boolean, isWaitingForWifi: Boolean): Boolean {
        // A report for a video that is no longer followed changes nothing and returns false.
        if (video != this.video) return false
        // The order of the checks sets priority. A report that is both complete and downloading
        // shows DOWNLOADED, and waiting for Wi-Fi wins over downloading.
        val state = when {
            isDownloadComplete -> State.DOWNLOADED
            isWaitingForWifi -> State.WAITING_FOR_WIFI
            isDownloading -> State.DOWNLOADING
            else -> State.NOT_DOWNLOADED
        }
        // Checks the video again when the post runs, because reset or a new video may have come in
        // between.
        post { if (video == this.video) show(state, currentBytes, totalBytes) }
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A detach clears syncTask but keeps video, so following resumes here.
        video?.let { if (syncTask == null) setupForVideo(it) }
    }

    override fun onDetachedFromWindow() {
        syncTask?.cancel()
        syncTask = null
        super.onDetachedFromWindow()
    }

    private fun show(state: State, currentBytes: Long, totalBytes: Long) {
        this.state = state
        icon.setImageResource(state.icon)
        icon.alpha = state.alpha
        contentDescription = context.getString(state.description)
        progress.visibility = if (state == State.DOWNLOADING) VISIBLE else GONE
        // A total of 0 or less means the size is unknown, so the bar spins with no fixed progress.
        progress.isIndeterminate = totalBytes <= 0
        progress.max = 100
        // Multiplies in Long before dividing. For example, 25,000,000 of 100,000,000 bytes gives
        // 25, with no Int overflow.
        progress.progress = if (totalBytes > 0) (currentBytes * 100 / totalBytes).toInt() else 0
    }
}
