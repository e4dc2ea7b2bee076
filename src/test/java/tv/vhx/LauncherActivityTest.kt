package tv.vhx

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.api.TokenHolder
import tv.vhx.home.HomeActivity
import tv.vhx.tablet.HomeTabletActivity

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {

    private fun route(): String? {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        return shadowOf(launcher).nextStartedActivity?.component?.className
    }

    private fun signIn() {
        VHXApplication.preferences.setToken(TokenHolder().apply { accessToken = "token" })
    }

    @Test
    fun phoneRoutesBySignedInState() {
        assertEquals(LoginActivity::class.java.name, route())
        signIn()
        assertEquals(HomeActivity::class.java.name, route())
    }

    @Test
    @Config(qualifiers = "sw720dp")
    fun signedInTabletGoesToTabletHome() {
        signIn()
        assertEquals(HomeTabletActivity::class.java.name, route())
    }
}
