package tv.vhx.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.api.ApiStandIn
import tv.vhx.LauncherActivity
import tv.vhx.StandInTest
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import java.io.File

/**
 * The start command (see README), the host's part: starts the API stand-in, points the app's API
 * setting at it, launches LauncherActivity as Android would on the chosen device kind
 * (-Dkind=phone|tablet|tv; -Dsignin=e-mail:password for a signed-in start), follows every activity the app starts, then prints the screen that
 * shows and saves a screenshot as target/start-<kind>.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    private val qualifiers = mapOf(
            "phone" to "w411dp-h891dp-port",
            "tablet" to "sw800dp-w1280dp-h800dp-land",
            "tv" to "w1280dp-h720dp-land-television")

    @Test
    fun start() {
        val kind = System.getProperty("kind") ?: "phone"
        RuntimeEnvironment.setQualifiers(qualifiers.getValue(kind))
        StandInTest.setUpDevice()
        val server = ApiStandIn.start(0)
        try {
            VHXApplication.preferences.baseUrl = server.baseUrl()
            RestClient.reset()
            // Android binds the app's services and decodes H.264; Robolectric needs to be told.
            tv.vhx.video.VideoScreenTest.setUpHost()
            System.getProperty("signin")?.let { signIn(it) }
            var activity: Activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            while (true) {
                settle()
                val next: Intent = shadowOf(activity).nextStartedActivity ?: break
                println("started ${next.component?.className}")
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(type, next).setup().get()
            }
            report(kind, activity)
        } finally {
            server.stop()
        }
    }

    /** -Dsignin=e-mail:password starts as a user who signed in on an earlier run. */
    private fun signIn(account: String) {
        val (email, password) = account.split(":", limit = 2)
        val preferences = VHXApplication.preferences
        preferences.userEmail = email
        val answer = RestClient.getApiServices().fetchToken(RestClient.getLoginMap(VHXApplication.context, password)).execute()
        check(answer.isSuccessful) { "sign-in refused: ${answer.code()}" }
        preferences.setToken(answer.body())
        preferences.userId = answer.headers()["X-User-Id"]
    }

    /** Lets the app's posted work and network answers arrive. */
    private fun settle() {
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun report(kind: String, activity: Activity) {
        val root = activity.window.decorView
        println("== screen ($kind) ==")
        println("activity: ${activity.javaClass.name}")
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.forEach {
            println("fragment: ${it.javaClass.name}")
        }
        texts(root).forEach { println("text: $it") }

        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-$kind.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown || view.alpha == 0f -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.let { "[$it]" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
