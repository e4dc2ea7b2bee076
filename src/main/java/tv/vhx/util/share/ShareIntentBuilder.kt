package tv.vhx.util.share

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import tv.vhx.R
import tv.vhx.model.VHXCollection
import tv.vhx.model.VHXVideo

/**
 * The share chooser for a collection or a video: a dialog listing the apps that can send text,
 * each of which gets the item's name and link.
 */
class ShareIntentBuilder(private val context: Context) {

    /**
     * hmURI is used when the collection has no page link.
     */
    fun buildForCollection(collection: VHXCollection): AlertDialog =
            build(collection.name, collection.links_collection_page ?: collection.hmURI)

    /** Null when the video has no page to link to. */
    fun buildForVideo(video: VHXVideo): AlertDialog? =
            (video.video_page ?: video.hmURI)?.let { build(video.name, it) }

    private fun build(name: String, link: String?): AlertDialog {
        // The subject and the text both carry the name; with no link the text is just the name.
        val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, name)
                .putExtra(Intent.EXTRA_TEXT, listOfNotNull(name, link).joinToString("\n"))
        // Only apps that take plain text are listed; with none, the dialog has no items.
        val targets = context.packageManager.queryIntentActivities(send, 0)
        val labels = targets.map { it.loadLabel(context.packageManager) }.toTypedArray()
        return AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.share_title, name))
                .setItems(labels) { _, which ->
                    val target = targets[which].activityInfo
                    // A copy of the send intent aimed at the chosen app, so the system chooser
                    // never appears.
                    context.startActivity(Intent(send).setClassName(target.packageName, target.name))
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }
}
