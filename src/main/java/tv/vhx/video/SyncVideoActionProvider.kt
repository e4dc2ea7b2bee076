/*
 * Lets the user download, remove or stop the offline copy of the current video from a menu action
 * button. A tap on the VideoSyncButton calls onPerformDefaultAction, which pushes the view into a
 * PublishSubject. The subscriber set up in init handles it on the main thread: it checks
 * permission and the video's offline state, then starts, removes or stops a download. Results the
 * host must handle go to onActionListener, which must be assigned before a tap triggers a
 * callback. onCreateActionView must run before onPerformDefaultAction because it sets view.
 */
package tv.vhx.video

import android.content.Context
import androidx.core.view.ActionProvider
import androidx.appcompat.app.AlertDialog
import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.model.VHXVideo
import tv.vhx.permission.PermissionManager
import tv.vhx.util.ToastHelper
import tv.vhx.util.connectivity.NetworkHelper
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.VHXVideoDownloadRequest
import tv.vhx.util.download.ui.VideoSyncButton
import tv.vhx.video.VHXVideoActionBar.Action.Forbidden.Target.DOWNLOAD

class SyncVideoActionProvider(context: Context) : ActionProvider(context) {

    var video: VHXVideo? = null

    lateinit var onActionListener: (action: VHXVideoActionBar.Action) -> Unit
    private val publisher = PublishSubject.create<View>()
    private lateinit var view: View

    init {
        // Each tap is handled on the main thread because handling may build and show a dialog. In
        // RxJava an exception thrown while handling disposes this subscriber after onError reports
        // Forbidden, so later taps get no handling.
        publisher.observeOn(AndroidSchedulers.mainThread())
                .skipUntil(publisher)
                .subscribeBy(onNext = {
                    video?.let { video ->
                        if (PermissionManager.hasPermission()) {
                            val offlineVideo = DLManager.getOfflineVideoForId(context, video.vhxId)
                            val hasDownloadRequest = VHXVideoDownloadRequest.isWaitingDownloadRequest(video)
                            // Starts a download when there is neither an offline record nor a
                            // pending request, or when the record is stopped. With no record but a
                            // pending request, neither branch matches and the tap does nothing.
                            if (offlineVideo == null && !hasDownloadRequest || offlineVideo != null && (offlineVideo.isStopped)) {
                                requestDownload()
                            } else if (offlineVideo != null) {
                                // A finished download is removed only after the user confirms. An
                                // unfinished one is stopped at once.
                                if (offlineVideo.isCompleted(context)) {
                                    val alert = AlertDialog.Builder(context)
                                    alert.setTitle(R.string.download_remove_title)
                                    alert.setMessage(R.string.download_remove_description)
                                    alert.setNegativeButton(R.string.dialog_cancel, null)
                                    alert.setPositiveButton(R.string.remove) { dialog, _ ->
                                        DLManager.delete(context, video.vhxId)
                                        dialog.dismiss()
                                    }
                                    // Reports the dismissal whether the user removed the video or
                                    // cancelled.
                                    alert.setOnDismissListener {
                                        onActionListener.invoke(VHXVideoActionBar.Action.DialogDismiss())
                                    }

                                    alert.show()
                                } else {
                                    offlineVideo.stop()
                                }
                            }
                        } else {
                            // Without permission, the host is told the download was forbidden so
                            // it can react.
                            onActionListener.invoke(VHXVideoActionBar.Action.Forbidden(target = DOWNLOAD))
                        }
                    }
                }, onError = {
                    onActionListener.invoke(VHXVideoActionBar.Action.Forbidden(target = DOWNLOAD))
                })
    }

    override fun onCreateActionView(): View {
        // Kept in view so onPerformDefaultAction can emit it.
        view = VideoSyncButton(context).apply {
            setOnClickListener {
                // Briefly disable the button to ignore repeated taps
                isEnabled = false
                // The button is re-enabled after 1000 ms.
                postDelayed({ isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                onPerformDefaultAction()
            }
        }

        return view
    }

    internal fun requestDownload() {
        // With a null video, no request is made and no feedback is shown.
        video?.let { video ->
            VHXVideoDownloadRequest(context, video).start { _, result ->
                when (result) {
                    // Authorization and not-found failures are both reported to the host as
                    // Forbidden, posted through the UI handler.
                    VHXVideoDownloadRequest.VHXVideoDownloadRequestResult.NOT_AUTHORIZED, VHXVideoDownloadRequest.VHXVideoDownloadRequestResult.NOT_FOUND -> {
                        VHXApplication.uiHandler.post {
                            onActionListener.invoke(VHXVideoActionBar.Action.Forbidden(target = DOWNLOAD))
                        }
                    }
                    VHXVideoDownloadRequest.VHXVideoDownloadRequestResult.ERROR -> {
                        VHXApplication.uiHandler.post {
                            // The toast tells the user whether the failure came from having no
                            // network or from the download itself.
                            if (!NetworkHelper.isNetworkAvailable(context)) {
                                ToastHelper.showToast(context, R.string.no_internet_connection)
                            } else {
                                ToastHelper.showToast(context, R.string.video_download_error)
                            }
                        }
                    }
                    // Any result not listed gives no feedback.
                    VHXVideoDownloadRequest.VHXVideoDownloadRequestResult.FORMAT_NOT_SUPPORTED -> {
                        ToastHelper.showToast(context, R.string.video_download_unavailable)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    override fun onPerformDefaultAction(): Boolean {
        // Emits the stored view and always returns true. If onCreateActionView has not run yet,
        // reading the lateinit view throws.
        return publisher.onNext(view).let { true }
    }
}
