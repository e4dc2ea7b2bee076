/*
 * Drives SearchFragment inside HomeActivity against the test server. The tests cover submitted
 * queries, the video and collection result tabs, recent searches and opening a result. Every test
 * opens the screen with openSearch(). submit() then sets the query on the SearchView and waits
 * until the video tab's adapter reaches Stage.DONE; the collection tab's stage is awaited
 * separately where it matters. A screen opened from a result is found in the activity's fragment
 * manager under the item's id as its tag.
 */
package tv.vhx.search

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.StandInTest
import tv.vhx.collection.CollectionFragment
import tv.vhx.home.HomeActivity
import tv.vhx.home.HomeTabBar
import tv.vhx.model.VHXItemOrder
import tv.vhx.util.Branded
import tv.vhx.video.VideoDetailFragment

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest : StandInTest() {

    /** The Search tab's screen, or with a colour the one a package's screen opens. */
    private fun openSearch(color: Int? = null): SearchFragment {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // With a colour the fragment is added directly for the Branded id; otherwise the Search
        // tab is selected. The lookup below expects both paths to use the tag SEARCH.
        if (color != null) activity.navigateToFragment(SearchFragment.newInstance(Branded.id, color), "SEARCH")
        else activity.findViewById<HomeTabBar>(R.id.home_tab_bar).selectTabItem(HomeTabBar.HomeTabBarItem.SEARCH)
        // Runs the pending transactions so the fragment exists when it is looked up.
        activity.supportFragmentManager.executePendingTransactions()
        return activity.supportFragmentManager.findFragmentByTag("SEARCH") as SearchFragment
    }

    private fun submit(fragment: SearchFragment, query: String) {
        // The second argument, true, submits the query rather than only filling the field.
        fragment.view!!.findViewById<SearchView>(R.id.search_view).setQuery(query, true)
        awaitMain { fragment.searchPagerAdapter!!.videoAdapter.stage == SearchAdapter.Stage.DONE }
    }

    private fun SearchAdapter.names() = elements.map { it.name }

    @Test
    fun resultsFillTheirTabsJoinRecentSearchesAndLeaveTheProductOrder() {
        val fragment = openSearch()
        submit(fragment, "the")
        val pager = fragment.searchPagerAdapter!!
        awaitMain { pager.collectionAdapter.stage == SearchAdapter.Stage.DONE }
        assertEquals(listOf("The Crossing", "The Long Road", "Behind the Scenes"), pager.videoAdapter.names())
        assertEquals(listOf("Northern Lights"), pager.collectionAdapter.names())
        assertEquals(0, fragment.searchViewPager!!.currentItem)
        // The results are not written into the product's own order.
        assertEquals(0, Select().from(VHXItemOrder::class.java).where("parentId=? AND childId IN (102, 105, 106)", 1L).count())

        // The query is a recent search, and its clear button forgets it.
        assertEquals(listOf("the"), RecentSearch.getRecentSearches(fragment.context!!))
        // Closing the search field shows the suggestion list, whose single row is the recent
        // search the.
        fragment.view!!.findViewById<View>(R.id.search_close_btn).performClick()
        awaitMain { fragment.suggestionList!!.childCount == 1 }
        fragment.suggestionList!!.getChildAt(0).findViewById<View>(R.id.search_suggestion_clear).performClick()
        assertTrue(RecentSearch.getRecentSearches(fragment.context!!).isEmpty())
        // Once the last recent search is cleared, the message layout is visible.
        assertEquals(View.VISIBLE, fragment.messageLayout!!.visibility)
    }

    @Test
    fun onlyCollectionsSwitchToTheirTabAndNoMatchShowsTheMessage() {
        val fragment = openSearch()
        submit(fragment, "drama")
        // Only collections match drama, so the pager moves to tab 1 by itself.
        awaitMain { fragment.searchViewPager!!.currentItem == 1 }

        submit(fragment, "nothing like this")
        awaitMain { fragment.searchPagerAdapter!!.collectionAdapter.stage == SearchAdapter.Stage.DONE }
        // Takes the pager's second child as the collection list; with no match, its only child is
        // a TextView showing the no-results text.
        val list = fragment.searchViewPager!!.getChildAt(1) as RecyclerView
        awaitMain { list.childCount == 1 }
        assertEquals(fragment.getString(R.string.search_no_results), (list.getChildAt(0) as TextView).text.toString())
    }

    /** Searches, taps the first result of the tab, and returns the screen it opened (tagged with the item's id). */
    private fun openFirstResult(query: String, tab: Int, id: Long, color: Int? = null): androidx.fragment.app.Fragment {
        val fragment = openSearch(color)
        submit(fragment, query)
        val pager = fragment.searchViewPager!!
        // A tab of 0 picks the video results and 1 the collection results.
        val results = fragment.searchPagerAdapter!!.let { listOf(it.videoAdapter, it.collectionAdapter)[tab] }
        // The list is found by its adapter rather than by child position. It is a lambda, so each
        // call reads the current first child, which may not exist yet.
        val first = { (0 until pager.childCount).map { pager.getChildAt(it) as RecyclerView }.single { it.adapter === results }.getChildAt(0) }
        awaitMain { first()?.findViewById<View>(R.id.search_item_title) != null }
        first()!!.performClick()
        val manager = fragment.activity!!.supportFragmentManager
        // The opened screen is tagged with the item's id, for example 101 for the pilot video or
        // 15 for the drama collection.
        awaitMain { manager.findFragmentByTag(id.toString()) != null }
        return manager.findFragmentByTag(id.toString())!!
    }

    @Test
    fun tappingAResultOpensItsScreen() {
        assertTrue(openFirstResult("pilot", 0, 101) is VideoDetailFragment)
        assertEquals(15L, openFirstResult("drama", 1, 15).arguments!!.getLong(CollectionFragment.COLLECTION_ID_EXTRA))
    }

    @Test
    fun aPackagesOpaqueColourGoesWithTheVideosItsSearchOpens() {
        // 0xFF1E88E5 is a Long literal because it exceeds Int's range; toInt() keeps its low 32
        // bits, giving a negative Int whose alpha byte is FF.
        val opaqueBlue = 0xFF1E88E5.toInt()
        val video = openFirstResult("pilot", 0, 101, opaqueBlue)
        // The colour the search screen was opened with reaches the video screen as COLOR_EXTRA.
        assertEquals(opaqueBlue, video.arguments!!.getInt(VideoDetailFragment.COLOR_EXTRA))
    }
}
