package tv.vhx

import android.os.Looper
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import standin.api.ApiStandIn
import tv.vhx.api.RestClient

/**
 * Base of the tests that run the app's code against the API stand-in: the app's API setting
 * points at it, as a user's would at the real server.
 */
abstract class StandInTest {
    protected lateinit var server: ApiStandIn

    @Before
    fun startStandIn() {
        // A device always has this property (the player's client sends it as its User-Agent).
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)")
        server = ApiStandIn.start(0)
        VHXApplication.preferences.baseUrl = server.baseUrl()
        RestClient.reset()
    }

    @After
    fun stopStandIn() {
        server.stop()
    }

    /** Runs the main looper until the condition holds (callbacks arrive there), or fails. */
    protected fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
