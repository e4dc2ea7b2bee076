/*
 * A Toolbar for the video screen that inflates its own layout and menu, then sends navigation,
 * share, watch-list and sync clicks to their handlers. Three showing flags record which parts of
 * the bar are shown, and together they decide whether the whole bar fades out. setVideo must run
 * before the share item is tapped, because the click reads the lateinit video. setActionCallback
 * gives one listener to the bar and to both action providers. Every visibility change is an alpha
 * fade.
 */
package tv.vhx.video

import android.content.Context
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.appcompat.widget.Toolbar
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import tv.vhx.R
import tv.vhx.model.VHXVideo
import tv.vhx.util.download.ui.VideoSyncButton
import tv.vhx.util.share.ShareIntentBuilder

class VHXVideoActionBar : Toolbar {

    companion object {
        /**
         * Fade length in milliseconds, passed to setDuration for every animation in
         * toggleViewVisibilityAnimated.
         */
        private const val ANIMATION_DURATION = 300L
    }

    //region Action Class
    sealed class Action {

        /**
         * Sent when the navigation (close) icon is clicked.
         */
        class MinimizeButtonPressed : Action()
        class Forbidden(val target: Target) : Action() {

            enum class Target {
                WATCH_LIST,
                DOWNLOAD
            }
        }
        /**
         * Sent when the share dialog built in setupToolbar is dismissed.
         */
        class DialogDismiss : Action()
    }
    //endregion

    //region Properties
    private val titleContainer: LinearLayout by lazy { findViewById<LinearLayout>(R.id.title_container) }
    private val titleTextView: TextView by lazy { findViewById<TextView>(R.id.title_text_view) }
    private val subtitleTextView: TextView by lazy { findViewById<TextView>(R.id.subtitle_text_view) }
    /**
     * Null until setActionCallback runs, so events raised before then are dropped by the safe
     * calls.
     */
    private var actionCallback: ((VHXVideoActionBar.Action) -> Unit)? = null

    /**
     * All three flags start true, so the bar starts counted as visible; updateBarVisibility fades
     * it only when all three are false.
     */
    private var showingMinimizeButton = true
    private var showingTitleContainer = true
    private var showingActionButtons = true

    /**
     * Set only by setVideo; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var video: VHXVideo

    /**
     * Lazy, so the lookup runs on first use, after setupToolbar has inflated the menu.
     */
    internal val watchListMenuItem: MenuItem by lazy { menu.findItem(R.id.action_add_to_playlist) }
    internal val watchListActionProvider: WatchListActionProvider by lazy {
        // The cast throws ClassCastException if the menu declares a different provider type for
        // this item.
        MenuItemCompat.getActionProvider(watchListMenuItem) as WatchListActionProvider
    }

    internal val syncMenuItem: MenuItem by lazy { menu.findItem(R.id.action_sync) }
    private val syncButton: VideoSyncButton by lazy {
        syncMenuItem.actionView as VideoSyncButton
    }
    internal val syncButtonActionProvider: SyncVideoActionProvider by lazy {
        MenuItemCompat.getActionProvider(syncMenuItem) as SyncVideoActionProvider
    }
    //endregion

