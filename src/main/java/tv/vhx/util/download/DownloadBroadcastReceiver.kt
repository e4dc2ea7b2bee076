/*
 * Reacts to the system broadcasts this receiver gets: when a completed download belongs to a
 * stored offline video and its status is successful, it posts a notification half a second later.
 * Tapping the notification opens the tablet or phone home screen with the video's id as an extra.
 * Whatever the action, it then calls DLManager.refreshQueue so the next queued download can be
 * started. On Android O and later, building a notification first registers a low-importance
 * channel.
 */
package tv.vhx.util.download

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.DBManager
import tv.vhx.home.HomeActivity
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.util.SizeHelper

class DownloadBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
            // Defaults to 0 when the extra is missing.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
            val video = DBManager.getOfflineVideo(downloadId)

            // The status comes from a scan of the full system queue, and no notification is shown
            // for failed downloads or downloads with no offline record.
            if (DLManager.getStatus(context, downloadId) == DownloadManager.STATUS_SUCCESSFUL && video != null) {
                // Posts on the receiving thread's looper, delaying the notification by 500 ms.
                Handler(Looper.myLooper()).postDelayed({
                    buildDownloadNotification(context, video.vhxId)
                }, 500L)
            }

        }

        // Launch DL Queue Refresh
        DLManager.refreshQueue(context)
    }

    @SuppressLint("NewApi")
    private fun getNotificationBuilder(context: Context): NotificationCompat.Builder {
        // Channels are required from O on; the channel is named after VHXApplication.iconName and
        // registered on each call before the builder is made.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val name = VHXApplication.iconName
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(DOWNLOAD_NOTIFICATION_CHANNEL_ID, name, importance)

            // Register the channel with the system
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

            mNotificationManager?.createNotificationChannel(mChannel)
            NotificationCompat.Builder(context, DOWNLOAD_NOTIFICATION_CHANNEL_ID)
        }else {
            NotificationCompat.Builder(context)
        }
    }

    private fun buildDownloadNotification(context: Context, videoId: Long) {
        val clazz = if (SizeHelper.isTablet(context)) HomeTabletActivity::class.java else HomeActivity::class.java

        val downloadedIntent = Intent(context, clazz).apply {
            putExtra("LaunchVideoExtra", videoId)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
        // notification replaces the extras and opens the latest video.
        val pendingIntent = PendingIntent.getActivity(context, 0, downloadedIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val title = context.getString(R.string.download_notification_title)

        val notificationBuilder = getNotificationBuilder(context)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            .setTicker(title)
            .setContentTitle(title)
            .setContentText(context.getString(R.string.download_notification_content))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)


        // Won't detect if the notification is display or not.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // The fixed id 0 makes each completion notification replace the previous one.
        notificationManager?.notify(0, notificationBuilder.build())
    }

}

/**
 * Shared by channel creation and the builder, so notifications go to the channel just registered.
 */
const val DOWNLOAD_NOTIFICATION_CHANNEL_ID = "VHX.DownloadBroadcastReceiver"
