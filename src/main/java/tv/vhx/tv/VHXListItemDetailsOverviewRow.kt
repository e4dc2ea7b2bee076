/*
 * Builds the action buttons for a details overview row about one list item, keeping them in a
 * SparseArrayObjectAdapter keyed by action id. setOptionVisibility builds a localized Action for a
 * known id and adds or removes it. notifyActionsChanged recomputes trailer, my-list, read-more and
 * DASH-toggle visibility from the item type and app preferences, then signals the adapter. Once
 * that first pass has run, changing showReadMore triggers another full pass.
 */
package tv.vhx.tv

import android.content.Context
import androidx.leanback.widget.Action
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.SparseArrayObjectAdapter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.model.VHXListItem
import tv.vhx.model.VHXVideo
import tv.vhx.watchlist.MyListManager

internal class VHXListItemDetailsOverviewRow(rowId: Long = ROW_ID, val context: Context, val vhxListItem: VHXListItem) : DetailsOverviewRow(vhxListItem) {

    /**
     * Before the first notifyActionsChanged call, setting this only stores the value; the next
     * pass picks it up.
     */
    var showReadMore: Boolean = false
        set(value) {
            field = value

            if (didActionsGotNotified) {
                notifyActionsChanged()
            }
        }

    var didActionsGotNotified = false

    init {
        id = rowId
        // A sparse adapter keeps entries sorted by key, so the ACTION_* values decide the button
        // order.
        actionsAdapter = SparseArrayObjectAdapter()
    }


    /**
     * Ids outside the companion's ACTION_* constants return early and leave the adapter untouched.
     */
    fun setOptionVisibility(option: Long, visible: Boolean) {
        val label: Action
        when (option) {
            ACTION_CONTINUE_WATCHING -> label = Action(option, context.getString(R.string.tv_continue_watching_button))
            ACTION_START_WATCHING -> label = Action(option, context.getString(R.string.tv_start_watching))
            ACTION_PLAY_TRAILER -> {
                label = if (vhxListItem is VHXVideo)
                    Action(option, context.getString(R.string.action_play))
                else
                    Action(option, context.getString(R.string.collection_trailer_title))
            }
            ACTION_READ_MORE -> label = Action(ACTION_READ_MORE, context.getString(R.string.tv_read_more))
            ACTION_TOGGLE_MY_LIST -> {
                // The label reflects membership at call time, so the action must be rebuilt after
                // the list changes.
                val isOnMyList = MyListManager.isOnMyList(vhxListItem)

                label = if (isOnMyList)
                    Action(option, context.getString(R.string.tv_my_list_remove))
                else
                    Action(option, context.getString(R.string.tv_my_list_add))
            }
            ACTION_FORCE_DASH -> if (VHXApplication.preferences.forceDash)
                label = Action(ACTION_FORCE_DASH, "Use Default") // TODO translate
            else
                label = Action(ACTION_FORCE_DASH, "Force DASH") // TODO translate
            else -> return
        }

        // set replaces any Action already stored at this key, so calling this again refreshes the
        // label in place.
        if (visible) {
            (actionsAdapter as? SparseArrayObjectAdapter)?.set(option.toInt(), label)
        } else {
            (actionsAdapter as? SparseArrayObjectAdapter)?.clear(option.toInt())
        }
    }

    fun notifyActionsChanged() {
        // Continue and start watching are not handled in this pass; callers must show or hide them
        // through setOptionVisibility.
        setOptionVisibility(ACTION_PLAY_TRAILER, vhxListItem is VHXVideo)
        setOptionVisibility(ACTION_TOGGLE_MY_LIST, VHXApplication.preferences.isLoggedIn)
        setOptionVisibility(ACTION_READ_MORE, showReadMore)
        setOptionVisibility(ACTION_FORCE_DASH, VHXApplication.isQA)
        (actionsAdapter as? SparseArrayObjectAdapter)?.notifyArrayItemRangeChanged(0, actionsAdapter?.size() ?: 0)
        // From here on, showReadMore updates rebuild the actions immediately.
        didActionsGotNotified = true
    }

    companion object {
        const val ROW_ID = -776L

        /**
         * These ids are both Action ids and adapter keys.
         */
        const val ACTION_CONTINUE_WATCHING = 1L
        const val ACTION_START_WATCHING = 2L
        const val ACTION_PLAY_TRAILER = 3L
        const val ACTION_READ_MORE = 4L
        const val ACTION_TOGGLE_MY_LIST = 5L
        const val ACTION_FORCE_DASH = 6L
    }

}
