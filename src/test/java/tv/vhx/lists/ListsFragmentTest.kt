/*
 * Tests the My List tab of HomeActivity against the test server: which watchlist items it shows,
 * the options popup on each row, and the download entry. signIn() stores the e-mail and fetches a
 * token straight through RestClient, so each test starts signed in without going through the
 * sign-in screen. Rows are read through their title views, popups through the application's latest
 * popup window, and removals are confirmed against the server's watchlist.
 */
package tv.vhx.lists

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.StandInTest
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.branded.BrandedManager
import tv.vhx.home.HomeActivity
import tv.vhx.home.HomeTabBar
import tv.vhx.lists.mylist.MyListAdapter
import tv.vhx.model.VHXVideo
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.roomOnTheDevice
import tv.vhx.util.download.runServices

@RunWith(RobolectricTestRunner::class)
class ListsFragmentTest : StandInTest() {

    private fun signIn() {
        VHXApplication.preferences.userEmail = "viewer@example.com"
        // The login body is built from the password plus the e-mail stored on the line above, so
        // the e-mail has to be set first.
        val login = RestClient.getLoginMap(VHXApplication.context, "valley-pass-1")
        VHXApplication.preferences.setToken(RestClient.getApiServices().fetchToken(login).execute().body())
    }

    private fun serverWatchlist() = RestClient.getApiServices().getWatchlist(BrandedManager.brandedProductURI)
            .execute().body()!!.elements.map { it.name }

    /**
     * mapNotNull drops children that have no title view, such as the loader row or the empty
     * message, so the count covers real rows only.
     */
    private fun titles(list: RecyclerView) = (0 until list.childCount)
            .mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.collection_item_title)?.text?.toString() }

    /** The shown popup's entries; choosing [pick] selects it. */
    private fun popupEntries(pick: Int? = null): List<String> {
        val content = shadowOf(VHXApplication.context as android.app.Application).latestPopupWindow.contentView
        // The popup's content is either the ListView itself or a group whose first child is the
        // ListView.
        val list = content as? ListView ?: (content as android.view.ViewGroup).getChildAt(0) as ListView
        pick?.let { list.performItemClick(null, it, 0) }
        // The labels are read from the same adapter after the click.
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    @Test
    fun myListShowsTheWatchlistAndRemovingEmptiesItOnTheServer() {
        signIn()
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<HomeTabBar>(R.id.home_tab_bar).selectTabItem(HomeTabBar.HomeTabBarItem.LISTS)
        val list = activity.findViewById<RecyclerView>(R.id.lists_recycler_view)
        awaitMain { titles(list).size == 2 }
        assertEquals(listOf("The Long Road", "Extras"), titles(list))

        // Coming back refreshes the list: its one row is the loader until the server answers.
        controller.pause().resume()
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(MyListAdapter.TYPE_LOADER, list.adapter!!.getItemViewType(0))
        awaitMain { list.adapter!!.getItemViewType(0) != MyListAdapter.TYPE_LOADER && titles(list).size == 2 }

        // The video can be downloaded, the collection can't.
        listOf(listOf("Remove from My List", "Download", "Share"), listOf("Remove from My List", "Share")).forEachIndexed { i, entries ->
            list.getChildAt(0).findViewById<View>(R.id.collection_item_options).performClick()
            assertEquals(entries, popupEntries(pick = 0))
            awaitMain { titles(list).size == 1 - i }
        }
        assertEquals(emptyList<String>(), serverWatchlist())
        // With the list empty, its only child is the empty-state view.
        val empty = list.getChildAt(0).findViewById<TextView>(R.id.empty_list_title)
        assertEquals(activity.getString(R.string.my_list_no_video_title), empty.text.toString())

        // An item not on the list is offered for adding.
        OptionsPopupMenu(activity, VHXVideo().apply { vhxId = 101 }, list).show()
        assertEquals("Add to My List", popupEntries()[0])
    }

    @Test
    fun theDownloadOptionStartsTheVideosDownloadThenOffersStop() {
        signIn()
        roomOnTheDevice()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        activity.findViewById<HomeTabBar>(R.id.home_tab_bar).selectTabItem(HomeTabBar.HomeTabBarItem.LISTS)
        val list = activity.findViewById<RecyclerView>(R.id.lists_recycler_view)
        awaitMain { titles(list).size == 2 }
        val options = list.getChildAt(0).findViewById<View>(R.id.collection_item_options)

        options.performClick()
        // Entry 1 on the video's row is Download; picking it is expected to create an offline
        // record for video 105.
        assertEquals("Download", popupEntries(pick = 1)[1])
        awaitMain { DLManager.getOfflineVideoForId(activity, 105) != null }
        // Runs the download services before the menu is reopened; after that, the same entry reads
        // Stop download, and picking it leaves the record stopped.
        runServices()
        options.performClick()
        assertEquals("Stop download", popupEntries(pick = 1)[1])
        assertTrue(DLManager.getOfflineVideoForId(activity, 105)!!.isStopped)
    }
}
