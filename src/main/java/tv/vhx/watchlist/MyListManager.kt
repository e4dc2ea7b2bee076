package tv.vhx.watchlist

import android.content.Context
import okhttp3.Response
import okhttp3.ResponseBody
import tv.vhx.Preferences
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.DBManager
import tv.vhx.api.ListHolder
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.legacy.retrofit.RetrofitError
import tv.vhx.branded.BrandedManager
import tv.vhx.model.VHXCollection
import tv.vhx.model.VHXItem
import tv.vhx.model.VHXListItem
import tv.vhx.model.VHXVideo
import tv.vhx.util.db.DBTransaction
import java.net.HttpURLConnection
import java.util.Locale

/**
 * Wrapper for managing my_list API calls
 */
object MyListManager {
    /**
     * Fixed id of the local watch list row. Every lookup, add, remove and contains check in this
     * object goes through this id.
     */
    const val MY_LIST_COLLECTION_FAKE_ID = -2L

    private const val WATCHLIST_URI = "%s/me/watchlist?show_all=true&product=%s&per_page=500"

    /**
     * Returns the name of the Watch List Collection
     *
     * @return The name of the Watch List Collection
     */
    val myListCollectionName: String?
        get() = VHXApplication.getString(R.string.lists_my_list)

    /**
     * Retrieves the Watch List Collection, creates it if it doesn't exist
     *
     * @param context   Context to create a collection if it doesn't exist
     * @param productId Id of the product to fetch items from
     * @return The watch list collection
     */
    fun getMyListCollection(context: Context, productId: Long): VHXCollection {
        // Only the local database is read here. The network is used only by the update, add and
        // remove calls.
        var watchList = DBManager.get(VHXCollection::class.java, MY_LIST_COLLECTION_FAKE_ID)

        if (watchList == null) {
            watchList = VHXCollection()
            watchList.name = VHXApplication.getString(R.string.lists_my_list)
            watchList.slug = VHXApplication.getString(R.string.my_list_slug)
            watchList.vhxId = MY_LIST_COLLECTION_FAKE_ID
            val productStr = BrandedManager.getProductURI(productId)
            val uri = String.format(Locale.US, WATCHLIST_URI,
                    Preferences.with(context).baseUrl, productStr)
            watchList.hmURI = uri
            watchList.links_items = watchList.hmURI
            watchList.type = VHXCollection.CollectionType.DYNAMIC.toString()
            // The list is stored right away, so later calls find it and skip this branch.
            watchList.store()
        } else {
            // If the items link or the slug is missing, or the list is stored as a playlist,
            // we update the URI and slug
            if (watchList.links_items.isNullOrBlank() ||
                    watchList.slug == null ||
                    watchList.collectionType == VHXCollection.CollectionType.PLAYLIST) {
                // The URI is rebuilt with the productId of this call. A stale URI from another
                // product is replaced only when one of the conditions above holds.
                val productStr = BrandedManager.getProductURI(productId)
                val uri = String.format(Locale.US, WATCHLIST_URI,
                        Preferences.with(context).baseUrl, productStr)
                watchList.hmURI = uri
                watchList.links_items = watchList.hmURI
                watchList.slug = VHXApplication.getString(R.string.my_list_slug)
                watchList.type = VHXCollection.CollectionType.DYNAMIC.toString()
                watchList.store()
            }
        }

        return watchList
    }

    /**
     * Fetches and updates the watch list collection
     *
     * @param context  Context to create/update the watch list collection if it doesn't exist
     * @param product  Product to fetch watch list items from
     * @param callback Returns the watchlist collection and its items after finishing refresh
     * operation
     */
    fun updateWatchlist(context: Context, product: VHXItem,
                        callback: (VHXCollection?, List<VHXListItem>?) -> Unit) {
        val productStr = BrandedManager.getProductURI(product.vhxId)
        // The watchlist request takes the product URL string rather than the numeric id.
        RestClient.getApiServices().getWatchlist(productStr).enqueue(
                object : LegacyCallback<ListHolder<VHXListItem>>() {
                    override fun failure(error: RetrofitError) {
                        callback(null, null)
                    }

                    override fun success(result: ListHolder<VHXListItem>?, response: Response) {
                        // The collection is fetched or created only after the server answers, so a
                        // failed request leaves the database untouched.
                        val collection = getMyListCollection(context, product.vhxId)
                        // The result is stored as page 1. The per_page=500 limit in the URI means
                        // anything past 500 items is not fetched.
                        DBManager.storeCollectionItems(result, collection, 1,
                                object : DBTransaction.DBResult<ListHolder<VHXListItem>> {
                                    override fun onResult(successful: Boolean,
                                                          holder: ListHolder<VHXListItem>?) {
                                        // The collection is passed back even when storing fails,
                                        // because the successful flag is ignored. Holder elements
                                        // may be null.
                                        callback(collection, holder?.elements)
                                    }
                                })
                    }
                })
    }

