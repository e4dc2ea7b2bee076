/*
 * Serves a product's catalogue through clients got from ApiClientCache by id, with a factory for
 * ids not yet held: one per product, and per collection and video under it. Each read asks local
 * storage through DBManager or DBTransaction and also fetches from the API. The local answer
 * reaches the callback only when it is non-null and non-empty. An API answer is written to storage
 * before the callback gets it, so later local reads see it. Comments and play-state updates go to
 * the API without storing the answer. Every failure becomes an ErrorType through errorOf.
 */
package tv.vhx.api.client

import com.activeandroid.query.Select
import okhttp3.Response
import tv.vhx.api.DBManager
import tv.vhx.branded.BrandedManager
import tv.vhx.api.ListHolder
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.Comment
import tv.vhx.api.models.CommentList
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.legacy.retrofit.RetrofitError
import tv.vhx.model.BaseModel
import tv.vhx.model.PlayState
import tv.vhx.model.VHXCollection
import tv.vhx.model.VHXCollectionsTabOrder
import tv.vhx.model.VHXItem
import tv.vhx.model.VHXItemOrder
import tv.vhx.model.VHXListItem
import tv.vhx.model.VHXSubtitle
import tv.vhx.model.VHXVideo
import tv.vhx.util.db.DBTransaction
import java.util.concurrent.TimeUnit

/**
 * The catalogue of a product: its browse rows, collections and videos. Each call answers on the
 * main thread up to twice: first with what local storage holds (fromLocalStorage), then with what
 * the API returns, which is stored before it is passed on.
 */
object VimeoOTTApiClient {

    /**
     * Comment pages have this fixed size; catalogue pages use DBManager.getPageSize() instead.
     */
    private const val COMMENTS_PER_PAGE = 25

    private val products = ApiClientCache<ProductApiClient>()

    fun product(product: VHXItem): ProductApiClient = products.get(product.vhxId) { ProductApiClient(product) }

    class ProductApiClient(val product: VHXItem) {
        /**
         * Kept per product, so the same collection id under two products gets two clients.
         */
        private val collections = ApiClientCache<CollectionApiClient>()
        private val videos = ApiClientCache<VideoApiClient>()

        /** The product's browse rows, featured and tab collections included. */
        fun items(page: Int, callback: (VimeoOTTApiListResult<VHXCollection>) -> Unit) {
            // Only page 1 has a local answer. Later pages come from the API alone, so the callback
            // can run twice for page 1 and at most once for the rest.
            if (page == 1) {
                DBTransaction.prepare(object : DBTransaction.DBAction<List<VHXCollection>> {
                    override fun apply(): List<VHXCollection> {
                        // The product's rows are the ones its order tables list (store writes them).
                        val rows: List<VHXListItem> = listOf(VHXItemOrder::class.java, VHXCollectionsTabOrder::class.java).flatMap {
                            Select().from(VHXCollection::class.java).leftJoin(it).on("vhxId=childId").where("parentId=?", product.vhxId).execute<VHXCollection>()
                        }
                        // Runs before the sort, which reads the position of each row.
                        DBManager.updateElementsPosition(rows, product, null)
                        // Every row came from a VHXCollection query, so the cast holds.
                        return rows.sortedBy { it.position }.map { it as VHXCollection }
                    }
                }).commit(localResult { callback(VimeoOTTApiListResult.fromLocalStorage(it, page)) })
            }
            // Uses the product's own uri when it has one, else the URI BrandedManager gives for
            // its id.
            RestClient.getApiServices().fetchBrowse(product.uri ?: BrandedManager.getProductURI(product.vhxId), page, DBManager.getPageSize())
                    .enqueue(storingListCallback(product, page, callback))
        }

        fun collection(collectionId: Long): CollectionApiClient =
                collections.get(collectionId) { CollectionApiClient(collectionId, null) }

        /**
         * Starting the client with the model lets items() use it as the owner before get() has
         * run.
         */
        fun collection(collection: VHXCollection): CollectionApiClient =
                collections.get(collection.vhxId) { CollectionApiClient(collection.vhxId, collection) }

        fun video(videoId: Long): VideoApiClient = videos.get(videoId) { VideoApiClient(videoId) }

        /**
         * Same cached client as asking by id.
         */
        fun video(video: VHXVideo): VideoApiClient = video(video.vhxId)
    }

    class CollectionApiClient(val collectionId: Long, private var collection: VHXCollection?) {

