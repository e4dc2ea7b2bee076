package tv.vhx.util.share

import android.app.Dialog
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import tv.vhx.R
import tv.vhx.model.VHXVideo

/**
 * Builds the share dialog of an item: its page link handed to the apps that can send text.
 */
class ShareIntentBuilder(private val context: Context) {

    /** Null when the video has no page to share. */
    fun buildForVideo(video: VHXVideo): Dialog? {
        val link = video.video_page ?: return null
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, video.name)
                .putExtra(Intent.EXTRA_TEXT, link)
        return AlertDialog.Builder(context)
                .setTitle(R.string.share_title)
                .setMessage("${video.name}\n$link")
                .setPositiveButton(R.string.share_action) { _, _ ->
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_title)))
                }
                .setNegativeButton(R.string.dialog_cancel, null)
                .create()
    }
}
