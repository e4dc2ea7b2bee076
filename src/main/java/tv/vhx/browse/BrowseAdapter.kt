/*
 * Feeds the browse screen's vertical list, where each data row is a BrowseRowAdapter for one
 * collection. Optional header cells (a hero spacer and a notification prompt) come before the
 * rows, and a loading cell follows them while a page is loading. executePageRequest fetches pages
 * through the API client and drops hidden slugs. updateDynamicRows later inserts, refreshes or
 * removes the resume row through dynamicUpdateCallback, and each update ends in
 * finishUpdatingDynamicRows. headerCellCount is shared state that offsets every data index:
 * setupHeaderCount recomputes it, and updateNotificationRow posts a delayed check that inserts the
 * prompt at position 0.
 */
package tv.vhx.browse

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.extension.inflate
import tv.vhx.model.VHXCollection
import tv.vhx.model.VHXItem
import tv.vhx.model.VHXListItem
import tv.vhx.notifications.NotificationViewHolder
import tv.vhx.notifications.push.EnablePushNotificationsManager
import tv.vhx.notifications.review.AppReviewManager
import tv.vhx.notifications.update.UpdateAppVersionManager
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.adapters.pagination.PaginatedAdapter
import tv.vhx.watching.ResumeManager
import tv.vhx.watchlist.MyListManager