        fun get(callback: (VimeoOTTApiResult<VHXCollection>) -> Unit) {
            // The stored copy replaces the model held, so later items() calls store under it.
            DBManager.get(VHXCollection::class.java, collectionId, localResult {
                collection = it
                callback(VimeoOTTApiResult.fromLocalStorage(it))
            })
            RestClient.getApiServices().fetchCollection(collectionId).enqueue(storingCallback {
                // An error result carries no value, so the last model stays in place.
                if (it.value != null) collection = it.value
                callback(it)
            })
        }

        /** The items in their order; page 1 comes from local storage first. */
        fun items(page: Int = 1, callback: (VimeoOTTApiListResult<VHXListItem>) -> Unit) {
            // Without a loaded model, a new VHXCollection carrying only the id is the owner for
            // reading and storing the items.
            val owner = collection ?: VHXCollection().apply { vhxId = collectionId }
            if (page == 1) {
                DBManager.getCollectionItems(owner, localResult { callback(VimeoOTTApiListResult.fromLocalStorage(it, page)) })
            }
            RestClient.getApiServices().fetchCollectionItems(collectionId, page, DBManager.getPageSize())
                    .enqueue(storingListCallback(owner, page, callback))
        }
    }

    class VideoApiClient(val videoId: Long) {

        fun get(callback: (VimeoOTTApiResult<VHXVideo>) -> Unit) {
            // Both requests start at once; which callback comes first depends on which finishes
            // first.
            DBManager.get(VHXVideo::class.java, videoId, localResult { callback(VimeoOTTApiResult.fromLocalStorage(it)) })
            RestClient.getApiServices().fetchVideoInfo(videoId).enqueue(storingCallback(callback))
        }

        /** The video's subtitles, as stored with it. */
        fun subtitles(callback: (VimeoOTTApiResult<List<VHXSubtitle>>) -> Unit) {
            DBManager.getSubtitles(videoId, localResult { callback(VimeoOTTApiResult.fromLocalStorage(it)) })
            // Subtitles come inside the video info. Storing that video writes them, then they are
            // read back from storage.
            RestClient.getApiServices().fetchVideoInfo(videoId).enqueue(storingCallback<VHXVideo> { result ->
                if (result.error != null) {
                    callback(VimeoOTTApiResult(error = result.error))
                } else {
                    // Answers even when there are none (localResult would drop an empty list).
                    DBManager.getSubtitles(videoId, storedResult { callback(VimeoOTTApiResult(it ?: listOf())) })
                }
            })
        }

        /** Where the user left off: the newest of this device's and the API's play state. */
        fun playState(callback: (VimeoOTTApiResult<PlayState>) -> Unit) {
            // Play state also comes inside the video info, so the video is fetched and stored,
            // then the state is read back from storage.
            DBManager.get(PlayState::class.java, videoId, localResult { callback(VimeoOTTApiResult.fromLocalStorage(it)) })
            RestClient.getApiServices().fetchVideoInfo(videoId).enqueue(storingCallback<VHXVideo> { result ->
                if (result.error != null) {
                    callback(VimeoOTTApiResult(error = result.error))
                } else {
                    // Answers even when there is none (localResult would drop a null one).
                    DBManager.get(PlayState::class.java, videoId, storedResult { callback(VimeoOTTApiResult(it)) })
                }
            })
        }

        /** The video as the API names it in links. */
        private val href: String get() = "${VHXApplication.preferences.baseUrl}/videos/$videoId"

        /** A page of the video's comments, newest first. */
        fun comments(page: Int, callback: (VimeoOTTApiListResult<Comment>) -> Unit) {
            // Nothing is stored; each page is fetched again on every call.
            RestClient.getApiServices().fetchComments(href, page, COMMENTS_PER_PAGE, "newest").enqueue(object : LegacyCallback<CommentList>() {
                override fun success(body: CommentList?, response: Response) =
                        callback(VimeoOTTApiListResult(body?.elements, page, body?.total ?: 0))

                override fun failure(error: RetrofitError) = callback(VimeoOTTApiListResult(page = page, error = errorOf(error)))
            })
        }

        /** A comment of the video with its replies. */
        fun comment(commentId: Long, callback: (VimeoOTTApiResult<Comment>) -> Unit) =
                RestClient.getApiServices().fetchComment(commentId).enqueue(commentCallback(callback))

        /** Posts a comment on the video, or a reply to one of its comments; the result is the new comment. */
        fun postComment(content: String, replyTo: Comment? = null, callback: (VimeoOTTApiResult<Comment>) -> Unit) {
            val body = mutableMapOf("video" to href, "content" to content)
            // A reply names its parent by the parent's self link, next to the video's href.
            replyTo?.let { body["comment"] = it.links.self.href }
            RestClient.getApiServices().postComment(body).enqueue(commentCallback(callback))
        }

