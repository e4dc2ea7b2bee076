package tv.vhx.browse

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.extension.debugLog
import tv.vhx.model.VHXVideo

/**
 * Polls a row's collection every 8 seconds while the adapter uses the feature layout and is
 * attached to a RecyclerView.
 */
class BrowseRowUpdateTask(private val browseRowAdapter: BrowseRowAdapter) {

    @Volatile
    private var isCanceled = false
    private var isLoading = false
    @Volatile
    private var isRunning = false

    private fun startUpdateThread() {
        Thread(Runnable {
            // The loop ends once the row loses its feature layout or RecyclerView, or once stop()
            // has taken effect, and then clears isRunning.
            while (isValid()) {
                debugLog(this, "Reloading ${browseRowAdapter.collection.name} videos...")

                isLoading = true
                VimeoOTTApiClient.product(browseRowAdapter.product)
                        .collection(browseRowAdapter.collection)
                        .items { result ->
                            if (result.fromLocalStorage) return@items

                            result.value?.let { items ->
                                browseRowAdapter.items = items
                                browseRowAdapter.dispatchNotifyDataSetChanged()

                                // A stopped task is resumed while the row still holds live or pending videos
                                isCanceled = isCanceled && items.none { it is VHXVideo && it.isLiveOrPending() }
                            }

                            isLoading = false
                        }

                // The next reload is not delayed until the previous request has finished.
                Thread.sleep(8000)
            }

            isRunning = false
        }).start()
    }

    private fun isValid() = browseRowAdapter.useFeatureLayout &&
            browseRowAdapter.attachedRecyclerView != null && !isCanceled

    fun start() {
        synchronized(this) {
            isCanceled = false

            // Only one polling thread runs at a time; start() on a running task just clears the
            // cancel flag. The flag is set before the thread starts, so a thread that ends at once
            // clears it after.
            if (!isRunning) {
                isRunning = true
                startUpdateThread()
            }
        }
    }

    fun stop() {
        isCanceled = true
    }
}
