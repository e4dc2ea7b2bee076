package tv.vhx.tv.collections

import android.content.Context
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.JvmOverloads
import tv.vhx.api.client.ErrorType
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.model.VHXCollection
import tv.vhx.model.VHXItem
import tv.vhx.tv.utils.CardViewAdapter

class CollectionCardViewAdapter constructor(
        context: Context,
        private val product: VHXItem,
        val collection: VHXCollection,
        showProgress: Boolean = true,
        maxCells: Int = -1
) : CardViewAdapter(context, showProgress = showProgress, initMaxCells = maxCells) {

    /**
     * -1 means the total is not known yet, so hasMorePages() allows a fetch.
     */
    var totalElements = -1
        private set
    private var currentPage = 0
    @Volatile
    private var isFetchingPage = false
    private var onFetchItemsListener: OnFetchItemsListener? = null
    private var loadedFirstItems = false

    interface OnFetchItemsListener {
        fun onItemsLoaded()
        fun onError(error: ErrorType)
    }

    override fun get(position: Int): Any? {
        val item = super.get(position)

        // String items, such as a count placeholder, show the count only once totalElements is
        // above zero.
        return if (item is String && totalElements > 0) {
            // Once the total is known, a String item is replaced
            // by the formatted item count of the Collection.
            collection.formattedCount
        } else item
    }

    fun dispatchFirstLoad(onFetchItemsListener: OnFetchItemsListener? = null) {
        // Fetches once; later calls do nothing after the first successful page. Continue watching
        // and My List are no API collections: TvBrowseAdapter.updateDynamicRows hands their items in.
        if (!loadedFirstItems && collection.collectionType != VHXCollection.CollectionType.DYNAMIC) {
            fetchNextPage(onFetchItemsListener)
        }
    }

    @JvmOverloads
    fun fetchItems(onFetchItemsListener: OnFetchItemsListener? = null) {
        // Reset before fetching so hasMorePages() is true again and page 1 is requested.
        listItems.clear()
        totalElements = -1
        currentPage = 0

        fetchNextPage(onFetchItemsListener)
    }

    @JvmOverloads
    fun fetchNextPage(onFetchItemsListener: OnFetchItemsListener? = null): Disposable =
            Schedulers.io().scheduleDirect {
                // Runs on the io scheduler, so isFetchingPage, checked and set under the lock,
                // guards against overlapping requests.
                this.onFetchItemsListener = onFetchItemsListener

                if (synchronized(this) { (!isFetchingPage && hasMorePages()).also { if (it) isFetchingPage = true } }) {

                    VimeoOTTApiClient.product(product).collection(collection).items(currentPage + 1) {
                        // A later page is appended once, from the API; its stored copy would add
                        // its items a second time.
                        if (it.fromLocalStorage && it.page != 1) return@items
                        val items = it.value

                        if (items != null) {
                            if (it.page == 1) {
                                // An empty cached first page does not wipe items already shown.
                                if (!it.fromLocalStorage || !items.isEmpty()) {
                                    updateItems(items)
                                }
                            } else {
                                listItems.addAll(items)
                            }
                            currentPage = it.page

                            // Only a result not served from local storage completes the fetch
                            if (!it.fromLocalStorage) {
                                // A cached result may be followed by a network one, so the flag
                                // stays set until fresh data arrives.
                                isFetchingPage = false
                                onFetchItemsListener?.onItemsLoaded()
                            }

                            totalElements = it.totalItems
                            loadedFirstItems = true

                            // The first page refreshes every item; later pages
                            // only notify the appended range (a row capped by maxCells is redrawn whole).
                            if (currentPage != 1 && size() == listItems.size) {
                                // Example: 20 items after appending 10 notifies range 10..19 as inserted.
                                notifyItemRangeInserted(listItems.size - items.size, items.size)
                            } else {
                                notifyChanged()
                            }
                        } else {
                            val error = it.error
                            if (error != null) {
                                // The page counter steps back so the failed page is requested
                                // again on the next call.
                                currentPage = it.page - 1
                                isFetchingPage = false
                                onFetchItemsListener?.onError(error)
                            }
                        }
                    }
                }
            }

    private fun hasMorePages() = totalElements < 0 || listItems.size < totalElements

    override fun equals(other: Any?): Boolean {
        // Equality uses only the collection id, but hashCode() also uses mutable fetch state.
        return other != null
                && other is CollectionCardViewAdapter
                && other.collection.vhxId == collection.vhxId
    }

    override fun hashCode(): Int {
        var result = product.hashCode()
        result = 31 * result + collection.hashCode()
        result = 31 * result + currentPage
        result = 31 * result + totalElements
        result = 31 * result + isFetchingPage.hashCode()
        result = 31 * result + (onFetchItemsListener?.hashCode() ?: 0)
        return result
    }
}