    //region Object Lifecycle
    /**
     * Constructor required by Android.
     */
    @Suppress("Unused")
    constructor(context: Context) : super(context) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.video_actionbar, this, true)
        setupToolbar()
    }

    /**
     * Constructor required by Android.
     */
    @Suppress("Unused")
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.video_actionbar, this, true)
        setupToolbar()
    }

    /**
     * Constructor required by Android.
     */
    @Suppress("Unused")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.video_actionbar, this, true)
        setupToolbar()
    }

    /**
     * Each constructor calls this after inflating the layout, so the views and menu exist before
     * any lazy property is read.
     */
    private fun setupToolbar() {
        setNavigationIcon(R.drawable.ic_close)
        setNavigationOnClickListener {
            actionCallback?.invoke(Action.MinimizeButtonPressed())
        }

        inflateMenu(R.menu.menu_video)

        // Returns true for every item id, unknown ones included, so each click counts as handled.
        setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_add_to_playlist -> {
                    watchListActionProvider.onPerformDefaultAction()
                }
                R.id.action_share -> {
                    val builder = ShareIntentBuilder(context)

                    builder
                            .buildForVideo(video)
                            ?.apply {
                                setOnDismissListener {
                                    actionCallback?.invoke(Action.DialogDismiss())
                                }
                            }
                            ?.show()
                }
                R.id.action_sync -> {
                    syncButtonActionProvider.onPerformDefaultAction()
                }
            }

            true
        }
    }
    //endregion

    override fun setTitle(title: CharSequence?) {
        // Both setTitle overrides write into the custom title view instead of the Toolbar's own
        // title.
        titleTextView.text = title
    }

    override fun setTitle(@StringRes titleRes: Int) {
        titleTextView.setText(titleRes)
    }

    private fun updateBarVisibility() {
        // Example: minimize hidden, title hidden, actions shown gives true, so the bar stays. Only
        // all three false fades it to INVISIBLE, which keeps its layout space.
        val visible = showingMinimizeButton || showingTitleContainer || showingActionButtons
        toggleViewVisibilityAnimated(this, if (visible) View.VISIBLE else View.INVISIBLE)
    }

    /**
     * On a fade-in the view is made visible at the start; on a fade-out it is hidden only at the
     * end, so it stays visible while its alpha changes. A null view does nothing.
     */
    private fun toggleViewVisibilityAnimated(view: View?, visibility: Int) {
        val visible = visibility == View.VISIBLE
        val alphaValue = if (visible) 1f else 0f

        view?.run {
            animate()
                .alpha(alphaValue)
                .setDuration(ANIMATION_DURATION)
                .withStartAction {
                    // Show the view before it fades in
                    if (alphaValue == 1f) this.visibility = visibility
                }
                .withEndAction {
                    // Hide the view once it has faded out
                    if (alphaValue == 0f) this.visibility = visibility
                }
        }
    }

    /**
     * Gives the same video to the sync button and both providers, so their actions work on the
     * shown video.
     */
    fun setVideo(video: VHXVideo) {
        this.video = video

        syncButton.setupForVideo(video)
        syncButtonActionProvider.video = video
        watchListActionProvider.video = video
    }

    fun resetSyncButton() {
        syncButton.reset()
    }

    /**
     * The default is a no-op lambda; the same function goes to both providers, so their events
     * reach this listener too.
     */
    fun setActionCallback(actionCallback: (Action) -> (Unit) = {}) {
        this.actionCallback = actionCallback

        watchListActionProvider.setOnActionListener(actionCallback)
        syncButtonActionProvider.onActionListener = actionCallback
    }

    fun setDescription(description: String?) {
        // A null or blank description keeps the previous subtitle instead of clearing it.
        if (description.isNullOrBlank()) {
            return
        }

        subtitleTextView.text = description
    }

    fun setDescription(@StringRes descriptionRes: Int) {
        setDescription(context.getString(descriptionRes))
    }

    fun setTitleVisible(visible: Boolean) {
        // The guard skips repeat calls, so an animation is not restarted and the bar visibility is
        // not recalculated.
        if (showingTitleContainer != visible) {
            toggleViewVisibilityAnimated(titleContainer, if (visible) View.VISIBLE else View.INVISIBLE)
            showingTitleContainer = visible
            updateBarVisibility()
        }
    }

    fun setMinimizeButtonVisible(visible: Boolean) {
        if (showingMinimizeButton != visible) {
            // Hiding removes the icon; showing loads ic_close again. The click listener set in
            // setupToolbar stays attached.
            navigationIcon =
                    if (visible) ContextCompat.getDrawable(context, R.drawable.ic_close)
                    else null
            showingMinimizeButton = visible
            updateBarVisibility()
        }
    }

    fun setActionButtonsVisible(visible: Boolean) {
        if (showingActionButtons != visible) {
            menu.setGroupVisible(R.id.video_menu_group, visible)
            // After the group is shown, these lines hide the sync and watch-list items again if
            // they are disabled.
            syncMenuItem.isVisible = syncMenuItem.isEnabled && visible
            watchListMenuItem.isVisible = watchListMenuItem.isEnabled && visible

            showingActionButtons = visible
            updateBarVisibility()
        }
    }

    fun setSyncButtonVisible(visible: Boolean) {
        // The item is shown only if it is enabled and visible is true.
        syncMenuItem.isVisible = syncMenuItem.isEnabled && visible
    }

    fun setSyncButtonEnabled(enabled: Boolean) {
        syncMenuItem.isEnabled = enabled

        // Disabling also hides the item. Enabling it again does not show it;
        // setSyncButtonVisible(true) is needed for that.
        if (!enabled) {
            syncMenuItem.isVisible = false
        }
    }

    fun setWatchlistButtonVisible(visible: Boolean) {
        watchListMenuItem.isVisible = watchListMenuItem.isEnabled && visible
    }

    fun setWatchListButtonEnabled(enabled: Boolean) {
        watchListMenuItem.isEnabled = enabled

        if (!enabled) {
            // As with sync, setWatchlistButtonVisible(true) is needed after enabling to show the
            // item again.
            watchListMenuItem.isVisible = false
        }
    }

    fun setWatchlistButtonSelected(selected: Boolean) {
        watchListActionProvider.selected = selected
    }

    /**
     * Takes the same path as tapping the watch-list menu item.
     */
    fun performWatchlistAction() {
        watchListActionProvider.onPerformDefaultAction()
    }

    /**
     * Takes the same path as tapping the sync menu item.
     */
    fun performDownloadAction() {
        syncButtonActionProvider.onPerformDefaultAction()
    }
}
