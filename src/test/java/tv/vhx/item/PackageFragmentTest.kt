/*
 * Opens PackageFragment inside HomeActivity for a package id and checks its video list and the
 * sort dialog reached from the toolbar filter item. The first test stores a package parsed from
 * JSON whose self link points at the test server, so the fragment pages its videos from there. The
 * second uses an id that was never stored, and the screen comes up with no list adapter and no
 * dialog.
 */
package tv.vhx.item

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.StandInTest
import tv.vhx.api.RestClient
import tv.vhx.home.HomeActivity
import tv.vhx.model.VHXItem

@RunWith(RobolectricTestRunner::class)
class PackageFragmentTest : StandInTest() {

    @Test
    fun packageVideosPageInFromTheStandInAndSortAToZ() {
        // Parsed with the app's own Gson builder and saved with store(), where the fragment finds
        // it by PACKAGE_ID_EXTRA 1.
        RestClient.getBaseGsonBuilder().create().fromJson("""{"id": 1, "title": "Valley Stream",
            "purchase_type": "package", "videos_count": 9,
            "_links": {"self": {"href": "${server.baseUrl()}/packages/1"}}}""", VHXItem::class.java).store()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val fragment = PackageFragment().apply { arguments = Bundle().apply { putLong(PackageFragment.PACKAGE_ID_EXTRA, 1) } }
        activity.navigateToFragment(fragment, "package")
        awaitMain { fragment.view != null }
        val adapter = fragment.view!!.findViewById<RecyclerView>(R.id.package_list).adapter as PackageAdapter
        // 9 is the videos_count in the JSON above, so waiting for it means every page has arrived.
        awaitMain { adapter.elementsSize == 9 }

        fragment.onToolbarOptionsItemSelected(RoboMenuItem(R.id.action_list_filter))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val names = adapter.elements.map { it.name }
        assertEquals(names.sortedWith(String.CASE_INSENSITIVE_ORDER), names)
        assertEquals("Aftermath", names[0])
    }

    @Test
    fun aPackageNotStoredOpensWithItsToolbarAloneAndNothingToSort() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val fragment = PackageFragment().apply { arguments = Bundle().apply { putLong(PackageFragment.PACKAGE_ID_EXTRA, 2) } }
        activity.navigateToFragment(fragment, "package")
        awaitMain { fragment.view != null }
        // With nothing stored under id 2, no adapter is ever set on the list.
        assertNull(fragment.view!!.findViewById<RecyclerView>(R.id.package_list).adapter)
        // The filter item is still reported as handled (true), yet no dialog is shown.
        assertTrue(fragment.onToolbarOptionsItemSelected(RoboMenuItem(R.id.action_list_filter)))
        assertNull(ShadowDialog.getLatestDialog())
    }
}