        /** Deletes one of the user's comments; the result tells whether it went. */
        fun deleteComment(comment: Comment, callback: (VimeoOTTApiResult<Boolean>) -> Unit) {
            RestClient.getApiServices().deleteComment(comment.id).enqueue(object : LegacyCallback<okhttp3.ResponseBody>() {
                // Only 204 counts as deleted; a 200 or another 2xx gives false.
                override fun success(body: okhttp3.ResponseBody?, response: Response) = callback(VimeoOTTApiResult(response.code() == 204))
                override fun failure(error: RetrofitError) = callback(VimeoOTTApiResult(error = errorOf(error)))
            })
        }

        private fun commentCallback(callback: (VimeoOTTApiResult<Comment>) -> Unit) = object : LegacyCallback<Comment>() {
            override fun success(body: Comment?, response: Response) =
                    callback(if (body != null) VimeoOTTApiResult(body) else VimeoOTTApiResult(error = ErrorType.RemoteError(response)))

            override fun failure(error: RetrofitError) = callback(VimeoOTTApiResult(error = errorOf(error)))
        }

        /** Keeps the progress on this device and sends it to the API; times in milliseconds. */
        fun updatePlayState(timecode: Long, duration: Long?) {
            // Written before the request, so the local state is saved even offline; a null
            // duration is stored as 0.
            PlayState.createEntry(videoId, timecode, duration ?: 0L)
            // The API gets whole seconds, truncated: 90 500 ms is sent as 90.
            val body = mapOf<String, Any>(
                    "timecode" to TimeUnit.MILLISECONDS.toSeconds(timecode),
                    "duration" to TimeUnit.MILLISECONDS.toSeconds(duration ?: 0L))
            // The answer is ignored, so a failed update is not retried here; the local entry still
            // holds it.
            RestClient.getApiServices().updatePlayState(videoId, body).enqueue(object : LegacyCallback<okhttp3.ResponseBody>() {
                override fun success(body: okhttp3.ResponseBody?, response: Response) {}
                override fun failure(error: RetrofitError) {}
            })
        }
    }

    private fun <T> localResult(onResult: (T?) -> Unit) = object : DBTransaction.DBResult<T> {
        override fun onResult(successful: Boolean, result: T?) {
            // Drops failed reads, null results and empty lists, so for example a local read of 0
            // rows calls nothing.
            if (successful && result != null && (result !is List<*> || result.isNotEmpty())) onResult(result)
        }
    }

    private fun <T> storedResult(onResult: (T?) -> Unit) = object : DBTransaction.DBResult<T> {
        // Passes every outcome, null and failed reads included, so callers always get an answer.
        override fun onResult(successful: Boolean, result: T?) = onResult(result)
    }

    private fun errorOf(error: RetrofitError): ErrorType =
            error.response?.let { ErrorType.RemoteError(it) } ?: ErrorType.GenericError(error.message ?: "")

    /** Stores the model the API answers with, then passes it on. */
    private fun <T : BaseModel> storingCallback(callback: (VimeoOTTApiResult<T>) -> Unit) = object : LegacyCallback<T>() {
        override fun success(body: T?, response: Response) {
            if (body == null) {
                callback(VimeoOTTApiResult(error = ErrorType.RemoteError(response)))
                return
            }
            // The callback gets the API body whether or not the store succeeded.
            DBManager.store(body, object : DBTransaction.DBResult<T> {
                override fun onResult(successful: Boolean, result: T?) = callback(VimeoOTTApiResult(body))
            })
        }

        override fun failure(error: RetrofitError) = callback(VimeoOTTApiResult(error = errorOf(error)))
    }

    /** Stores a page under its owner, in order, then passes it on. */
    private fun <T : BaseModel> storingListCallback(owner: BaseModel, page: Int, callback: (VimeoOTTApiListResult<T>) -> Unit) =
            object : LegacyCallback<ListHolder<T>>() {
                override fun success(body: ListHolder<T>?, response: Response) {
                    if (body == null) {
                        callback(VimeoOTTApiListResult(page = page, error = ErrorType.RemoteError(response)))
                        return
                    }
                    // Stores the page under its owner and page number, so the page-1 local read
                    // finds these rows later.
                    DBManager.storeCollectionItems(body, owner, page, object : DBTransaction.DBResult<ListHolder<T>> {
                        override fun onResult(successful: Boolean, result: ListHolder<T>?) =
                                callback(VimeoOTTApiListResult(body.elements, page, body.total))
                    })
                }

                override fun failure(error: RetrofitError) =
                        callback(VimeoOTTApiListResult(page = page, error = errorOf(error)))
            }
}
