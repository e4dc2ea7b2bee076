package tv.vhx.collection

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.model.VHXCollection
import tv.vhx.model.VHXListItem
import tv.vhx.model.VHXVideo
import tv.vhx.util.imaging.loadImage

/**
 * A video or collection row of a list: thumbnail, title, subtitle (duration, or the count of a
 * collection), the progress of a video to resume, and an options button.
 */
class VHXListItemHolder(itemView: View) : BaseHolder(itemView) {

    sealed class ItemAction {
        class Selected(val view: View, val item: VHXListItem, val position: Int) : ItemAction()
        class Options(val view: View, val item: VHXListItem, val position: Int) : ItemAction()
    }

    var onItemActionCallback: ((ItemAction) -> Unit)? = null

    private val thumb: ImageView? = itemView.findViewById(R.id.collection_item_thumb)
    private val title: TextView? = itemView.findViewById(R.id.collection_item_title)
    private val subtitle: TextView? = itemView.findViewById(R.id.collection_item_subtitle)
    private val progress: ProgressBar? = itemView.findViewById(R.id.collection_item_progress)
    private val options: View? = itemView.findViewById(R.id.collection_item_options)

    private var item: VHXListItem? = null

    init {
        itemView.setOnClickListener { view -> item?.let { onItemActionCallback?.invoke(ItemAction.Selected(view, it, adapterPosition)) } }
        options?.setOnClickListener { view -> item?.let { onItemActionCallback?.invoke(ItemAction.Options(view, it, adapterPosition)) } }
    }

    /** A resumed video shows how far it was watched. */
    fun bind(item: VHXListItem, isResume: Boolean = false) {
        this.item = item
        title?.text = item.name
        thumb?.loadImage(item.listThumbnail, R.drawable.placeholder)
        subtitle?.text = when (item) {
            is VHXVideo -> item.formattedDuration
            is VHXCollection -> item.formattedCount
            else -> null
        }
        val playState = (item as? VHXVideo)?.playState
        progress?.visibility = if (isResume && playState != null && playState.duration > 0) View.VISIBLE else View.GONE
        if (playState != null && playState.duration > 0) {
            progress?.progress = (playState.timecode * 100 / playState.duration).toInt()
        }
    }
}
