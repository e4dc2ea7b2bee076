/*
 * Builds a bottom bar from the home_tab_bar layout, which holds a NavigationTabBarView and a cast
 * mini controller, and slides the bar out of view or back in. Menu selections are turned into
 * HomeTabBarItem values and passed to the one listener set through setOnTabSelectedListener. A
 * bound RecyclerView hides the bar while scrolling down and shows it while scrolling up, with the
 * hidden flag keeping repeated scroll events from restarting the slide.
 */
package tv.vhx.home

import android.content.Context
import androidx.annotation.MainThread
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import tv.vhx.R
import tv.vhx.util.ui.NavigationTabBarView

/**
 * Length in milliseconds of both the hide slide and the show slide.
 */
private const val VISIBILITY_ANIMATION_DURATION = 200L

class HomeTabBar : RelativeLayout {
    /* * HomeTabBarItem */

    enum class HomeTabBarItem(val menuId: Int) {
        BROWSE(R.id.action_browse),
        SEARCH(R.id.action_search),
        LISTS(R.id.action_lists),
        PROFILE(R.id.action_profile);

        companion object {
            fun findByMenuId(id: Int): HomeTabBarItem {
                // Any id that matches no item falls back to BROWSE, so callers always get a tab.
                return HomeTabBarItem.values().find { it.menuId == id } ?: BROWSE
            }
        }
    }

    /* * Private variables */

    private var hidden = false
    private var tabSelectedListener: ((tab: HomeTabBarItem) -> Unit)? = null
    private var navigationTabBarView: NavigationTabBarView? = null
    private var castMiniController: View? = null

    /**
     * Slide distance for hide: the heights of both child views added together. A missing view
     * counts as 0, and before the first measure pass the distance is 0.
     */
    private val homeTabBarSize: Int
        get() = (navigationTabBarView?.measuredHeight ?: 0) + (castMiniController?.measuredHeight ?: 0)

    /* * Constructor */

    @JvmOverloads
    constructor(context: Context,
                attrs: AttributeSet? = null,
                defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        setupNavigation()
    }

    /* * Setup */

    private fun setupNavigation() {
        LayoutInflater.from(context).inflate(R.layout.home_tab_bar, this)
        navigationTabBarView = findViewById(R.id.navigation_tab_bar_view)
        // The listener is read only when a tab is picked, so one set after construction still gets
        // the events.
        navigationTabBarView?.setOnNavigationTabSelected { tabSelectedListener?.invoke(HomeTabBarItem.findByMenuId(it.itemId)) }
        castMiniController = findViewById(R.id.castMiniController)
    }

    /* * Public */

    fun setTabItemVisible(homeTabBarItem: HomeTabBarItem, visible: Boolean) {
        when {
            visible -> navigationTabBarView?.showMenuItem(homeTabBarItem.menuId)
            !visible -> navigationTabBarView?.hideMenuItem(homeTabBarItem.menuId)
        }
    }

    fun selectTabItem(homeTabBarItem: HomeTabBarItem) {
        navigationTabBarView?.selectMenuItem(homeTabBarItem.menuId)
        // The listener is called directly, so selecting a tab in code reports it just as a tap
        // would.
        tabSelectedListener?.invoke(homeTabBarItem)
    }

    @MainThread
    @Synchronized
    fun show(animate: Boolean = true) {
        if (hidden) {
            hidden = false
            when {
                // Visibility is set when the slide starts, so the bar is seen sliding back up from
                // its offset.
                animate -> ViewCompat.animate(this)
                        .setDuration(VISIBILITY_ANIMATION_DURATION)
                        .setInterpolator(DecelerateInterpolator())
                        .translationY(0f)
                        .withStartAction { visibility = View.VISIBLE }
                        .start()
                // Without animation a slide still running stops (a hide's end action with it) and
                // the bar is back in place at once.
                else -> {
                    ViewCompat.animate(this).cancel()
                    translationY = 0f
                    visibility = View.VISIBLE
                }
            }
        }
    }

    @MainThread
    @Synchronized
    fun hide(animate: Boolean = true) {
        if (!hidden) {
            hidden = true
            when {
                // GONE is set only after the slide down ends, so the bar stays drawn while it
                // moves.
                animate -> ViewCompat.animate(this)
                        .setDuration(VISIBILITY_ANIMATION_DURATION)
                        .setInterpolator(DecelerateInterpolator())
                        .translationY(homeTabBarSize.toFloat())
                        .withEndAction { visibility = View.GONE }
                        .start()
                else -> visibility = View.GONE
            }
        }
    }

    /* * Hide & Show on scroll */

    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            when {
                // A positive dy means the list is scrolling down. A dy of 0 leaves the bar as it
                // is.
                dy > 0 -> hide()
                dy < 0 -> show()
            }
        }
    }

    fun bindRecyclerView(recyclerView: RecyclerView?) {
        recyclerView?.let {
            // Removing the listener first means binding the same RecyclerView again does not add
            // it twice. A null RecyclerView is ignored.
            it.removeOnScrollListener(onScrollListener)
            it.addOnScrollListener(onScrollListener)
        }
    }

    /* * On HomeTabBar item selected */

    fun setOnTabSelectedListener(listener: (tab: HomeTabBarItem) -> Unit) {
        // Replaces any earlier listener, since only one is kept.
        tabSelectedListener = listener
    }
}
