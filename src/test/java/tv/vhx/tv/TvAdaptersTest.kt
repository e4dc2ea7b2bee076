package tv.vhx.tv

import androidx.leanback.widget.ListRow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.StandInTest
import tv.vhx.VHXApplication
import tv.vhx.branded.BrandedManager
import tv.vhx.tv.browse.TvBrowseAdapter
import tv.vhx.tv.presenter.SettingsPresenter
import tv.vhx.tv.search.TvSearchAdapter
import tv.vhx.tv.utils.CardViewAdapter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
class TvAdaptersTest : StandInTest() {

    @Test
    fun browseRowsComeFromTheStandInWithSettingsLast() {
        val adapter = TvBrowseAdapter(VHXApplication.context, BrandedManager.brandedProduct)
        adapter.fetchPage(1)
        awaitMain { adapter.lastOrNull()?.adapter?.getPresenter("") is SettingsPresenter }
        assertEquals(listOf(16L, 15L, 14L, 11L), adapter.mapNotNull { adapter.getCollection(it)?.vhxId })
    }

    @Test
    fun aSubmittedQueryShowsTheMatchingVideos() {
        val adapter = TvSearchAdapter(VHXApplication.context, BrandedManager.brandedProduct)
        var state: TvSearchAdapter.SearchState? = null
        adapter.onSearchStateChangedCallback = { state = it }
        adapter.search("long road")
        awaitMain { state == TvSearchAdapter.SearchState.RESULTS && (adapter.videoRow.adapter as CardViewAdapter).listItems.isNotEmpty() }
        assertEquals("The Long Road", (adapter.first { it.id == 1L }.adapter as CardViewAdapter).listItems.first().name)
    }
}
