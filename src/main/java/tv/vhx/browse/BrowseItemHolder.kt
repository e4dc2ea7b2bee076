/*
 * Fills one browse cell, featured or regular, from a video or a collection, and reports taps to
 * the adapter's action listener. bind stores the row position, sets the shared title, lock,
 * thumbnail and transition name, then hands off to the collection or video binder; the video
 * binder passes live streams to the live setup. Each view reference is nullable and every update
 * goes through a safe call, so a layout that lacks a view skips that step. The my-list button
 * flips its selection at once, asks the server, updates the local list only on a 204 answer and
 * flips back on any failure.
 */
package tv.vhx.browse

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import android.text.format.DateUtils
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.valrebex.player.vhx.model.VHXVideoInfo
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.ResponseBody
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.DBManager
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.legacy.retrofit.RetrofitError
import tv.vhx.api.models.live.LiveInfo
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.home.HomeActivity
import tv.vhx.model.PlayState
import tv.vhx.model.VHXCollection
import tv.vhx.model.VHXListItem
import tv.vhx.model.VHXVideo
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.db.DBTransaction
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.AspectRatioImageView
import tv.vhx.video.VideoDetailFragment
import tv.vhx.watchlist.MyListManager

/**
 * isFeaturedCell picks the thumbnail size, the aspect-ratio rule and the subtitle and live-button
 * handling; onActionListener is a var, so it can be set after the holder is built.
 */
