package tv.vhx.util.chromecast

import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.StandInTest
import tv.vhx.collection.CollectionFragment
import tv.vhx.home.HomeActivity

@RunWith(RobolectricTestRunner::class)
class CastButtonTest : StandInTest() {

    @Test
    fun castButtonIsHiddenWithNoCastDeviceAndTheMiniControllerStaysGone() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val fragment = CollectionFragment.newInstance(11)
        home.navigateToFragment(fragment, "11")
        awaitMain { fragment.view?.findViewById<Toolbar>(R.id.collection_toolbar)?.menu?.findItem(R.id.action_cast) != null }
        val item = fragment.view!!.findViewById<Toolbar>(R.id.collection_toolbar).menu.findItem(R.id.action_cast)
        assertTrue(MenuItemCompat.getActionProvider(item) is CustomMediaRouteActionProvider)
        assertFalse(item.isVisible)
        assertEquals(View.GONE, home.findViewById<View>(R.id.castMiniController).visibility)
    }

    @Test
    fun theIndicatorIsVisibleExactlyWhenTheButtonIs() {
        val button = CustomMediaRouteButton(Robolectric.buildActivity(HomeActivity::class.java).setup().get())
        button.visibility = View.VISIBLE
        val shown = ColorDrawable().apply { setVisible(false, false) }
        button.setRemoteIndicatorDrawable(shown)
        assertTrue(shown.isVisible)
        button.visibility = View.GONE
        val hidden = ColorDrawable()
        button.setRemoteIndicatorDrawable(hidden)
        assertFalse(hidden.isVisible)
    }
}
