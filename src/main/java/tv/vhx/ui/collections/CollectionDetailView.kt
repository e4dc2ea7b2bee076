/*
 * A RelativeLayout that shows a collection's actions (trailer, My List toggle, share, description
 * and a watch button) and reports user choices to its host as ActionType values through
 * onActionListener. Assigning collection wires every button. refreshCollectionInfoResumeLayout
 * then asks the API for in-progress videos and either shows a resume row labelled as continue
 * watching, or falls back to setupForStartWatching, which loads the playlist from the database.
 * watchPlaylist and hasContinueWatching are shared by both paths: once a resume list is found, the
 * database load no longer replaces it. My List changes go to the server first, and the local
 * database and button label change only after a 204 response.
 */
package tv.vhx.ui.collections

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.ResponseBody
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.DBManager
import tv.vhx.api.ListHolder
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.legacy.retrofit.RetrofitError
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.lazyBind
import tv.vhx.model.VHXCollection
import tv.vhx.model.VHXListItem
import tv.vhx.model.VHXVideo
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.db.DBTransaction
import tv.vhx.util.share.ShareIntentBuilder
import tv.vhx.util.ui.ExpandableTextView
import tv.vhx.watching.ResumeManager
import tv.vhx.watchlist.MyListManager

class CollectionDetailView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    // region Properties

    /**
     * Will update the view if a collection is set
     */
    var collection: VHXCollection? = null
        set(value) {
            // A null assignment stores null but leaves the views as they were last set up.
            field = value
            // Each non-null assignment runs setupViews again, which replaces the earlier click
            // listeners rather than adding to them.
            value?.let {
                setupViews(it)
            }
        }

    /**
     * Holds either the API's resume list or the database playlist; while it is null, taps on the
     * watch button or resume row do nothing.
     */
    var watchPlaylist: List<VHXListItem>? = null

    /**
     * Set to true once the API returns at least one in-progress video and never cleared here, so
     * from then on it blocks every database playlist load.
     */
    private var hasContinueWatching = false

    /**
     * When no listener is set, every action is silently dropped.
     */
    var onActionListener: ((type: ActionType) -> Unit)? = null

    /**
     * Only StartWatching carries data, which is the list to play; the other two are bare signals
     * to the host.
     */
    sealed class ActionType {
        class StartWatching(val watchList: List<VHXListItem>) : ActionType()
        class WatchTrailer : ActionType()
        class PermissionRequired : ActionType()
    }

    // endregion Properties

    // region Views

    private val aboutTextView: ExpandableTextView? by lazyBind(R.id.expandable_about)

    /**
     * Internal, so other classes in the module can read or change this button directly.
     */
    internal val watchButton: TextView? by lazyBind(R.id.collection_info_watch_button)

    private val trailerButton: View? by lazyBind(R.id.collection_info_trailer)

    private val myListButton: TextView? by lazyBind(R.id.collection_info_my_list)

    private val shareButton: View? by lazyBind(R.id.collection_info_share)

    private val separator: View? by lazyBind(R.id.collection_info_action_separator)

    // endregion Views

    // region Lifecycle

    init {
        // Inflate view
        val resource = when (Device.type) {
            // The layout is chosen once, at construction; Device.type is not checked again later,
            // including on configuration changes.
            Device.Type.TABLET -> R.layout.tablet_collection_detail_view
            else -> R.layout.phone_collection_detail_view
        }
        // Inflating with this view as root attaches the chosen layout's children directly to it,
        // so the IDs looked up later resolve inside this view.
        inflate(context, resource, this)
    }

    // endregion Lifecycle

    // region Internal

    private fun setupViews(collection: VHXCollection) {
        // Setup Watch Trailer
        if (collection.trailerId > 0) {
            // A trailerId of zero or less counts as no trailer, and both the trailer button and
            // its separator are hidden.
            trailerButton?.setOnClickListener { view ->
                view.isEnabled = false
                // Each tap disables the button for one second (1000 ms), so further taps in that
                // window are ignored; every button in this view uses the same guard.
                view.postDelayed({ view.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))

                onActionListener?.invoke(ActionType.WatchTrailer())
            }
        } else {
            separator?.visibility = View.GONE
            trailerButton?.visibility = View.GONE
        }

        // Setup My List button
        updateMyListButtonState()
        myListButton?.setOnClickListener { view ->
            view.isEnabled = false
            view.postDelayed({ view.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))

            // Login is checked at tap time, not at setup, so logging in later takes effect without
            // a new setupViews call.
            if (VHXApplication.preferences.isLoggedIn) {
                toggleWatchlist(collection)
            } else {
                onActionListener?.invoke(ActionType.PermissionRequired())
            }
        }

        // Add share button functionality
        shareButton?.setOnClickListener { view ->
            view.isEnabled = false
            view.postDelayed({ view.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))

            // Shares the collection captured when setupViews ran, not the current value of the
            // property.
            ShareIntentBuilder(context).buildForCollection(collection).show()
        }

        // Setup description
        setupDescription(collection)

        // Setup Watch button
        watchButton?.setOnClickListener { view ->
            view.isEnabled = false
            view.postDelayed({ view.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))

            // Delegates to onClickedWatchButton, which does nothing until watchPlaylist has been
            // loaded.
            onClickedWatchButton()
        }

        // Check if we should display the WATCH option
        if (!VHXApplication.preferences.isLoggedIn) {
            // For users that have not logged in, they only get 'Start Watching' option
            setupForStartWatching()
        }
    }

    /**
     * Does nothing while collection is null; the request is asynchronous, and all view changes
     * happen in the callbacks below.
     */
    fun refreshCollectionInfoResumeLayout() {
        collection?.let {
            RestClient.getApiServices().getCollectionWatching(it.vhxId).enqueue(object : LegacyCallback<ListHolder<VHXVideo>>() {
                override fun success(holder: ListHolder<VHXVideo>?, response: Response) {
                    // Only a non-empty list takes the resume path, and its first element is the
                    // video shown in the resume row; a null holder or an empty list falls through
                    // to setupForStartWatching.
                    holder?.elements?.firstOrNull()?.let { video ->
                        video.store()

                        // The whole list becomes the playlist, so StartWatching sends it starting
                        // from the video being resumed.
                        watchPlaylist = holder.elements
                        // Set before any fallback can run, so a later database load cannot
                        // overwrite the resume list.
                        hasContinueWatching = true

                        // Cache the video to resume for this collection
                        ResumeManager.putVideoForCollectionCache(it.vhxId, video.vhxId)

                        // Stays null unless both the resume view and the watch button exist; this
                        // decides whether the callback returns early below.
                        var resumeLayout: TextView? = null

                        findViewById<View>(R.id.collection_info_resume)?.let { resumeView ->

                            val resumeViewHolder = VHXListItemHolder(resumeView)
                            resumeViewHolder.bind(video, true)

                            // Hide options button
                            resumeView.findViewById<View>(R.id.collection_item_options)?.visibility = View.GONE

                            // Attach a listener
                            resumeView.setOnClickListener { view ->
                                view.isEnabled = false
                                view.postDelayed({ view.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))

                                onClickedWatchButton()
                            }

                            // Animate in the view
                            if (resumeView.alpha == 1f) {
                                // A fully opaque view is reset to transparent so the 300 ms fade
                                // is seen again; a view caught partway through a fade continues
                                // from its current alpha.
                                resumeView.alpha = 0.0f
                            }

                            resumeView.animate()
                                    .alpha(1.0f)
                                    .setDuration(300)
                                    .withStartAction {
                                        // The view becomes visible only when the animation starts,
                                        // so it is never shown before its alpha has been reset.
                                        resumeView.visibility = View.VISIBLE
                                    }
                                    .withEndAction { }
                                    .start()


                            // If there is no description, then we want to scroll the layout up, otherwise
                            // we want to scroll it to be right below the description
                            // NOTE: We need to check device type tho. Tablet and phones handle this differently
                            if (Device.type != Device.Type.TABLET || aboutTextView == null || aboutTextView?.visibility != View.VISIBLE) {
                                // On phones, or on tablets with no visible description, the root's
                                // bottom padding is cleared; on tablets with a visible
                                // description, the about text's top padding is cleared instead.
                                findViewById<View>(R.id.collection_info_detail_root)?.let {
                                    it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, 0)
                                }
                            } else {
                                aboutTextView?.apply {
                                    setPadding(this.paddingLeft, 0, this.paddingRight, this.paddingBottom)
                                }
                            }

                            // Update the watch button
                            watchButton?.let {
                                it.setText(R.string.collection_continue_watching)
                                it.visibility = View.VISIBLE

                                resumeLayout = it
                            }
                        }

                        // return@success leaves the callback before setupForStartWatching. When
                        // either view is missing, the code falls through, but hasContinueWatching
                        // is already true, so setupForStartWatching then does nothing.
                        resumeLayout?.let { return@success }
                    }

                    setupForStartWatching()
                }

                // On a network or server error, the view falls back to the database playlist,
                // which loads only if no resume list was found earlier.
                override fun failure(error: RetrofitError) {
                    error.printStackTrace()
                    setupForStartWatching()
                }

            })
        }
    }

    /**
     * Public entry point for reloading the database playlist; it has no effect once a
     * continue-watching list has been found.
     */
    fun refreshStartWatchingPlaylist() {
        setupForStartWatching()
    }

    /**
     * Fades the watching container out over 300 ms and then sets it to GONE so it stops taking
     * layout space; watchPlaylist is left untouched.
     */
    fun hideStartWatchingOption() {
        // Animate hide the container
        findViewById<View>(R.id.collection_watching_container)?.let { resumeView ->

            resumeView.animate()
                    .alpha(0.0f)
                    .setDuration(300)
                    .withEndAction { resumeView.visibility = View.GONE }
                    .start()
        }
    }

    /**
     * Loads the collection's playlist from the database and shows the watch button when it has items
     */
    private fun setupForStartWatching() {
        if (!hasContinueWatching) {
            DBManager.getPlaylist(collection, object : DBTransaction.DBResult<List<VHXListItem>> {
                // The successful flag is ignored: whatever result arrives replaces watchPlaylist,
                // so a null result clears it.
                override fun onResult(successful: Boolean, result: List<VHXListItem>?) {
                    watchPlaylist = result

                    // The button is only ever shown here, never hidden; a null or empty result
                    // leaves its visibility as it was.
                    if (watchPlaylist?.isNotEmpty() == true) {
                        // We got positive items for the Start Watching option. Make the button visible
                        watchButton?.visibility = View.VISIBLE
                    }
                }
            })
        }
    }

    /**
     * Returns null when watchPlaylist or the listener is null, and Unit otherwise; the callers
     * ignore the value.
     */
    private fun onClickedWatchButton(): Unit? {
        return watchPlaylist?.let {
            onActionListener?.invoke(ActionType.StartWatching(it))
        }
    }

    /**
     * Adds the [vhxListItem] to the users watch list, or removes it if it is already there. The
     * change is sent to the RestClient service and, if we receive an affirmative, it is also
     * applied to the DB in order to keep our local cache up to date
     *
     * @param vhxListItem The listitem that will be added or removed.
     */
    private fun toggleWatchlist(vhxListItem: VHXListItem) {
        // The choice between remove and add is based on MyListManager's local state, not on the
        // server's.
        if (MyListManager.isOnMyList(vhxListItem)) {

            // The cast that matches the item's type supplies its hmURI and the other argument is
            // null; an item that is neither type sends two nulls.
            RestClient.getApiServices().removeFromWatchlist((vhxListItem as? VHXVideo)?.hmURI, (vhxListItem as? VHXCollection)?.hmURI)
                    .enqueue(object : LegacyCallback<ResponseBody>() {
                        override fun success(body: ResponseBody?, response: Response) {
                            // Only status 204 counts as removed; any other code, including other
                            // 2xx codes, shows the failure toast.
                            val removed = response.code() == 204
                            if (removed) {
                                // Send the deletion analytics event
                                AnalyticsClient.sendMyListEvent(AnalyticsClient.Event.RM_MY_LIST, vhxListItem.vhxId)

                                // Remove item from my list database
                                DBManager.removeItemFromCollection(vhxListItem, MyListManager.MY_LIST_COLLECTION_FAKE_ID)
                            }

                            if (removed) {
                                ToastHelper.showToast(context, R.string.my_list_removed)
                                // The button state is re-read from MyListManager right after the
                                // database removal is issued, without waiting for it to finish.
                                updateMyListButtonState()
                            } else {
                                ToastHelper.showToast(context, R.string.my_list_remove_failed)
                            }
                        }

                        override fun failure(error: RetrofitError) {
                            ToastHelper.showToast(context, R.string.my_list_remove_failed)
                        }
                    })
        } else {
            // The request body has a single key, video or collection, with an empty string when
            // hmURI is null; an item of any other type sends an empty map.
            val watch = HashMap<String, String>()

            if (vhxListItem is VHXVideo) {
                watch["video"] = vhxListItem.hmURI ?: ""
            } else if (vhxListItem is VHXCollection) {
                watch["collection"] = vhxListItem.hmURI ?: ""
            }

            // Add to 'My List'
            RestClient.getApiServices().addToWatchlist(watch).enqueue(object : LegacyCallback<ResponseBody>() {
                override fun success(body: ResponseBody?, response: Response) {
                    // A non-204 reply produces no toast and no change to the database or the
                    // button.
                    if (response.code() == 204) {
                        // Send the analytics event
                        AnalyticsClient.sendMyListEvent(AnalyticsClient.Event.ADD_MY_LIST, vhxListItem.vhxId)

                        // Item was successfully added to the watchlist. Now store it to the database
                        DBManager.addItemToCollection(vhxListItem, MyListManager.MY_LIST_COLLECTION_FAKE_ID, object : DBTransaction.DBResult<Void> {
                            // Unlike removal, the toast and the button update wait for the
                            // database write to report its result.
                            override fun onResult(successful: Boolean, result: Void?) {
                                if (successful) {
                                    ToastHelper.showToast(context, R.string.my_list_added)
                                    updateMyListButtonState()
                                } else {
                                    ToastHelper.showToast(context, R.string.my_list_add_failed)
                                }
                            }
                        })
                    }
                }

                override fun failure(error: RetrofitError) {
                    ToastHelper.showToast(context, R.string.my_list_add_failed)
                }
            })
        }
    }

    /**
     * Sets the selected state and the label from MyListManager membership; does nothing while
     * collection is null.
     */
    internal fun updateMyListButtonState() {
        collection?.let {
            when (MyListManager.isOnMyList(it)) {
                true -> {
                    myListButton?.isSelected = true
                    myListButton?.setText(R.string.my_list_remove)
                }
                false -> {
                    myListButton?.isSelected = false
                    myListButton?.setText(R.string.my_list_add)
                }
            }
        }
    }

    private fun setupDescription(collection: VHXCollection) {
        // With no description, both the about text and its separator are hidden; they are not
        // shown again if a later collection has a description.
        if (collection.hasDescription()) {

            aboutTextView?.setDescriptionHtml(collection.descriptionHtml)
        } else {
            findViewById<View>(R.id.collection_info_about_separator)?.visibility = View.GONE
            aboutTextView?.visibility = View.GONE
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        // Registers a one-shot listener: on the first layout where the right edge moves, the
        // description is applied again at the new width and the listener removes itself.
        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (right != oldRight) {
                    collection?.let { setupDescription(it) }
                    v.removeOnLayoutChangeListener(this)
                }
            }
        })
    }

    // endregion Internal
}