class BrowseAdapter(private val context: Context, val product: VHXItem)
: PaginatedAdapter<BrowseRowAdapter, RecyclerView.ViewHolder>() {

    /**
     * View types are layout resource ids, so onCreateViewHolder can inflate viewType directly;
     * NOTIFICATION is a plain number and is built by its own holder builder instead.
     */
    companion object {
        const val FEATURED: Int = R.layout.featured_collection_row
        const val CELL: Int = R.layout.browse_list_cell
        const val NOTIFICATION: Int = 3
        const val LOADING: Int = R.layout.cell_loading
        const val HERO: Int = R.layout.browse_hero_spacer
    }

    var onBrowseItemSelectedListener: ((BrowseItemSelectedResult) -> Unit)? = null
    /**
     * Invoked only when page 1 arrives from the network, not from local storage.
     */
    var onItemsAvailable: (() -> Unit)? = null

    /**
     * Running total of collections filtered out across all pages so far, subtracted from the
     * server's total; refreshItems resets it to 0.
     */
    private var removed: Int = 0
    /**
     * Positions before the first data row: 0 or 1 for the hero spacer plus 0 or 1 for the
     * notification, so adapter position = data index + headerCellCount.
     */
    private var headerCellCount: Int = 0
    /**
     * Setting this re-checks the notification prompt unless a page is loading, since
     * setupHeaderCount only shows the prompt once browse has loaded.
     */
    var browseHasLoaded: Boolean = false
        set(value) {
            field = value
            if (state !is State.Loading) {
                updateNotificationRow()
            }
        }
    private var showNotificationHolder: Boolean = false
    override var totalItems: Int = 0

    /**
     * Only CELL holders share this pool, capped at 15 views on tablets and 10 otherwise.
     */
    private val sharedViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool().apply {
        val maxPoolSize = if (Device.type == Device.Type.TABLET) 15 else 10
        setMaxRecycledViews(CELL, maxPoolSize)
    }
    /**
     * Wait before checking for the prompt: 1000 ms when the user is neither logged in nor allowed
     * to browse, otherwise 500 ms.
     */
    private val delayToShowPrompt: Long = if (!VHXApplication.preferences.isLoggedIn && !VHXApplication.preferences.isBrowsingEnabled) 1000L else 500L

    // Dynamic rows, ResumeManager rows are indexed at -1 and MyListManager rows are indexed at -2
    private val rowsToUpdate: List<Long> = listOf(ResumeManager.RESUME_COLLECTION_FAKE_ID)
    /**
     * Counts dynamic-row callbacks; once it reaches rowsToUpdate.size (currently 1) the batch is
     * finished.
     */
    private var updatedRowsCount: Int = 0

    /**
     * Keeps updateDynamicRows from starting a new batch while callbacks from the previous one are
     * still pending.
     */
    private var updatingDynamicRows: Boolean = false
    private var recyclerView: RecyclerView? = null
    /**
     * True while a non-empty list is reloading, so the loading state does not force a full redraw
     * that would blank existing rows.
     */
    private var isRefreshing: Boolean = false

    init {
        onLoadingStateChangedListener = { state ->
            val isLoadingPage = state is State.Loading
            if (isLoadingPage && !isRefreshing) {
                notifyDataSetChanged()
            } else if (!isLoadingPage) {
                updateNotificationRow()
            }
        }
    }

    /**
     * Scans every row, so a featured collection anywhere in items counts.
     */
    private fun hasFeaturedRow() : Boolean {
        return items.filter { it.collection.isFeatured }.count() > 0
    }

    private fun isLoading(): Boolean {
        return state is State.Loading
    }

    /**
     * Collections with these slugs never appear in browse; the my-list slug is always hidden, the
     * others depend on branding and preferences.
     */
    private fun getHiddenElementsSlug() : List<String> {
        val hidden = mutableListOf(
                VHXApplication.getString(R.string.my_list_slug)
        )

        if (Branded.hideSeries)
            hidden.add(VHXApplication.getString(R.string.browse_series_slug))

        if (Branded.hideMovies)
            hidden.add(VHXApplication.getString(R.string.browse_movies_slug))

        if (!VHXApplication.preferences.showContinueWatching)
            hidden.add(VHXApplication.getString(R.string.resume_slug))

        return hidden
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder {
        when (viewType) {
            NOTIFICATION -> return NotificationViewHolder.Builder(parent).build()
            else -> {
                // HERO and LOADING layouts also go through this branch and get a BrowseRowHolder,
                // but onBindViewHolder never binds them.
                return BrowseRowHolder(parent.inflate(viewType), actionListener).apply {
                    // Make sure views are only cached when their type is CELL
                    if (viewType == CELL) {
                        setRecycledViewPool(sharedViewPool)
                    }
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
        // Converts to a data index, e.g. with headerCellCount 2, adapter position 2 binds
        // items[0].
        val adapterPosition = index - headerCellCount
        val viewType = getItemViewType(index)
        when (viewType) {
            NOTIFICATION -> {
                // Dismissing removes position 0 and rebinds everything, because each data row's
                // bound position shifts down by one.
                val onDismiss = {
                    showNotificationHolder = false
                    headerCellCount -= 1
                    notifyItemRemoved(0)
                    notifyItemRangeChanged(0, itemCount)
                }
                when {
                    UpdateAppVersionManager.shouldStartSession ->
                        UpdateAppVersionManager.startSession(holder as NotificationViewHolder, onDismiss)
                    AppReviewManager.shouldStartSession ->
                        AppReviewManager.startSession(holder as NotificationViewHolder, onDismiss)
                    EnablePushNotificationsManager.shouldStartSession ->
                        EnablePushNotificationsManager.startSession(holder as NotificationViewHolder, onDismiss)
                }
            }
            CELL, FEATURED -> (holder as BrowseRowHolder).bind(items[adapterPosition], adapterPosition, viewType == FEATURED)
        }
    }

    override fun getItemCount(): Int {
        // E.g. 1 header, 5 rows and a page loading gives 7 positions, the last being the loading
        // cell.
        return headerCellCount + items.size + if (isLoading()) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // The order of these checks matters. The notification always takes position 0 when
            // shown. The hero spacer takes the other header position. The featured layout applies
            // only to the first data row. The loading cell is always the last position.
            position == 0 && showNotificationHolder -> NOTIFICATION
            position < headerCellCount -> HERO
            // The first data row uses the featured layout whenever any loaded row is featured.
            position - headerCellCount == 0 && hasFeaturedRow() -> FEATURED
            position == itemCount - 1 && isLoading() -> LOADING
            else -> CELL
        }
    }

    override fun executePageRequest(pageRequest: PageRequest<BrowseRowAdapter>) {
        fun isSlugSupported(slug: String?) : Boolean {
            // A null slug never matches a hidden slug, so such collections are kept.
            return getHiddenElementsSlug().filter { it == slug }.count() == 0
        }

        VimeoOTTApiClient.product(product).items(pageRequest.page) { response ->
            response.value?.let { collections ->
                val supportedCollections = collections.filter { isSlugSupported(it.slug) }
                // E.g. a page of 10 with 2 hidden adds 2; if the server reports 40 in total,
                // totalItems becomes 38.
                removed += collections.size - supportedCollections.size

                this.totalItems = response.totalItems - removed

                // sortedBy is stable, so featured collections move to the front of this page while
                // the others keep the server's order.
                val browseRows = supportedCollections.sortedBy { if(it.isFeatured) -1 else 0 }.map { BrowseRowAdapter(context, product, it, actionListener)  }
                if (pageRequest.page == 1 && !response.fromLocalStorage) {
                    onItemsAvailable?.invoke()
                    isRefreshing = false
                }

                // Only supported collections are handed on; a response with an error reports
                // failure instead.
                pageRequest.success(browseRows, response.fromLocalStorage)
            }

            response.error?.let {
                pageRequest.failed()
            }
        }
    }

    override fun onRequestTimeout(pageRequest: PageRequest<BrowseRowAdapter>) {
        onBrowseItemSelectedListener?.invoke(BrowseItemSelectedResult.NetworkError())
    }

    /**
     * Stored so restoreScrollPositionAfterNotificationAdded can reach the layout manager.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        super.onAttachedToRecyclerView(recyclerView)
    }

    private fun setupHeaderCount() {
        // The hero spacer appears only on phones with has_hero_image; the prompt needs a pending
        // session, a loaded browse screen and at least one row.
        headerCellCount = if (Device.type == Device.Type.TABLET || !VHXApplication.getBoolean(R.bool.has_hero_image)) 0 else 1
        showNotificationHolder = (UpdateAppVersionManager.shouldStartSession || AppReviewManager.shouldStartSession || EnablePushNotificationsManager.shouldStartSession) && browseHasLoaded && items.isNotEmpty()
        headerCellCount += if (showNotificationHolder) 1 else 0
    }

    private var browseTotalItems: Int = Int.MAX_VALUE
    /**
     * Shared by every row adapter and holder; a title click reports itemIndex -1 so listeners can
     * tell it from an item click.
     */
    private val actionListener: OnActionListener = object : OnActionListener {
        override fun onTitleClick(view: View, rowPosition: Int) {
            onBrowseItemSelectedListener?.invoke(BrowseItemSelectedResult.Selected(view, rowPosition, -1))
        }

        override fun onItemClick(view: View, rowPosition: Int, itemPosition: Int, enterFullScreen: Boolean) {
            onBrowseItemSelectedListener?.invoke(BrowseItemSelectedResult.Selected(view, rowPosition, itemPosition, enterFullScreen))
        }

        override fun onError() {
            onBrowseItemSelectedListener?.invoke(BrowseItemSelectedResult.NetworkError())
        }
    }

    /**
     * A null collection means there is nothing to place, but it still counts toward finishing the
     * batch.
     */
    private fun dynamicUpdateCallback(collection: VHXCollection?, items: List<VHXListItem>?) {
        collection?.let {
            updateDynamicRow(it, items)
        } ?: run { finishUpdatingDynamicRows() }
    }

    /**
     * The row goes right after the featured row (index 1) or at 0; rows other than resume go after
     * the resume row if one exists. E.g. featured at 0 and resume at 1 puts another dynamic row at
     * 2.
     */
    private fun updateDynamicRow(collection: VHXCollection, items: List<VHXListItem>?) {
        // Find position to place the dynamic row
        var dynamicRowPos: Int = if (hasFeaturedRow()) 1 else 0
        if (collection.vhxId != ResumeManager.RESUME_COLLECTION_FAKE_ID) { // If not resume row then position after resume row
            val resumeRowPos = this.items.indexOfFirst { it.collection.vhxId == ResumeManager.RESUME_COLLECTION_FAKE_ID }
            dynamicRowPos = if (resumeRowPos >= 0) resumeRowPos + 1 else dynamicRowPos
        }

        // Get adapter for this dynamic row if it already exists
        val currentCollectionAdapter = findCellAdapterForCollectionWithId(collection.vhxId)

        // Non-empty items update or insert the row; an empty list removes an existing row; null
        // items leave everything unchanged.
        if (items != null && items.isNotEmpty()) {
            if (currentCollectionAdapter != null) {
                currentCollectionAdapter.items = items
                currentCollectionAdapter.notifyDataSetChanged()
                finishUpdatingDynamicRows()
            } else { // New row
                if (this.items.isEmpty()) dynamicRowPos = 0 // If this is a new row but the browse list doesn't exist then position it at 0
                val adapter = BrowseRowAdapter(context, product, collection, actionListener)
                adapter.items = items
                this.items.add(dynamicRowPos, adapter)

                this.browseTotalItems += 1

                // The notification uses the adapter position, so the header offset is added to the
                // data index.
                notifyItemInserted(dynamicRowPos + headerCellCount) // Insert
                // Every row after the insert has a new rowPosition, so all positions are rebound.
                notifyItemRangeChanged(0, itemCount) // Update after inserted item
                finishUpdatingDynamicRows()
            }
        } else if (items != null && currentCollectionAdapter != null) {
            // Empty dynamic row, remove adapter and notify
            val position: Int = this.items.indexOf(currentCollectionAdapter)
            this.items.removeAt(position)

            this.browseTotalItems -= 1

            // Same header offset as on insert; the range change rebinds the shifted rows.
            notifyItemRemoved(position + headerCellCount)
            notifyItemRangeChanged(0, itemCount)
            finishUpdatingDynamicRows()
        } else {
            finishUpdatingDynamicRows()
        }
    }

    private fun finishUpdatingDynamicRows() {
        // Every path through updateDynamicRow ends here, so the count matches the callbacks
        // received.
        updatedRowsCount ++
        if (updatedRowsCount < rowsToUpdate.size) return

        val resumeAdapter: BrowseRowAdapter? = findCellAdapterForCollectionWithId(ResumeManager.RESUME_COLLECTION_FAKE_ID)
        val myListAdapter: BrowseRowAdapter? = findCellAdapterForCollectionWithId(MyListManager.MY_LIST_COLLECTION_FAKE_ID)
        val resumePosition = items.indexOf(resumeAdapter)
        val myListPosition = items.indexOf(myListAdapter)
        // Keeps the resume row above the my-list row by swapping them when my list comes first.
        if (resumeAdapter != null && myListAdapter != null && resumePosition >= 0 && myListPosition >= 0 && resumePosition > myListPosition) {
            // Swap positions
            items[myListPosition] = resumeAdapter
            items[resumePosition] = myListAdapter
            notifyDataSetChanged()
        }

        updatingDynamicRows = false
    }

    private fun findCellAdapterForCollectionWithId(collectionId: Long): BrowseRowAdapter? {
        // Returns the first row whose collection has this id, or null if none does.
        return items.firstOrNull { it.collection.vhxId == collectionId }
    }

    fun notifyConfigurationChanged() {
        if (hasFeaturedRow() && items.size > 0) {
            // Rebinds position 1 when the notification holds position 0, otherwise position 0; it
            // does nothing without a featured row.
            notifyItemChanged(if (showNotificationHolder) 1 else 0)
        }
    }

    fun updateDynamicRows() {
        // The prompt is always re-checked, even when the row update below is skipped because a
        // page is loading or a batch is still running.
        updateNotificationRow()
        if (isLoading() || updatingDynamicRows) return
        // Reset update state
        updatedRowsCount = 0
        updatingDynamicRows = true
        // Request items
        rowsToUpdate.forEach {
            // Each manager answers through dynamicUpdateCallback, which places the row and
            // advances updatedRowsCount.
            if (it == ResumeManager.RESUME_COLLECTION_FAKE_ID) ResumeManager.updateResume(context, product, this::dynamicUpdateCallback)
            else if (it == MyListManager.MY_LIST_COLLECTION_FAKE_ID) MyListManager.updateWatchlist(context, product, this::dynamicUpdateCallback)
        }
    }

    private fun updateNotificationRow() {
        // The check runs later on the UI thread; it recomputes headers only while no prompt is
        // shown, and inserts position 0 only if the recomputation turns the prompt on.
        VHXApplication.uiHandler.postDelayed({
            if (!showNotificationHolder) {
                setupHeaderCount()
                if (showNotificationHolder) {
                    AnalyticsClient.sendEvent(AnalyticsClient.Event.NOTIFICATION_PROMPT_TRIGGERED, "browse")
                    notifyItemInserted(0)
                    restoreScrollPositionAfterNotificationAdded()
                }
            }
        }, delayToShowPrompt)
    }

    private fun restoreScrollPositionAfterNotificationAdded() {
        recyclerView?.layoutManager?.let { layoutManager ->
            val linearLayoutManager = layoutManager as? LinearLayoutManager

            // An insert at 0 can leave the new header above the viewport, so a list already at the
            // top is scrolled back to show it.
            if (linearLayoutManager != null && linearLayoutManager.findFirstVisibleItemPosition() == 0) {
                // if browse list is scrolled to top, then scroll to top to ensure header is fully visible
                linearLayoutManager.scrollToPosition(0)
            }
        }
    }

    fun refreshItems() {
        // Set before reset so the loading listener skips notifyDataSetChanged while old rows are
        // still visible.
        isRefreshing = items.isNotEmpty()
        setupHeaderCount()
        removed = 0
        reset()
    }

    fun resume() {
        // Only the first row using the feature layout gets its update tasks started; pause stops
        // the same row.
        items.find { it.useFeatureLayout }?.startUpdateTasks()
    }

    fun pause() {
        items.find { it.useFeatureLayout }?.stopUpdateTasks()
    }

    fun getItemAt(position: Int): BrowseRowAdapter? {
        // Takes a data index, not an adapter position, and returns null when it is out of range.
        return items.getOrNull(position)
    }

    interface OnActionListener {
        fun onTitleClick(view: View, rowPosition: Int)
        fun onItemClick(view: View, rowPosition: Int, itemPosition: Int, enterFullScreen: Boolean = false)
        fun onError()
    }

    sealed class BrowseItemSelectedResult {
        /**
         * itemIndex is -1 for title clicks; enterFullScreen is false unless the row asks for it.
         */
        class Selected(val view: View, val rowIndex: Int, val itemIndex: Int, val enterFullScreen: Boolean = false) : BrowseItemSelectedResult()
        class NetworkError : BrowseItemSelectedResult()
    }
}
