/*
 * Builds the Leanback browse rows for one product. fetchPage loads collection pages on the IO
 * scheduler, drops hidden slugs, wraps each collection in a ListRow backed by a
 * CollectionCardViewAdapter, and then moves a settings row back to the end. updateDynamicRows asks
 * ResumeManager and MyListManager to refresh their fake-id rows. Each answer arrives through
 * dynamicUpdateCallback, which inserts, refreshes or removes that row and then reports to
 * finishUpdatingDynamicRows. After both rows report, continue watching is kept above my list and
 * the round flag is cleared. totalItems follows every added or removed row, so hasMorePages and
 * the settings row use the same count.
 */
package tv.vhx.tv.browse

import android.content.Context
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.extension.debugLog
import tv.vhx.model.VHXCollection
import tv.vhx.model.VHXItem
import tv.vhx.model.VHXListItem
import tv.vhx.tv.collections.CollectionCardViewAdapter
import tv.vhx.tv.presenter.LoadingPresenter
import tv.vhx.tv.presenter.SettingsPresenter
import tv.vhx.tv.utils.TvPaginatedArrayAdapter
import tv.vhx.util.Branded
import tv.vhx.watching.ResumeManager
import tv.vhx.watchlist.MyListManager

/**
 * Row id used to find the settings row so it can be replaced on each update.
 */
private const val SETTINGS_ROW_ID = -777L

