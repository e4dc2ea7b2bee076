/*
 * A Leanback card that shows a list item's thumbnail, a title and one subtitle line, plus a lock
 * overlay. Its constructor inflates an overlay layout into the card and keeps references to the
 * child views. The public properties simply read and write those children. bind fills them in from
 * a collection or a video, and each selection change recolors the card background and picks a
 * matching text color.
 */
package tv.vhx.tv.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.leanback.widget.BaseCardView
import android.view.View
import android.widget.TextView

import tv.vhx.R
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.model.VHXCollection
import tv.vhx.model.VHXListItem
import tv.vhx.model.VHXVideo
import tv.vhx.tv.utils.VHXListItemThumbnailView
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Both colors default to white, so a card built without them looks the same whether or not it is
 * selected.
 */
class VHXListItemCardView(context: Context,
                          private val defaultBackgroundColor: Int = android.graphics.Color.WHITE,
                          private val selectedBackgroundColor: Int = android.graphics.Color.WHITE) : BaseCardView(context) {

    private val titleTextView: TextView
    private val contentTextView: TextView
    val thumbnailView: VHXListItemThumbnailView

    /**
     * Hiding uses INVISIBLE, so the lock view still takes up its space.
     */
    var showLockOverlay: Boolean
        get() = thumbnailView.lockView.visibility == View.VISIBLE
        set(lock) {
            // Show overlay when locked
            thumbnailView.lockView.visibility = if (lock) View.VISIBLE else View.INVISIBLE
        }

    var titleText: CharSequence?
        get() = titleTextView.text
        set(value) {
            titleTextView.text = value
        }

    var contentText: CharSequence?
        get() = contentTextView.text
        set(value) {
            contentTextView.text = value
        }

    var mainImage: Drawable?
        get() = thumbnailView.thumbnailImageView.drawable
        set(value) {
            thumbnailView.thumbnailImageView.setImageDrawable(value)
        }

    /**
     * The child views must be found before updateCardBackgroundColor runs, because it sets their
     * text colors.
     */
    init {
        View.inflate(context, R.layout.view_tv_list_item_card_overlay, this)

        isFocusable = true
        isFocusableInTouchMode = true

        thumbnailView = this.findViewById(R.id.collection_item_thumb)
        titleTextView = this.findViewById(R.id.collection_item_title)
        contentTextView = this.findViewById(R.id.collection_item_description)

        updateCardBackgroundColor(isSelected)
    }

    /**
     * If the item is neither a collection nor a video, contentText keeps whatever the card showed
     * before.
     */
    fun bind(listItem: VHXListItem, showParent: Boolean = false, showProgress: Boolean = true) {
        thumbnailView.bind(listItem, showProgress)
        titleText = listItem.name

        if (listItem is VHXCollection) {
            contentText = listItem.formattedCount
        } else if (listItem is VHXVideo) {
            // Subtitle order: a live stream shows its live card subtitle, which may be null.
            // Otherwise showParent shows the parent name. Failing both, it shows the time left,
            // then the full duration, then an empty string; e.g. only formattedDuration "12:30"
            // set shows "12:30".
            val videoContentDescription = if (listItem.isLiveStream) {
                val liveInfo = getLiveInfo(listItem)
                liveInfo?.cardSubtitle
            } else if (showParent) {
                listItem.parentName
            } else {
                listItem.formattedDurationLeft ?: listItem.formattedDuration ?: ""
            }
            this.contentText = videoContentDescription
        }
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        updateCardBackgroundColor(selected)
    }

    private fun updateCardBackgroundColor(selected: Boolean) {
        try {
            // Highlight the card when selected
            val color = if (selected) selectedBackgroundColor else defaultBackgroundColor
            setBackgroundColor(color)

            // The text color is derived from the background color just applied, so the title and
            // content follow each change.
            val textColor = ThemeManager.getTextColor(color)
            titleTextView.setTextColor(textColor)
            contentTextView.setTextColor(textColor)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }
}
