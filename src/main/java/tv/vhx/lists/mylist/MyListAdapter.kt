package tv.vhx.lists.mylist

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import tv.vhx.R
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.inflate
import tv.vhx.lists.EmptyListViewHolder
import tv.vhx.model.VHXListItem
import tv.vhx.util.Device

/**
 * Shows exactly one row, a loader or the empty state, when there is nothing to list or a refresh
 * is running, and otherwise one row per item.
 */
class MyListAdapter(private val actionListener: ActionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * On tablets the spinner is moved from the centre of the cell to the top, pushed down by the
     * browse padding and centred only horizontally.
     */
    private class LoaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            if (Device.type == Device.Type.TABLET) {
                itemView.findViewById<View>(R.id.collection_item_loading)?.let { loaderView->
                    with (loaderView.layoutParams as RelativeLayout.LayoutParams) {
                        topMargin = loaderView.resources.getDimensionPixelSize(R.dimen.tablet_browse_padding)
                        removeRule(RelativeLayout.CENTER_IN_PARENT)
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                        // The params are assigned back so the view lays out again with the new
                        // rules.
                        loaderView.layoutParams = this
                    }
                }
            }
        }
    }

    /**
     * Interface for communication with parent or container
     */
    interface ActionListener : EmptyListViewHolder.ActionListener {

        /**
         * Called when the item 'shareItem' toolbar was touched
         * @param video The [VHXListItem] reference
         */
        fun shareItem(video: VHXListItem) {}

        /**
         * Called when the item 'downloadItem' toolbar was touched
         * @param vhxId The item vhxId
         */
        fun downloadItem(vhxId: Long) {}

        /**
         * Called when the item 'removeFromMyList' toolbar was touched
         * @param position The removed item position in the list
         * @param vhxId The item vhxId
         */
        fun removeFromMyList(position: Int, vhxId: Long) {}

        /**
         * Called when an item is selected (not the toolbar)
         * @param view The selected [View] reference used as scene anchor
         * @param vhxId The item vhxId
         */
        fun onItemSelected(view: View, vhxId: Long) {}
    }

    /**
     * View types are the layout resource ids themselves, so onCreateViewHolder can inflate the
     * view type directly.
     */
    companion object {
        const val TYPE_ITEM = R.layout.phone_collection_item_layout
        const val TYPE_EMPTY = R.layout.empty_list_layout
        const val TYPE_LOADER = R.layout.cell_loading
        const val TYPE_ITEM_TABLET = R.layout.tablet_collection_item_layout
    }

    var onItemActionCallback: ((VHXListItemHolder.ItemAction) -> Unit)? = null

    private val dataSet: ArrayList<VHXListItem>
    private var isRefreshing: Boolean = false

    init {
        dataSet = ArrayList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_LOADER -> LoaderViewHolder(parent.inflate(viewType))
            TYPE_EMPTY -> EmptyListViewHolder(parent.inflate(viewType), actionListener)
            else -> VHXListItemHolder(parent.inflate(viewType)).apply {
                // The callback is copied when the holder is created, so assigning
                // onItemActionCallback later does not reach holders that already exist.
                onItemActionCallback = this@MyListAdapter.onItemActionCallback
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is VHXListItemHolder -> {
                holder.bind(dataSet[position])
            }
            is EmptyListViewHolder -> {
                holder.bind(R.drawable.ic_mylist, R.string.my_list_no_video_title, R.string.my_list_no_video_description)
            }
        }
    }

    /**
     * While refreshing the count is 1 even with data: the loader row shows until it is hidden.
     */
    override fun getItemCount(): Int = if (isRefreshing || dataSet.size == 0) 1 else dataSet.size

    override fun getItemViewType(position: Int): Int = when {
        isRefreshing -> TYPE_LOADER
        dataSet.isEmpty() -> TYPE_EMPTY
        else -> {
            if (Device.type == Device.Type.PHONE) {
                TYPE_ITEM
            } else {
                TYPE_ITEM_TABLET
            }
        }
    }

    /**
     * Set all data for the adapter and notify change.
     */
    fun setData(dataSet: List<VHXListItem>) {
        this.dataSet.clear()
        this.dataSet.addAll(dataSet)
        notifyDataSetChanged()
    }

    /**
     * Remove a video according to its position.
     */
    fun remove(position: Int) {
        dataSet.removeAt(position)
        // Removing the last item leaves the count at 1 while the only row changes to the empty
        // view, so that row is rebound rather than removed.
        if (dataSet.isEmpty()) notifyItemChanged(position) else notifyItemRemoved(position)
    }

    /**
     * Remove a video. If the video doesn't exist, nothing happens
     */
    fun remove(video: VHXListItem) {
        // indexOf relies on equals, which compares the collection fields rather than identity.
        val position = dataSet.indexOf(video)
        if (position != -1) {
            dataSet.removeAt(position)
            // As in remove(position): the last item's row becomes the empty view.
            if (dataSet.isEmpty()) notifyItemChanged(position) else notifyItemRemoved(position)
        }
    }

    /**
     * Show or hide the loader and notify change.
     */
    fun showLoader(show: Boolean) {
        isRefreshing = show
        // A full refresh is needed because toggling the flag can change both the row count and the
        // row types.
        notifyDataSetChanged()
    }

    fun isEmpty() : Boolean {
        return dataSet.isEmpty()
    }
}