class BrowseItemHolder(
    itemView: View,
    private val isFeaturedCell: Boolean,
    internal var onActionListener: BrowseAdapter.OnActionListener? = null
) : RecyclerView.ViewHolder(itemView) {


    /**
     * findViewById returns null when the inflated layout has no view with that id, which is why
     * every field here is nullable.
     */
    private val title: TextView? = itemView.findViewById(R.id.browse_cell_title)
    private val subtitle: TextView? = itemView.findViewById(R.id.browse_cell_subtitle)
    private val thumb: AspectRatioImageView? = itemView.findViewById(R.id.browse_cell_collection)
    private val duration: TextView? = itemView.findViewById(R.id.browse_cell_duration)
    private val description: TextView? = itemView.findViewById(R.id.browse_cell_description)
    private val progressBar: ProgressBar? = itemView.findViewById(R.id.browse_cell_continue_progress)
    private val lock: View? = itemView.findViewById(R.id.lock_overlay)
    private val scheduleEventButton: View? = itemView.findViewById(R.id.schedule_event_button)
    private val watchNowButton: TextView? = itemView.findViewById(R.id.watch_now_button)
    private val trailerButton: View? = itemView.findViewById(R.id.watch_trailer_button)
    private val addToMyList: TextView? = itemView.findViewById(R.id.my_list_button)
    private val liveBadgeView: LiveBadgeView? = itemView.findViewById(R.id.live_badge_view)

    /**
     * Holds the row index given to bind and is reported with adapterPosition on each click; it
     * stays NO_POSITION until the first bind.
     */
    private var rowPosition = RecyclerView.NO_POSITION

    init {
        if (!isFeaturedCell) {
            // Regular cells shrink the live badge label to 12sp; featured cells keep the layout's
            // size.
            liveBadgeView?.labelTextView?.setTextSize(COMPLEX_UNIT_SP, 12f)
        }
        else {
            // On tablets the featured thumbnail derives its size from its height; on every other
            // device type it uses its width.
            if (Device.type == Device.Type.TABLET) {
                thumb?.aspectRatioConstraintBase = AspectRatioImageView.AspectRatioConstraintBase.HEIGHT
            }
            else {
                thumb?.aspectRatioConstraintBase = AspectRatioImageView.AspectRatioConstraintBase.WIDTH
            }
        }

        // The view is disabled for one second and a posted runnable re-enables it, so repeated
        // taps inside that window are dropped; every button listener in this class uses the same
        // pattern.
        itemView.setOnClickListener {
            it.isEnabled = false
            it.postDelayed({ it.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
            onActionListener?.onItemClick(itemView, rowPosition, adapterPosition)
        }

        watchNowButton?.setOnClickListener {
            it.isEnabled = false
            it.postDelayed({ it.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
            // The extra true argument lets the listener tell a watch-now tap apart from a tap on
            // the cell itself.
            onActionListener?.onItemClick(itemView, rowPosition, adapterPosition, true)
        }
    }

    private fun bindCollection(collection: VHXCollection) {

        // INVISIBLE rather than GONE keeps the duration's space in the layout.
        duration?.visibility = View.INVISIBLE

        val formattedVideoCount = collection.formattedCount
        subtitle?.text = formattedVideoCount
        // A blank count hides the subtitle only on tablets; on other devices it stays VISIBLE with
        // empty text.
        subtitle?.visibility =
            if (formattedVideoCount.isBlank() && Device.type == Device.Type.TABLET) View.GONE
            else View.VISIBLE

        description?.let {
            it.text = collection.descriptionPlain
            it.visibility = if (it.text.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        trailerButton?.let {
            // A trailer id above zero shows the button; its click opens the trailer detail only
            // when the context is a HomeActivity, passing the id as a string as the second
            // argument.
            if (collection.trailerId > 0) {
                it.visibility = View.VISIBLE
                // The listener is set again on each bind, so it captures the collection currently
                // bound.
                it.setOnClickListener {
                    it.isEnabled = false
                    it.postDelayed({ it.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                    val context = itemView.context
                    if (context is HomeActivity)
                        context.navigateToFragment(
                            VideoDetailFragment.newInstanceForTrailer(collection.trailerId),
                            collection.trailerId.toString()
                        )
                }
            } else {
                it.visibility = View.GONE
            }
        }

        watchNowButton?.let {
            it.visibility = View.VISIBLE
            it.setText(R.string.featured_watch_now)
        }
        setupMyListButton(collection)

        // Collections never show the live badge or the schedule button, so both are hidden in case
        // this holder showed them for a video earlier.
        liveBadgeView?.visibility = View.GONE
        scheduleEventButton?.visibility = View.GONE
    }

    private fun bindVideo(video: VHXVideo, isContinueWatching: Boolean) {

        subtitle?.let {
            // Subtitle order: continue-watching rows show the parent name; featured phones with a
            // short description show it; featured live streams show the live description only when
            // ENDED and nothing otherwise; other featured videos show the duration; regular cells
            // get null.
            it.text = when {
                isContinueWatching -> video.parentName
                isFeaturedCell -> {
                    if (Device.type == Device.Type.PHONE && !video.shortDescription.isNullOrBlank()) {
                        video.shortDescription
                    } else if (video.isLiveStream) {
                        if (getLiveInfo(video)?.status == VHXVideoInfo.LiveStatus.ENDED) {
                            getLiveInfo(video)?.description
                        } else {
                            null
                        }
                    } else {
                        video.formattedDuration
                    }
                }
                else -> null
            }
            // Only featured cells hide a blank subtitle; regular cells leave it VISIBLE even when
            // empty.
            it.visibility = if (isFeaturedCell && it.text.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        description?.let {
            it.text = video.shortDescription
            it.visibility = if (it.text.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        trailerButton?.visibility = View.GONE
        setupMyListButton(video)

        // With live info the live setup decides the badge, buttons, duration and progress; without
        // it they are reset for an on-demand video.
        val liveInfo = getLiveInfo(video)
        if (liveInfo != null) {
            setupLiveInfo(video, liveInfo)
        }
        else {
            scheduleEventButton?.visibility = View.GONE
            liveBadgeView?.visibility = View.GONE
            watchNowButton?.let {
                it.visibility = View.VISIBLE
                it.setText(R.string.featured_watch_now)
            }

            duration?.let {
                // formatElapsedTime turns seconds into a clock string, for example 125 becomes
                // "02:05".
                it.text = DateUtils.formatElapsedTime(video.durationInSecs)
                it.visibility = View.VISIBLE
            }

            progressBar?.let {
                // With no play state the bar is set to 0; it is shown only in continue-watching
                // rows and kept INVISIBLE elsewhere so the layout keeps its space.
                it.progress = video.playState?.percentageViewed() ?: 0
                it.visibility = if (isContinueWatching) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    /**
     * The button is shown only to logged-in users, and its selected state mirrors current
     * membership in the list.
     */
    private fun setupMyListButton(listItem: VHXListItem){
        addToMyList?.let {
            it.visibility = if (VHXApplication.preferences.isLoggedIn) View.VISIBLE else View.GONE
            it.isSelected = MyListManager.isOnMyList(listItem)
            it.setOnClickListener {
                it.isEnabled = false
                it.postDelayed({ it.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                onMyListClicked(it, listItem)
            }
        }
    }

    /**
     * Selection is flipped before the request, and each failure path flips it back; which request
     * runs depends on MyListManager, not on the button state.
     */
    private fun onMyListClicked(button: View, listItem: VHXListItem) {
        button.isSelected = !button.isSelected
        if (MyListManager.isOnMyList(listItem)) {
            // Only the argument matching the item's type carries a URI; the other is null.
            RestClient.getApiServices().removeFromWatchlist((listItem as? VHXVideo)?.hmURI, (listItem as? VHXCollection)?.hmURI)
                .enqueue(object : LegacyCallback<ResponseBody>() {
                    override fun success(body: ResponseBody?, response: Response) {
                        // Only 204 counts as removed: the analytics event and the local removal
                        // run, without waiting for a database result, and any other code reverts
                        // the button.
                        val removed = response.code() == 204
                        if (removed) {
                            AnalyticsClient.sendMyListEvent(AnalyticsClient.Event.RM_MY_LIST, listItem.vhxId)
                            DBManager.removeItemFromCollection(listItem, MyListManager.MY_LIST_COLLECTION_FAKE_ID)
                        }
                        if (removed) {
                            VHXApplication.showToast(R.string.my_list_removed)
                        }
                        else {
                            VHXApplication.showToast(R.string.my_list_remove_failed)
                            button.isSelected = !button.isSelected
                        }
                    }

                    // A transport or conversion failure reverts the button the same way as a
                    // non-204 answer.
                    override fun failure(error: RetrofitError) {
                        VHXApplication.showToast(R.string.my_list_remove_failed)
                        button.isSelected = !button.isSelected
                    }
                })
        }
        else {
            // The map gets one key, video or collection, with a null URI sent as an empty string;
            // an item of neither type sends an empty map.
            val params = HashMap<String, String>()
            if (listItem is VHXVideo) {
                params["video"] = listItem.hmURI ?: ""
            } else if (listItem is VHXCollection) {
                params["collection"] = listItem.hmURI ?: ""
            }
            RestClient.getApiServices().addToWatchlist(params)
                .enqueue(object : LegacyCallback<ResponseBody>() {
                    override fun success(body: ResponseBody?, response: Response) {
                        // The local list is changed only after the server answers 204. The toast
                        // then depends on whether the local write succeeded; any other answer
                        // fails the add.
                        if (response.code() == 204) {
                            AnalyticsClient.sendMyListEvent(AnalyticsClient.Event.ADD_MY_LIST, listItem.vhxId)
                            DBManager.addItemToCollection(listItem, MyListManager.MY_LIST_COLLECTION_FAKE_ID, object : DBTransaction.DBResult<Void> {
                                // The button keeps its new state only if the local write reports
                                // success; otherwise it is flipped back.
                                override fun onResult(success: Boolean, result: Void?) {
                                    if (success) {
                                        VHXApplication.showToast(R.string.my_list_added)
                                    }
                                    else {
                                        VHXApplication.showToast(R.string.my_list_add_failed)
                                        button.isSelected = !button.isSelected
                                    }
                                }
                            })
                        } else {
                            VHXApplication.showToast(R.string.my_list_add_failed)
                            button.isSelected = !button.isSelected
                        }
                    }

                    override fun failure(error: RetrofitError) {
                        VHXApplication.showToast(R.string.my_list_add_failed)
                        button.isSelected = !button.isSelected
                    }
                })
        }
    }

    /**
     * Live items never show duration or progress; the badge label is cleared first so a label from
     * a previous bind does not remain.
     */
    private fun setupLiveInfo(video: VHXVideo, liveInfo: LiveInfo) {
        duration?.visibility = View.INVISIBLE

        progressBar?.visibility = View.INVISIBLE

        liveBadgeView?.let {
            it.label = null
            it.visibility = View.VISIBLE
            // The badge shows as live for STARTED and DISCONNECTED; every other status shows it as
            // not live.
            it.live = setOf(
                VHXVideoInfo.LiveStatus.STARTED,
                VHXVideoInfo.LiveStatus.DISCONNECTED
            ).contains(liveInfo.status)
        }

        // Regular cells get only the badge; the watch and schedule buttons change only in featured
        // cells.
        if (isFeaturedCell) {
            when (liveInfo.status) {
                VHXVideoInfo.LiveStatus.STARTED, VHXVideoInfo.LiveStatus.DISCONNECTED -> {
                    watchNowButton?.visibility = View.VISIBLE
                    watchNowButton?.setText(R.string.featured_watch_live)
                    scheduleEventButton?.visibility = View.GONE
                }
                VHXVideoInfo.LiveStatus.ENDED -> {
                    liveBadgeView?.label = liveBadgeView?.context?.getString(R.string.live_event_finished)
                    scheduleEventButton?.visibility = View.GONE
                    watchNowButton?.let {
                        it.visibility = View.VISIBLE
                        it.setText(R.string.featured_watch_now)
                    }
                }
                else -> {
                    // Any status other than STARTED, DISCONNECTED or ENDED shows the live
                    // description as the badge label and offers the schedule button instead of
                    // watch now.
                    liveBadgeView?.label = liveInfo.description
                    watchNowButton?.visibility = View.GONE

                    scheduleEventButton?.let {
                        it.visibility = View.VISIBLE
                        it.setOnClickListener {
                            it.isEnabled = false
                            it.postDelayed({ it.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                            // The calendar entry's description is built from the brand name and
                            // video name, and the intent from the live info is started in the
                            // button's own context.
                            val description = it.context.getString(R.string.live_schedule_event_description, Branded.name, video.name)
                            val calendarIntent = liveInfo.createCalendarIntent(video.name, description)
                            it.context.startActivity(calendarIntent)
                        }
                    }
                }
            }
        }
    }

    /**
     * The result is a whole percent, for example timecode 30 of duration 120 gives 25. The
     * fraction is truncated, not rounded; a zero duration gives 0.
     */
    private fun PlayState.percentageViewed(): Int = if (duration > 0) (timecode * 100f / duration).toInt() else 0

    fun bind(listItem: VHXListItem?, position: Int, isContinueWatching: Boolean) {
        // The position is stored before anything else so the click listeners report the row of the
        // current bind.
        rowPosition = position

        if (listItem != null) {
            title?.text = listItem.name
            lock?.visibility = if (listItem.hasLock()) View.VISIBLE else View.GONE

            // Transition names combine item id and row, so the same item in two rows gets distinct
            // names; position 0 gets none.
            if (position > 0) {
                ViewCompat.setTransitionName(thumb, "${listItem.vhxId}_row_$rowPosition")
            }

            // Featured cells load the large thumbnail and regular cells the list thumbnail, both
            // with a black placeholder.
            if (isFeaturedCell) {
                thumb?.loadImage(listItem.thumbnailLarge, R.drawable.black_placeholder)
            } else {
                thumb?.loadImage(listItem.listThumbnail, R.drawable.black_placeholder)
            }

            // An item that is neither a collection nor a video gets only the shared fields set
            // above.
            when (listItem) {
                is VHXCollection -> bindCollection(listItem)
                is VHXVideo -> bindVideo(listItem, isContinueWatching)
            }
        }
        else {
            // A null item changes only the thumbnail; the other views keep what they showed
            // before.
            thumb?.setImageResource(if (isFeaturedCell) R.drawable.black_placeholder else R.drawable.placeholder)
        }
    }

    /**
     * Only the image, title and overlays are reset; description, buttons and their listeners are
     * left as they were.
     */
    fun clear() {
        thumb?.setImageDrawable(null)
        title?.text = ""
        lock?.visibility = View.GONE
        subtitle?.visibility = View.INVISIBLE
        liveBadgeView?.visibility = View.INVISIBLE
        duration?.visibility = View.INVISIBLE
        progressBar?.visibility = View.INVISIBLE
    }

    companion object {
        const val FEATURED_ROW_INDEX = 0
    }
}
