/*
 * Wraps the layout inflated by the base class in a FrameLayout and stacks a hidden network error
 * view over it. It keeps that view so the show, hide and retry methods can switch it. Until
 * inflate has run, or when the base inflate returns null, those methods find no view and do
 * nothing.
 */
package tv.vhx.util.connectivity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import tv.vhx.BaseFragment
import tv.vhx.R

/**
 * A screen with a no-network overlay over its content, whose retry button calls onNetworkRetry.
 */
open class NoNetworkOverlayBaseFragment : BaseFragment() {

    private var networkErrorView: NetworkErrorView? = null

    override fun inflate(inflater: LayoutInflater, layoutId: Int, container: ViewGroup?): View? {
        val content = super.inflate(inflater, layoutId, container) ?: return null
        val frame = FrameLayout(inflater.context)
        // The frame takes over the content's layout params, so the parent lays the frame out as it
        // would have laid out the content. The content then fills the frame.
        frame.layoutParams = content.layoutParams ?: ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        frame.addView(content, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val errorView = inflater.inflate(R.layout.view_network_error, frame, false) as NetworkErrorView
        errorView.visibility = View.GONE
        errorView.retryButtonCallback = { onNetworkRetry() }
        // Added after the content, so it is drawn above it.
        frame.addView(errorView)
        networkErrorView = errorView
        return frame
    }

    /**
     * Show and hide both lock on the fragment, so the two cannot interleave.
     */
    @Synchronized
    open fun showNoNetworkOverlay() {
        networkErrorView?.let {
            it.visibility = View.VISIBLE
            it.showLoading(false)
            it.showError(true)
        }
    }

    @Synchronized
    open fun hideNoNetworkOverlay() {
        networkErrorView?.let {
            it.showError(false, animate = false)
            it.visibility = View.GONE
        }
    }

    /** The retry button: the overlay shows loading until the screen hides it. */
    open fun onNetworkRetry() {
        networkErrorView?.let {
            it.showError(false, animate = false)
            it.showLoading(true)
        }
    }
}
