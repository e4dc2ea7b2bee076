package tv.vhx.extension

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import tv.vhx.BaseFragment

/**
 * Inflates a layout with this group as its parent, not attached unless asked.
 */
fun ViewGroup.inflate(@LayoutRes layoutId: Int, attach: Boolean = false): View =
        LayoutInflater.from(context).inflate(layoutId, this, attach)

/**
 * Looks the view up in the fragment's view on first use; null while there is no view or no such id.
 * A value found is kept, so it belongs to one view of the fragment.
 */
fun <T : View> Fragment.lazyBind(@IdRes id: Int): Lazy<T?> = ViewLazy { view?.findViewById<T>(id) }

/**
 * Looks the child view up on first use.
 */
fun <T : View> View.lazyBind(@IdRes id: Int): Lazy<T?> = ViewLazy { findViewById<T>(id) }

/** A lazy value that keeps looking until it finds the view. */
private class ViewLazy<T : View>(private val find: () -> T?) : Lazy<T?> {
    private var found: T? = null
    override val value: T?
        get() = found ?: find().also { found = it }

    override fun isInitialized(): Boolean = found != null
}

/**
 * Starts the postponed enter transition once the view is about to draw, and marks it started.
 */
fun Fragment.scheduleStartPostponedTransition(sharedElement: View) {
    sharedElement.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            sharedElement.viewTreeObserver.removeOnPreDrawListener(this)
            startPostponedEnterTransition()
            (this@scheduleStartPostponedTransition as? BaseFragment)?.hasStartedPostponedTransition = true
            return true
        }
    })
}