    /**
     * Checks whether or not a VHXItem is present on my list (watchlist) Collection
     *
     * @param vhxListItem The VHXListItem to search for
     * @return True if the VHXListItem is on my list. False if not.
     */
    fun isOnMyList(vhxListItem: VHXListItem): Boolean {
        // This checks only the local copy of the list, so it reflects the last sync or local
        // change.
        return DBManager.collectionContains(vhxListItem, MY_LIST_COLLECTION_FAKE_ID)
    }

    /**
     * Adds a VHX Video or Collection to the watch list collection and sends an analytics event
     *
     * @param vhxListItem the video or playlist to add
     * @param callback    Returns the status of adding item to my list collection
     */
    fun addToWatchlist(vhxListItem: VHXListItem, callback: (Boolean) -> Unit) {
        val uri = HashMap<String, String>()
        if (vhxListItem is VHXVideo) {
            // A missing hmURI is sent as an empty string. An item that is neither a video nor a
            // collection sends an empty map.
            uri.put("video", vhxListItem.hmURI ?: "")
        } else if (vhxListItem is VHXCollection) {
            uri.put("collection", vhxListItem.hmURI ?: "")
        }

        RestClient.getApiServices().addToWatchlist(uri).enqueue(
                object : LegacyCallback<ResponseBody>() {
                    override fun failure(error: RetrofitError) {
                        callback(false)
                    }

                    override fun success(result: ResponseBody?, response: Response) {
                        // Only 204 counts as added. Any other success code reports false and
                        // leaves the local list unchanged.
                        if (response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
                            AnalyticsClient.sendMyListEvent(AnalyticsClient.Event.ADD_MY_LIST,
                                    vhxListItem.vhxId)

                            // The local list changes only after the server confirms, which keeps
                            // isOnMyList in step with the server. The callback waits for the
                            // database write.
                            DBManager.addItemToCollection(vhxListItem, MY_LIST_COLLECTION_FAKE_ID,
                                    object : DBTransaction.DBResult<Void> {
                                        override fun onResult(successful: Boolean, result: Void?) {
                                            callback(successful)
                                        }
                                    })
                        } else {
                            callback(false)
                        }
                    }
                })
    }

    /**
     * Removes a VHX Video or VHX Collection from MY LIST. Adds an Analytics Event on success
     *
     * @param vhxListItem The video or collection to be removed.
     * @param callback    Returns the status of removing item from my list collection
     */
    fun removeFromWatchlist(vhxListItem: VHXListItem,
                            callback: (Boolean) -> Unit) {
        // At most one of these arguments is non-null, chosen by the item's type.
        RestClient.getApiServices().removeFromWatchlist(
                (vhxListItem as? VHXVideo)?.hmURI,
                (vhxListItem as? VHXCollection)?.hmURI).enqueue(
                object : LegacyCallback<ResponseBody>() {
                    override fun failure(error: RetrofitError) {
                        callback(false)
                    }

                    override fun success(result: ResponseBody?, response: Response) {
                        val callbackResult = response.code() == HttpURLConnection.HTTP_NO_CONTENT
                        if (callbackResult) {
                            AnalyticsClient.sendMyListEvent(AnalyticsClient.Event.RM_MY_LIST,
                                    vhxListItem.vhxId)
                            // Unlike the add path, the database removal is not awaited. The
                            // callback can run before the row is gone.
                            DBManager.removeItemFromCollection(vhxListItem,
                                    MY_LIST_COLLECTION_FAKE_ID)
                        }
                        callback(callbackResult)
                    }
                })
    }
}
