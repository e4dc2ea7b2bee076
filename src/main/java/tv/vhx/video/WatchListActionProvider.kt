/*
 * Turns an action-bar image into a toggle that adds the current video to the user's list or
 * removes it from the list. Each tap flips the view's selected state at once. A 500 ms debounce
 * then passes only the last tap on, where the shown state is compared with MyListManager and an
 * add or remove request fixes the final state from the response. Without permission, the state is
 * reset and a Forbidden action goes to the listener. onCreateActionView must run before any tap or
 * any use of `selected`, because it assigns `view`.
 */
package tv.vhx.video

import android.content.Context
import androidx.core.view.ActionProvider
import android.view.View
import android.widget.ImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.ResponseBody
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.ApiServices
import tv.vhx.api.DBManager
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.legacy.retrofit.RetrofitError
import tv.vhx.extension.debugLog
import tv.vhx.model.VHXCollection
import tv.vhx.model.VHXListItem
import tv.vhx.model.VHXVideo
import tv.vhx.permission.PermissionManager
import tv.vhx.util.db.DBTransaction
import tv.vhx.watchlist.MyListManager

class WatchListActionProvider(context: Context) : ActionProvider(context) {

    /**
     * Carries one event per tap; the subscription in init is its only consumer.
     */
    private val publisher = PublishSubject.create<View>()
    private lateinit var view: ImageView
    private lateinit var onActionListener: (VHXVideoActionBar.Action) -> Unit
    var video: VHXVideo? = null

    /**
     * Reads and writes the action view directly, so it fails if used before onCreateActionView has
     * assigned `view`.
     */
    var selected: Boolean
        get() = view.isSelected
        set(value) {
            view.isSelected = value
        }

    init {
        // The toggle in doOnEach happens before the debounce, so every tap gives instant feedback.
        // With three quick taps the state goes false, true, false, true, and only the last event
        // reaches onNext, which sees `selected` as true.
        publisher
            .doOnEach {
                if (PermissionManager.hasPermission()) {
                    view.isSelected = !view.isSelected
                }
            }
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    debugLog("WatchlistActionProvider: ${it.message}")
                },
                onNext = {
                    if (PermissionManager.hasPermission()) {
                        // Taps before a video is set are dropped here, after the view has already
                        // been toggled.
                        val video = video ?: return@subscribeBy
                        val item: VHXListItem = video
                        val onMyList = MyListManager.isOnMyList(item)

                        // Compares the state the user wants with the stored list. If they already
                        // agree, for example after two taps that return to the start, no branch
                        // matches and no request is sent.
                        when {
                            !view.isSelected && onMyList -> {
                                val apiServices: ApiServices = RestClient.getApiServices()
                                // `item` always comes from a VHXVideo here, so the collection
                                // argument is always null.
                                apiServices.removeFromWatchlist((item as? VHXVideo)?.hmURI, (item as? VHXCollection)?.hmURI)
                                    .enqueue(object : LegacyCallback<ResponseBody>() {
                                        override fun success(body: ResponseBody?, response: Response) {
                                            // Only a 204 counts as a removal. Any other success
                                            // code keeps the item and reselects the view.
                                            val removed = response.code() == 204
                                            if (removed) {
                                                AnalyticsClient.sendMyListEvent(AnalyticsClient.Event.RM_MY_LIST, item.vhxId)
                                                DBManager.removeItemFromCollection(item, MyListManager.MY_LIST_COLLECTION_FAKE_ID)
                                            }
                                            if (removed) {
                                                VHXApplication.showToast(R.string.my_list_removed)
                                            } else {
                                                VHXApplication.showToast(R.string.my_list_remove_failed)
                                            }
                                            view.isSelected = !removed
                                        }

                                        override fun failure(error: RetrofitError) {
                                            VHXApplication.showToast(R.string.my_list_remove_failed)
                                            // The item is still stored, so the view goes back to
                                            // selected.
                                            view.isSelected = true
                                        }
                                    })
                            }
                            view.isSelected && !onMyList -> {
                                // The add endpoint takes a map keyed by item type rather than
                                // separate arguments.
                                val params = HashMap<String, String>()
                                if (item is VHXVideo) {
                                    params["video"] = item.hmURI ?: ""
                                } else if (item is VHXCollection) {
                                    params["collection"] = item.hmURI ?: ""
                                }
                                RestClient.getApiServices().addToWatchlist(params)
                                    .enqueue(object : LegacyCallback<ResponseBody>() {
                                        override fun success(body: ResponseBody?, response: Response) {
                                            if (response.code() == 204) {
                                                AnalyticsClient.sendMyListEvent(AnalyticsClient.Event.ADD_MY_LIST, item.vhxId)
                                                // The local copy of the list is changed only after
                                                // the server confirms, and the view's final state
                                                // follows the database result rather than the HTTP
                                                // result.
                                                DBManager.addItemToCollection(item, MyListManager.MY_LIST_COLLECTION_FAKE_ID, object : DBTransaction.DBResult<Void> {
                                                    override fun onResult(success: Boolean, result: Void?) {
                                                        if (success) {
                                                            VHXApplication.showToast(R.string.my_list_added)
                                                        } else {
                                                            VHXApplication.showToast(R.string.my_list_add_failed)
                                                        }
                                                        view.isSelected = success
                                                    }
                                                })
                                            }
                                        }

                                        override fun failure(error: RetrofitError) {
                                            VHXApplication.showToast(R.string.my_list_add_failed)
                                            // The add failed, so the view is cleared to match the
                                            // unchanged list.
                                            view.isSelected = false
                                        }
                                    })
                            }
                        }
                    } else {
                        // doOnEach skipped the toggle without permission, but this sync still
                        // corrects any state left by earlier taps.
                        video?.let {
                           view.isSelected = MyListManager.isOnMyList(it)
                        }
                        // `onActionListener` is lateinit, so setOnActionListener must be called
                        // before a tap arrives without permission.
                        onActionListener(VHXVideoActionBar.Action.Forbidden(VHXVideoActionBar.Action.Forbidden.Target.WATCH_LIST))
                    }
                }
            )
    }

    override fun onCreateActionView(): View {
        val actionView = ImageView(context).apply {
            setImageResource(R.drawable.my_list_button_light)
        }
        actionView.setOnClickListener {
            // Blocks clicks for one second on top of the debounce, which limits how fast taps
            // reach the publisher.
            actionView.isEnabled = false
            actionView.postDelayed({
                actionView.isEnabled = true
            }, TimeUnit.SECONDS.toMillis(1))
            onPerformDefaultAction()
        }
        view = actionView
        return actionView
    }

    override fun onPerformDefaultAction(): Boolean {
        // Both menu-driven default actions and direct clicks feed the same stream, so they share
        // the debounce and the request logic.
        publisher.onNext(view)
        return true
    }

    fun setOnActionListener(onActionListener: (VHXVideoActionBar.Action) -> Unit) {
        this.onActionListener = onActionListener
    }
}
