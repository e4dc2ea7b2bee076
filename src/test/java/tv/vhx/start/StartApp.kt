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
import org.robolectric.shadows.ShadowToast
import standin.api.ApiStandIn
import tv.vhx.LauncherActivity
import tv.vhx.LoginActivity
import tv.vhx.R
import tv.vhx.StandInTest
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import java.io.File
import java.time.Duration

/**
 * The start command (see README), the host's part: starts the API stand-in, points the app's API
 * setting at it, launches LauncherActivity as Android would on the chosen device kind
 * (-Dkind=phone|tablet|tv; -Dsignin=e-mail:password for a start signed in through the app's sign-in
 * screen), follows every activity the app starts, then prints the screen that
 * shows and saves a screenshot as target/start-<kind>.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /**
     * An unknown -Dkind makes getValue throw before anything starts.
     */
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
            // Signing in happens before the launcher starts, so the launcher sees a signed-in
            // user.
            System.getProperty("signin")?.let { signIn(it) }
            var activity: Activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            // Follows the chain until an activity starts nothing; that last activity is the one
            // reported.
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

    /**
     * -Dsignin=e-mail:password starts as a user who signed in on an earlier run: the account first
     * goes through the app's sign-in screen, its e-mail and password steps and its access check;
     * an account that the screen refuses stops the start.
     */
    private fun signIn(account: String) {
        // limit = 2 lets the password contain ':'. A value with no ':' fails this destructuring.
        val (email, password) = account.split(":", limit = 2)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val screen = login.get()
        val field = screen.findViewById<TextView>(R.id.login_field)
        val next = screen.findViewById<View>(R.id.login_next)
        // The password step is recognised only by the field's hint.
        val passwordStep = { field.hint == screen.getString(R.string.login_password_hint) }
        fun answer(text: String, done: () -> Boolean) {
            field.text = text
            // The next button is treated as enabled once its alpha is 1.
            await(2) { next.alpha == 1f }
            next.performClick()
            await(10, done)
        }
        answer(email, passwordStep)
        // If the e-mail step never reached the password step, the password is not sent and the
        // check below fails.
        if (passwordStep()) answer(password) { shadowOf(screen).peekNextStartedActivity() != null }
        // Taken off the started activities, so that the start goes on from the launcher.
        val signedIn = shadowOf(screen).nextStartedActivity != null && VHXApplication.preferences.isLoggedIn
        // Collected before the screen is destroyed, for the failure message.
        val shown = texts(screen.window.decorView) + listOfNotNull(ShadowToast.getTextOfLatestToast())
        login.pause().stop().destroy()
        check(signedIn) { "sign-in refused: $shown" }
    }

    /** Runs the main looper and its clock, letting network answers arrive, until the condition holds or the time is up. */
    private fun await(seconds: Int, condition: () -> Boolean) {
        // Advances the looper clock 100 ms per tick, seconds * 10 ticks, with 20 ms of real sleep
        // so network threads can answer. A timeout returns quietly; callers check the outcome
        // themselves.
        repeat(seconds * 10) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Lets the app's posted work and network answers arrive. */
    private fun settle() {
        // 30 rounds of 50 ms, about 1.5 s of real time, with no condition to stop early.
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

        // Falls back to 1080x1920 when the decor view was never laid out.
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-$kind.png")
        // The target directory must already exist, or opening the stream throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        // Hidden or fully transparent views are left out. A blank text falls back to the hint,
        // shown in brackets.
        !view.isShown || view.alpha == 0f -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.let { "[$it]" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
