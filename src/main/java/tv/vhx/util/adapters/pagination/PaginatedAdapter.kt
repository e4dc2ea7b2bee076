package tv.vhx.util.adapters.pagination

import android.os.SystemClock
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.VHXApplication

/**
 * A list adapter that loads its items page by page: the first page on reset(), the next one when
 * the list is scrolled near its end. A page request may answer more than once (local storage
 * and the API, in either order); each answer replaces that page's items, except that a local one
 * never replaces the API's. A request that fails is retried until it has waited PAGE_TIMEOUT_MS,
 * then it times out.
 */
abstract class PaginatedAdapter<X, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    companion object {
        /**
         * A request fails this long after it starts, retries included.
         */
        const val PAGE_TIMEOUT_MS = 10_000L
        /**
         * Retries wait this long, or less, so the last one still falls before the timeout.
         */
        private const val RETRY_DELAY_MS = 2_000L
        /** The next page loads when the last visible row is this close to the end. */
        private const val LOAD_THRESHOLD = 5
    }

    sealed class State {
        object Idle : State()
        class Loading(val page: Int) : State()
        object Completed : State()
        object Failed : State()
    }

    /**
     * Holds the items of all loaded pages in order; PageRequest.success rewrites the tail from its
     * page's start.
     */
    val items: MutableList<X> = mutableListOf()

    /** The total the API reports; negative while unknown. */
    open var totalItems: Int = -1

    var state: State = State.Idle
        private set(value) {
            field = value
            // Called on every assignment, even when the state does not change.
            onLoadingStateChangedListener?.invoke(value)
        }

    var onLoadingStateChangedListener: ((State) -> Unit)? = null

    private val onItemsUpdatedListeners = mutableListOf<() -> Unit>()
    private var loadedPages = 0
    /**
     * reset() bumps this; answers and retries of requests made before are then ignored.
     */
    private var generation = 0

    fun addOnItemsUpdatedListener(listener: () -> Unit) {
        onItemsUpdatedListeners.add(listener)
    }

    abstract fun executePageRequest(pageRequest: PageRequest<X>)

    open fun onRequestTimeout(pageRequest: PageRequest<X>) {}

    /** Forgets the pages and loads the first one again; the items shown stay until it answers. */
    fun reset() {
        // The generation is bumped first so requests still out for the old list drop their
        // answers.
        generation++
        loadedPages = 0
        loadPage(1)
    }

    fun loadNextPage() {
        // One request at a time, and none once the last page has come. Failed lets a later scroll
        // try again.
        if (state is State.Loading || state is State.Completed) return
        loadPage(loadedPages + 1)
    }

    private fun loadPage(page: Int) {
        // Page 1 writes from index 0; a later page starts where the loaded items end. With 20
        // items loaded, page 2 writes from index 20.
        val request = PageRequest(this, page, generation, if (page == 1) 0 else items.size)
        state = State.Loading(page)
        request.execute()
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val last = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: return
            // With 40 items, reaching row 35 loads the next page. This runs on every scroll step,
            // but loadNextPage ignores calls while loading.
            if (last >= itemCount - LOAD_THRESHOLD) loadNextPage()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(scrollListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // The listener is removed so a list no longer showing this adapter stops requesting pages.
        recyclerView.removeOnScrollListener(scrollListener)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    class PageRequest<X>(private val adapter: PaginatedAdapter<X, *>, val page: Int,
                         private val generation: Int, private val start: Int) {
        /**
         * Uptime does not jump with the wall clock, so the retry budget holds.
         */
        private val startedAt = SystemClock.uptimeMillis()
        private var answered = false
        private var answeredByApi = false
        private var timedOut = false
        private val timeout = Runnable {
            // This makes isCurrent false, so later answers and retries of this request are
            // dropped.
            timedOut = true
            adapter.state = State.Failed
            adapter.onRequestTimeout(this)
        }

        private val isCurrent: Boolean
            get() = generation == adapter.generation && !timedOut

        internal fun execute() {
            // The timeout is armed before the request so an answer given synchronously can still
            // cancel it.
            VHXApplication.uiHandler.postDelayed(timeout, PAGE_TIMEOUT_MS)
            adapter.executePageRequest(this)
        }

        /**
         * The page's items: they replace what an earlier answer gave, unless they are local and the
         * API's came. The page stays loading until the API answers.
         */
        fun success(pageItems: List<X>, fromLocalStorage: Boolean = false) {
            // Answers are dropped after a reset or timeout, and local ones once the API has
            // answered.
            if (!isCurrent || (fromLocalStorage && answeredByApi)) return
            answered = true
            answeredByApi = answeredByApi || !fromLocalStorage
            // Any answer stops the timeout, a local one too.
            VHXApplication.uiHandler.removeCallbacks(timeout)
            // Clears from this page's start to the end, so a second answer replaces the first
            // instead of adding to it. minOf keeps the range valid when the list is shorter than
            // start.
            adapter.items.subList(minOf(start, adapter.items.size), adapter.items.size).clear()
            adapter.items.addAll(pageItems)
            adapter.loadedPages = page
            val total = adapter.totalItems
            // An empty page ends the list, and so does reaching the reported total, such as 45 of
            // 45.
            val complete = pageItems.isEmpty() || (total >= 0 && adapter.items.size >= total)
            adapter.onItemsUpdatedListeners.forEach { it() }
            // After a local answer the state stays Loading, so loadNextPage waits for the API's
            // answer.
            if (!fromLocalStorage) adapter.state = if (complete) State.Completed else State.Idle
            adapter.notifyDataSetChanged()
        }

        /** A failure after an answer keeps that answer; before one, the request is tried again. */
        fun failed() {
            if (!isCurrent) return
            // After an earlier answer, a failure ends loading with what is already shown.
            if (answered) {
                VHXApplication.uiHandler.removeCallbacks(timeout)
                adapter.state = State.Idle
                return
            }
            // What remains of the budget caps the wait: failing 9 s after the start waits 1 s, not
            // 2 s.
            val delay = minOf(RETRY_DELAY_MS, startedAt + PAGE_TIMEOUT_MS - SystemClock.uptimeMillis())
            // With no time left no retry is posted, and the timeout fails the request. The check
            // is repeated because a reset, timeout or answer may come first.
            if (delay > 0) VHXApplication.uiHandler.postDelayed({ if (isCurrent && !answered) adapter.executePageRequest(this) }, delay)
        }
    }
}
