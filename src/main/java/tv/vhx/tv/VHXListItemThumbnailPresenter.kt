/*
 * Presents the logo slot of a full-width details row as a thumbnail of the row's list item.
 * Binding starts the thumbnail load, and its callback marks the view holder as loaded and asks the
 * parent row presenter to lay out the logo through notifyOnBindLogo. isBoundToImage reports that
 * flag. Unbinding clears the flag and the drawable so a recycled holder starts empty.
 */
package tv.vhx.tv

import android.os.Build
import androidx.leanback.widget.DetailsOverviewLogoPresenter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.Presenter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.tv.utils.VHXListItemThumbnailView

/**
 * Applied only on API 21 and later, together with the transition name.
 */
private const val THUMB_ELEVATION = 30.0f // TODO This should be decided at theme level?

internal class VHXListItemThumbnailPresenter(private val transitionName: String) : DetailsOverviewLogoPresenter() {


    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        // The cast requires the layout's root view to be a VHXListItemThumbnailView.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_vhx_list_item_thumbnail_presenter, parent, false) as VHXListItemThumbnailView

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.transitionName = transitionName
            view.elevation = THUMB_ELEVATION
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // Only VHXListItemDetailsOverviewRow items are supported; any other row type fails this
        // cast.
        val detailsRow = item as VHXListItemDetailsOverviewRow
        val thumbnailView = viewHolder.view as VHXListItemThumbnailView

        // When the thumbnail finishes loading, the holder is flagged and the parent row is asked
        // to lay out the logo.
        thumbnailView.bind(detailsRow.vhxListItem, callback = { _ ->
            val loadedViewHolder = viewHolder as ViewHolder
            loadedViewHolder.isThumbnailLoaded = true
            loadedViewHolder.parentPresenter.notifyOnBindLogo(loadedViewHolder.parentViewHolder)
        })

        val vthViewHolder = viewHolder as ViewHolder
        // Covers the case where the holder is already flagged as loaded by this point, so the
        // parent is notified without waiting for the callback.
        if (isBoundToImage(vthViewHolder, detailsRow)) {
            vthViewHolder.parentPresenter.notifyOnBindLogo(vthViewHolder.parentViewHolder)
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        super.onUnbindViewHolder(viewHolder)

        // TODO We really need to be able to cancel whatever image request is in progress here
        val vthViewHolder = viewHolder as ViewHolder
        // Without this reset, a recycled holder would report an image that is not yet loaded.
        vthViewHolder.isThumbnailLoaded = false

        val thumbnailView = vthViewHolder.view as VHXListItemThumbnailView
        // Clears the previous item's image so it does not show while the next one loads.
        thumbnailView.thumbnailImageView.setImageDrawable(null)
    }

    override fun isBoundToImage(viewHolder: DetailsOverviewLogoPresenter.ViewHolder?, row: DetailsOverviewRow?): Boolean {
        val vthViewHolder = viewHolder as ViewHolder
        // The row argument is ignored; only the holder's load flag counts.
        return vthViewHolder.isThumbnailLoaded
    }


    class ViewHolder(view: View) : DetailsOverviewLogoPresenter.ViewHolder(view) {

        var isThumbnailLoaded: Boolean = false

        init {
            // The logo keeps its layout size instead of being resized to the drawable's intrinsic
            // size.
            setSizeFromDrawableIntrinsic(false)
        }

        /**
         * Returns the inherited protected fields with the full-width presenter types, so the bind
         * callback can call notifyOnBindLogo.
         */
        override fun getParentPresenter(): FullWidthDetailsOverviewRowPresenter = mParentPresenter

        override fun getParentViewHolder(): FullWidthDetailsOverviewRowPresenter.ViewHolder = mParentViewHolder
    }

}
