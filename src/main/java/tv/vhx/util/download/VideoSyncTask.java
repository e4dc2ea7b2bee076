/*
 * Polls the download state of one video on its own thread about once a second and reports it to a
 * listener. Each pass reads the offline record from DLManager, derives byte counts and flags,
 * hands them to onUpdateProgress, then sleeps. The loop ends when the listener returns false or
 * cancel() sets the volatile flag; a pass already under way still reports once. execute() starts
 * the thread.
 */
package tv.vhx.util.download;

import android.app.DownloadManager;
import android.content.Context;

import tv.vhx.model.VHXOfflineVideo;
import tv.vhx.model.VHXVideo;

/**
 * Async process to keep up to date the status of a specific download
 */
public class VideoSyncTask extends Thread {

    /**
     * Sleep length between passes, in milliseconds.
     */
    private final int SYNC_UPDATE_INTERVAL = 1000;
    private final Context context;

    private VHXVideo videoToCheck;
    /**
     * Written by cancel() on another thread and read in the loop.
     */
    private volatile boolean canceled;

    private VideoSyncTaskUpdateListener videoSyncTaskUpdateListener;

    public VideoSyncTask(Context context, VHXVideo video, VideoSyncTaskUpdateListener videoSyncTaskUpdateListener) {
        this.videoSyncTaskUpdateListener = videoSyncTaskUpdateListener;
        // The application context is held instead of the caller's, so the thread does not keep
        // that context alive.
        this.context = context.getApplicationContext();
        this.videoToCheck = video;
    }

    @Override
    public void run() {
        super.run();

        checkDownload();
    }

    private void checkDownload() {
        while (! canceled) {

            VHXOfflineVideo vhxOfflineVideo = DLManager.INSTANCE.getOfflineVideoForId(context, videoToCheck.vhxId);

            boolean isPendingDownload = VHXVideoDownloadRequest.Companion.isWaitingDownloadRequest(videoToCheck);
            // With no offline record, the video counts as downloading only while its request is
            // still waiting; bytes stay 0 and it is not complete.
            boolean isDownloading = isPendingDownload;
            long currentBytes = 0;
            long totalBytes = 0;
            boolean isDownloadComplete = false;
            boolean isWaitingForWifi = false;

            if (vhxOfflineVideo != null) {
                totalBytes = vhxOfflineVideo.getTotalBytes();
                currentBytes = DLManager.INSTANCE.calculateBytes(context, vhxOfflineVideo);
                long downloadStatus = DLManager.INSTANCE.getStatus(context, vhxOfflineVideo);

                // A stopped record never counts as downloading; otherwise it does unless the
                // status is FAILED, and a waiting request still counts even then. Example: not
                // stopped, FAILED, pending → true.
                isDownloading = ! vhxOfflineVideo.isStopped() && (isPendingDownload || downloadStatus != DownloadManager.STATUS_FAILED);
                isDownloadComplete = downloadStatus == DownloadManager.STATUS_SUCCESSFUL;
                isWaitingForWifi = vhxOfflineVideo.isWaitingWifi();
            }

            // Notify to update
            canceled = ! videoSyncTaskUpdateListener.onUpdateProgress(videoToCheck,
                    currentBytes,
                    totalBytes,
                    isDownloading,
                    isDownloadComplete,
                    isWaitingForWifi);

            // Wait to next check
            if (! canceled) {
                try {
                    sleep(SYNC_UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the sleep short; the loop keeps running unless
                    // canceled is set.
                    e.printStackTrace();
                }
            }
        }
    }

    public void execute() {
        // Thread.start may run only once, so each task instance can be executed a single time.
        start();
    }

    public void cancel() {
        this.canceled = true;
    }

    public interface VideoSyncTaskUpdateListener {
        /**
         * Notify client to refresh his list
         * @param currentBytes Downloaded bytes
         * @param totalBytes Total bytes to download
         * @return False to stop the task
         */
        boolean onUpdateProgress(final VHXVideo video,
                                 final long currentBytes,
                                 final long totalBytes,
                                 final boolean isDownloading,
                                 final boolean isDownloadComplete,
                                 final boolean isWaitingForWifi);
    }
}
