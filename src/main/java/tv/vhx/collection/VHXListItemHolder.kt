package tv.vhx.collection

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.lists.OptionsPopupMenu
import tv.vhx.model.VHXCollection
import tv.vhx.model.VHXListItem
import tv.vhx.model.VHXVideo
import tv.vhx.util.imaging.ImageHelper

/**
 * A list row for a video or a collection (phone_/tablet_collection_item_layout): thumbnail, title,
 * subtitle, the watched part of a resumed video, and an options button that opens the item's [OptionsPopupMenu].
 */
class VHXListItemHolder(view: View) : BaseHolder(view) {

    /** What the user did with the row: tapped it, or chose an option of its popup. */
    sealed class ItemAction {
        /**
         * position defaults to RecyclerView.NO_POSITION when the caller has none.
         */
        class Selected(val view: View, val item: VHXListItem, val position: Int = RecyclerView.NO_POSITION) : ItemAction()
        class OptionSelected(val option: OptionsPopupMenu.Option<*>, val item: VHXListItem, val position: Int) : ItemAction()
    }

    var onItemActionCallback: ((ItemAction) -> Unit)? = null

    private val thumb: ImageView? = view.findViewById(R.id.collection_item_thumb)
    private val title: TextView? = view.findViewById(R.id.collection_item_title)
    private val subtitle: TextView? = view.findViewById(R.id.collection_item_subtitle)
    private val options: View? = view.findViewById(R.id.collection_item_options)
    private val progress: ProgressBar? = view.findViewById(R.id.collection_item_progress)

    /** With [resume], a video shows how much of it is left to watch rather than its length. */
    fun bind(item: VHXListItem, resume: Boolean = false) {
        title?.text = item.name
        subtitle?.text = when (item) {
            is VHXVideo -> if (resume) item.formattedDurationLeft else item.formattedDurationAndDate
            is VHXCollection -> item.formattedCount
            else -> null
        }
        ImageHelper.load(thumb, item.listThumbnail)
        val playState = (item as? VHXVideo)?.playState
        // The bar shows only when resume is set and the duration is known and above zero.
        progress?.visibility = if (resume && playState != null && playState.duration > 0) View.VISIBLE else View.GONE
        // The duration check keeps a zero duration from dividing by zero. The value is set even
        // while the bar is hidden.
        if (playState != null && playState.duration > 0) {
            // Multiplying before dividing keeps the percent: 30 of 120 gives 25.
            progress?.progress = (playState.timecode * 100 / playState.duration).toInt()
        }

        // adapterPosition is read at tap time, so it follows moves. It is NO_POSITION (-1) once
        // the row has been removed.
        itemView.setOnClickListener { onItemActionCallback?.invoke(ItemAction.Selected(it, item, adapterPosition)) }
        options?.setOnClickListener { anchor ->
            // Only a video can be downloaded.
            OptionsPopupMenu(anchor.context, item, anchor, if (item is VHXVideo) OptionsPopupMenu.all else OptionsPopupMenu.noDownload).apply {
                itemSelectedListener = { option -> onItemActionCallback?.invoke(ItemAction.OptionSelected(option, item, adapterPosition)) }
            }.show()
        }
    }
}
