/*
 * Shows the Browse rows through a BrowseAdapter built for the branded product and ties the adapter
 * to the fragment's lifecycle. onViewCreated builds the adapter and asks it for rows. When
 * onItemsAvailable fires, the fragment clears the overlay and the refresh spinner and marks the
 * adapter loaded; on a later main-thread turn it inserts the dynamic rows and resumes the adapter.
 * Resume, pause, configuration, foreground, sign-in and retry events are each passed to the
 * adapter. A selection comes back through onBrowseItemSelected, which either shows the no-network
 * overlay or opens a collection or video screen.
 */
package tv.vhx.browse

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.branded.BrandedManager
import tv.vhx.collection.CollectionFragment
import tv.vhx.extension.lazyBind
import tv.vhx.model.VHXCollection
import tv.vhx.model.VHXVideo
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment
import tv.vhx.video.VideoDetailFragment
import tv.vhx.video.playback.Playlist

/**
 * The Browse tab: the branded product's rows (featured carousel, continue watching, collections),
 * pulled to refresh, with the no-network overlay when the rows can't be had.
 */
class BrowseFragment : NoNetworkOverlayBaseFragment() {

    /**
     * Set only in onViewCreated and null before the view exists, so each lifecycle hook reaches it
     * through ?. and does nothing until then.
     */
    internal var adapter: BrowseAdapter? = null
        private set

    private val browseList by lazyBind<RecyclerView>(R.id.browse_list)
    private val refreshLayout by lazyBind<SwipeRefreshLayout>(R.id.browse_refresh)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflate(inflater, R.layout.fragment_browse, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The local val shadows the property, so the callbacks below capture this adapter instead
        // of reading the nullable property.
        val adapter = BrowseAdapter(view.context, BrandedManager.brandedProduct).also { adapter = it }
        adapter.onBrowseItemSelectedListener = { onBrowseItemSelected(it) }
        adapter.onItemsAvailable = {
            hideNoNetworkOverlay()
            refreshLayout?.isRefreshing = false
            adapter.browseHasLoaded = true
            // The rows arrive right after this call; the dynamic rows go in among them.
            VHXApplication.uiHandler.post {
                adapter.updateDynamicRows()
                adapter.resume()
            }
        }
        browseList?.layoutManager = LinearLayoutManager(view.context)
        browseList?.adapter = adapter
        // A pull and the first load both go through refreshItems. The spinner is stopped either in
        // onItemsAvailable or on a NetworkError selection.
        refreshLayout?.setOnRefreshListener(BrowseFragmentRefreshListener { adapter.refreshItems() })
        adapter.refreshItems()
        AnalyticsClient.sendEvent(AnalyticsClient.Event.VIEW, "browse")
    }

    override fun onResume() {
        super.onResume()
        // The first resume can come before any rows have arrived; the dynamic rows are updated
        // again once onItemsAvailable fires.
        adapter?.resume()
        adapter?.updateDynamicRows()
    }

    override fun onPause() {
        // The adapter is paused before the base class's onPause runs, the reverse of the order in
        // onResume.
        adapter?.pause()
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adapter?.notifyConfigurationChanged()
    }

    override fun onEnteredForeground() {
        // Back from the background, only the dynamic rows are redone; the rows themselves are not
        // asked for again.
        adapter?.updateDynamicRows()
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // A sign-in or sign-out asks for the rows again through refreshItems.
        adapter?.refreshItems()
    }

    override fun onNetworkRetry() {
        // The base class's retry runs first, then the rows are requested again.
        super.onNetworkRetry()
        adapter?.refreshItems()
    }

    private fun onBrowseItemSelected(result: BrowseAdapter.BrowseItemSelectedResult) {
        when (result) {
            is BrowseAdapter.BrowseItemSelectedResult.NetworkError -> {
                // The spinner is stopped here as well as in onItemsAvailable, so a failed pull
                // doesn't leave it turning.
                refreshLayout?.isRefreshing = false
                showNoNetworkOverlay()
            }
            is BrowseAdapter.BrowseItemSelectedResult.Selected -> {
                // If the adapter no longer has a row at this index, the tap is dropped.
                val row = adapter?.getItemAt(result.rowIndex) ?: return
                // A title or "see more" tap opens the row's collection.
                if (result.itemIndex < 0) {
                    homeActivity?.navigateToFragment(CollectionFragment.newInstance(row.collection), row.collection.vhxId.toString())
                    return
                }
                // The featured carousel repeats its items, so its positions wrap around them.
                val index = if (row.useFeatureLayout && row.items.isNotEmpty()) result.itemIndex % row.items.size else result.itemIndex
                // With 4 carousel items, a position of 9 gives 9 % 4 = 1, the second item. The
                // isNotEmpty check keeps % from dividing by zero. Outside the carousel, an index
                // past the end yields null and the tap is dropped.
                val item = row.items.getOrNull(index) ?: return
                if (item is VHXCollection) {
                    // The extra argument is the tapped cell's collection view, found inside
                    // result.view.
                    homeActivity?.navigateToFragment(CollectionFragment.newInstance(item), item.vhxId.toString(),
                            result.view.findViewById(R.id.browse_cell_collection))
                }
                // A video opens the video screen.
                if (item is VHXVideo) {
                    // The whole row becomes the playlist, so the video screen gets the row's other
                    // items along with the chosen one; enterFullScreen comes from the tap result.
                    homeActivity?.navigateToFragment(
                            VideoDetailFragment.newInstance(item.vhxId, Playlist(row.items), result.enterFullScreen),
                            item.vhxId.toString())
                }
            }
        }
    }
}
