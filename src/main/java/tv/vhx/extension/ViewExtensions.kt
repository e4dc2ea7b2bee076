package tv.vhx.extension

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * A view of the fragment's layout, looked up on first use (after onCreateView). Null when the
 * layout has no such view.
 */
fun <T : View> Fragment.lazyBind(@IdRes id: Int): Lazy<T?> = lazy { view?.findViewById<T>(id) }

/**
 * A child view of this view, looked up on first use.
 */
fun <T : View> View.lazyBind(@IdRes id: Int): Lazy<T?> = lazy { findViewById<T>(id) }

/**
 * Inflates a layout with this group as its parent, not attached by default.
 */
fun ViewGroup.inflate(@LayoutRes layoutId: Int, attach: Boolean = false): View =
        LayoutInflater.from(context).inflate(layoutId, this, attach)
