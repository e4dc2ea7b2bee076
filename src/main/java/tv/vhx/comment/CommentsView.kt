/*
 * Pages through a video's comments. setVideo or refresh starts over with a new CommentsAdapter,
 * and each time the last row is bound, loadNextPage asks for the page after the last one loaded. A
 * generation counter ties each answer to the refresh that sent it, so pages meant for an earlier
 * video or refresh are dropped. The empty label follows the list after every page and every
 * deletion.
 */
package tv.vhx.comment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Comment
import tv.vhx.branded.BrandedManager

/**
 * The comments tab of the video screen: the video's comments, newest first, a page at a time
 * from the API as the list scrolls to its end.
 */
class CommentsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val list: RecyclerView
    private val emptyView: TextView
    private var adapter: CommentsAdapter? = null
    private var videoId = 0L
    /**
     * 0 means nothing has loaded yet, which lets the first request through before total is known.
     */
    private var loadedPages = 0
    private var total = 0
    private var loading = false
    /**
     * Raised by each refresh. A request remembers the value, and its answer is applied only if the
     * value still matches.
     */
    private var generation = 0
    var onCommentSelected: ((Comment) -> Unit)? = null

    init {
        View.inflate(context, R.layout.comments_view, this)
        list = findViewById(R.id.comments_list)
        emptyView = findViewById(R.id.comments_empty)
        list.layoutManager = LinearLayoutManager(context)
    }

    fun setVideo(videoId: Long) {
        this.videoId = videoId
        refresh()
    }

    /** Reads the comments again from the first page. */
    fun refresh() {
        generation++
        loading = false
        loadedPages = 0
        total = 0
        adapter = CommentsAdapter(context, videoId).also {
            it.onCommentSelected = { comment -> onCommentSelected?.invoke(comment) }
            it.onLastCommentShown = { loadNextPage() }
            // A deletion lowers total so that the end-of-list test still fits the shorter list.
            it.onCommentDeleted = { total--; updateEmpty() }
        }
        list.adapter = adapter
        loadNextPage()
    }

    private fun loadNextPage() {
        // Returns while a request is out, or once a page has come and the list holds total items.
        // After pages of 20, 20 and 5 with total 45, the list holds 45 and no fourth page is
        // requested.
        if (loading || (loadedPages > 0 && (adapter?.comments?.size ?: 0) >= total)) return
        loading = true
        val load = generation
        val page = loadedPages + 1
        VimeoOTTApiClient.product(BrandedManager.brandedProduct).video(videoId).comments(page) { result ->
            VHXApplication.uiHandler.post {
                if (load != generation) return@post
                // loading is cleared before the value check, so after a failed page the next
                // binding of the last row can ask again.
                loading = false
                val comments = result.value ?: return@post
                loadedPages = page
                total = result.totalItems
                adapter?.let {
                    // New comments are appended after the existing ones, so only the added range
                    // is notified.
                    val start = it.comments.size
                    it.comments.addAll(comments)
                    it.notifyItemRangeInserted(start, comments.size)
                }
                updateEmpty()
            }
        }
    }

    private fun updateEmpty() {
        emptyView.visibility = if (adapter?.comments.isNullOrEmpty()) View.VISIBLE else View.GONE
    }
}