class TvBrowseAdapter(val context: Context, val product: VHXItem, presenter: Presenter = ListRowPresenter())
    : TvPaginatedArrayAdapter<ListRow>(presenter) {

    // -1L is the continue watching row, -2L is the my list row
    private val rowsToUpdate = listOf(ResumeManager.RESUME_COLLECTION_FAKE_ID, MyListManager.MY_LIST_COLLECTION_FAKE_ID)
    /**
     * Counts the dynamic rows that have reported in the current round, and is reset at the start
     * of each round.
     */
    private var updatedRowsCount = 0
    /**
     * Makes overlapping calls to updateDynamicRows do nothing until both dynamic rows have
     * reported.
     */
    private var updatingDynamicRows = false
    /**
     * Running count of collections dropped by the slug filter since page 1, subtracted from the
     * server total.
     */
    internal var hiddenItems = 0

    /**
     * Rebuilt on every read from the Branded flags, so it is empty when neither flag is set.
     */
    internal val hiddenElementsSlug: List<String>
        get() {
            val result = mutableListOf<String>()
            if (Branded.hideSeries) result.add(VHXApplication.getString(R.string.browse_series_slug))
            if (Branded.hideMovies) result.add(VHXApplication.getString(R.string.browse_movies_slug))
            return result
        }

    override fun fetchPage(page: Int) {
        Schedulers.io().scheduleDirect {
            VimeoOTTApiClient.product(product).items(page) {
                it.value?.let { value ->
                    if (it.page == 1) {
                        hiddenItems = 0
                        clear()
                    }

                    val filtered = value.filter { element -> element.slug !in hiddenElementsSlug }
                    hiddenItems += value.size - filtered.size
                    // For example, a server total of 10 with 1 hidden collection so far gives
                    // totalItems 9.
                    totalItems = it.totalItems - hiddenItems

                    val newPage = filtered.map { collection ->
                        ListRow(
                                collection.vhxId,
                                HeaderItem(collection.name),
                                CollectionCardViewAdapter(context, product, collection, collection.vhxId == ResumeManager.RESUME_COLLECTION_FAKE_ID, MAX_CELLS_PER_ROW)
                        )
                    }
                    // These rows land after the old settings row, which updateSettingsRow then
                    // removes and adds again at the end.
                    addAll(size(), newPage)

                    updateSettingsRow()
                    // The success result carries the unfiltered page.
                    doneLoadingPage(it.page, FetchResult.Success(value, page))
                } ?: run {
                    it.error?.let { error ->
                        doneLoadingPage(it.page, FetchResult.Failed(error))
                    }
                }
            }
        }
    }

    /**
     * Only rows with a CollectionCardViewAdapter are counted, so the settings row is left out.
     */
    override fun hasMorePages(): Boolean = this.filter { getCollection(it) != null }.size < totalItems

    fun updateDynamicRows(): Disposable {
        return Schedulers.io().scheduleDirect {
            // Nothing runs while the list is empty, a page is loading, or a round is already in
            // progress; the Disposable is returned in every case.
            if (size() > 0 && !isLoading && !updatingDynamicRows) {
                updatedRowsCount = 0
                updatingDynamicRows = true

                debugLog(this, "Updating dynamic rows...")
                rowsToUpdate.forEach {
                    when (it) {
                        ResumeManager.RESUME_COLLECTION_FAKE_ID -> ResumeManager.updateResume(context, product, this::dynamicUpdateCallback)
                        MyListManager.MY_LIST_COLLECTION_FAKE_ID -> MyListManager.updateWatchlist(context, product, this::dynamicUpdateCallback)
                    }
                }

                (find { getCollection(it)?.isFeatured == true }?.adapter as? CollectionCardViewAdapter)?.fetchItems()
            }
        }
    }

    /**
     * A null collection still counts as a finished row, so the round can complete.
     */
    internal fun dynamicUpdateCallback(data: VHXCollection?, newItems: List<VHXListItem>?) {
        data?.let {
            updateDynamicRow(it, newItems)
        } ?: finishUpdatingDynamicRows()
    }

    private fun updateDynamicRow(data: VHXCollection, newItems: List<VHXListItem>?) {
        val indexOfContinueWatching = indexOfFirst { getCollection(it)?.vhxId == ResumeManager.RESUME_COLLECTION_FAKE_ID }
        // Continue watching goes to the top, and my list goes just below it, or to the top if
        // continue watching is absent. For example, continue watching at index 0 puts my list at
        // 1.
        val desiredPosition = if (data.vhxId == ResumeManager.RESUME_COLLECTION_FAKE_ID || indexOfContinueWatching < 0) 0 else (indexOfContinueWatching + 1)
        val row = find { getCollection(it)?.vhxId == data.vhxId }

        when {
            newItems.isNullOrEmpty() -> {
                // A null list changes nothing, while an empty list removes an existing row and
                // lowers totalItems.
                if (newItems != null && row != null) {
                    remove(row)
                    totalItems -= 1
                }
                finishUpdatingDynamicRows()
            }
            row?.adapter is CollectionCardViewAdapter -> {
                // Row is already added
                val adapter = row.adapter as CollectionCardViewAdapter
                adapter.updateItems(newItems)
                adapter.notifyItemsUpdated()

                finishUpdatingDynamicRows()
            }
            else -> {
                // Add new row at correct position
                val adapter = CollectionCardViewAdapter(context, product, data, data.vhxId == ResumeManager.RESUME_COLLECTION_FAKE_ID, MAX_CELLS_PER_ROW)
                adapter.updateItems(newItems)

                // Position 0 is used when the list is empty, because desiredPosition could be past
                // the end.
                add(
                        (if (size() <= 0) 0 else desiredPosition),
                        ListRow(adapter.collection.vhxId, HeaderItem(adapter.collection.name), adapter)
                )
                totalItems += 1
                finishUpdatingDynamicRows()
            }
        }

        // Any id other than the resume id is logged as my list.
        val collectionName = if (data.vhxId == ResumeManager.RESUME_COLLECTION_FAKE_ID) "Continue watching" else "My list"
        val message = String.format(Locale.US, "%s update finished.", collectionName)
        debugLog(this, message)
    }

    private fun finishUpdatingDynamicRows() {
        synchronized(updatedRowsCount) {
            updatedRowsCount += 1
            if (updatedRowsCount >= rowsToUpdate.size) {
                // Keep continue watching above my list
                val continueWatching = find { getCollection(it)?.vhxId == ResumeManager.RESUME_COLLECTION_FAKE_ID }
                val myList = find { getCollection(it)?.vhxId == MyListManager.MY_LIST_COLLECTION_FAKE_ID }
                val continueWatchingIndex = indexOf(continueWatching)
                val myListIndex = indexOf(myList)

                // For example, continue watching at 2 and my list at 1 gives move(2, 1), which
                // leaves continue watching at 1 and my list at 2.
                if (continueWatchingIndex >= 0 && myListIndex >= 0 && continueWatchingIndex > myListIndex) move(continueWatchingIndex, myListIndex)

                updatingDynamicRows = false
            }
        }
    }

    internal fun updateSettingsRow() {
        // The settings row is rebuilt and added again at the end so it stays the last row after
        // new pages arrive; until then only the collection rows count in size().
        val existing = find { it.id == SETTINGS_ROW_ID }
        existing?.let { remove(it) }

        // show a loading icon in place of settings until all rows load.
        val presenter: Presenter
        val title: String
        // It switches to settings once the collection rows reach totalItems.
        if (size() < totalItems) {
            presenter = LoadingPresenter()
            title = "   "
        } else {
            presenter = SettingsPresenter(context)
            title = ""
        }

        val header = HeaderItem(title)
        // Single-item adapter whose only item is the title; the chosen presenter decides what it
        // shows.
        val adapter = object : ObjectAdapter(presenter) {
            override fun get(index: Int): Any = title
            override fun size(): Int = 1
        }

        add(ListRow(SETTINGS_ROW_ID, header, adapter))
    }

    /**
     * Returns null for the settings row and for any row not backed by a CollectionCardViewAdapter.
     */
    fun getCollection(row: ListRow): VHXCollection? = (row.adapter as? CollectionCardViewAdapter)?.collection
}
