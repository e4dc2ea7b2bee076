package tv.vhx.lists

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.model.VHXListItem
import tv.vhx.model.VHXOfflineVideo
import tv.vhx.util.download.DLManager
import tv.vhx.watchlist.MyListManager

/**
 * Signature of functions that handle [OptionsPopupMenu.Option] selection
 */
typealias ItemSelectedListener = (OptionsPopupMenu.Option<*>) -> Unit

/**
 * Popup menu with various actions for a VHXListItem
 * @param context Context
 * @param vhxListItem the item the menu was invoked for
 * @param anchor view which the menu will be anchored to
 * @param options Set of actions the menu provides. Defaults to all possible actions
 */
@SuppressLint("RestrictedApi")
class OptionsPopupMenu(private val context: Context,
                       val vhxListItem: VHXListItem,
                       anchor: View,
                       options: List<Option<*>> = Companion.all) {

    /**
     * Various supported actions of [OptionsPopupMenu]
     */
    sealed class Option<in T>(val id: Int, val categoryOrder: Int) {
        /**
         * Valid [MyList] values are:
         * 	"True", "Remove"
         * 	"False", "Add"
         */
        object MyList : Option<Boolean>(R.id.options_popup_my_list, 100) {
            override fun getMenuOption(valueOrNull: Boolean?): MenuOption {
                return if (valueOrNull == true) {
                    MenuOption(R.drawable.ic_watchlist_on, VHXApplication.getString(R.string.my_list_remove))
                } else {
                    MenuOption(R.drawable.ic_watchlist_off, VHXApplication.getString(R.string.my_list_add))
                }
            }
        }

        /**
         * Valid [Download] values are:
         * 	"Stopped", "Download"
         * 	"Downloading", "Stop"
         * 	"Downloaded", "Remove"
         * 	"Waiting for WiFi", "Waiting for WiFi"
         */
        object Download : Option<VHXOfflineVideo>(R.id.options_popup_download, 101) {
            /**
             * Checks run in order, so a stopped video shows "download" even if its status is
             * STATUS_SUCCESSFUL, and STATUS_SUCCESSFUL wins over waiting-for-WiFi.
             */
            override fun getMenuOption(valueOrNull: VHXOfflineVideo?): MenuOption {
                if (valueOrNull != null) {
                    val status = DLManager.getStatus(VHXApplication.context, valueOrNull)
                    return if (valueOrNull.isStopped) {
                        MenuOption(R.drawable.ic_sync_down, VHXApplication.getString(R.string.up_next_download))
                    } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        MenuOption(R.drawable.ic_sync_remove, VHXApplication.getString(R.string.up_next_remove))
                    } else if (valueOrNull.isWaitingWifi) {
                        MenuOption(R.drawable.ic_sync_wifi, VHXApplication.getString(R.string.up_next_wifi))
                    } else {
                        MenuOption(R.drawable.ic_sync_stop, VHXApplication.getString(R.string.up_next_stop))
                    }
                }
                // A null video means nothing is queued or stored, so the default is the download
                // action.
                return MenuOption(R.drawable.ic_sync_down, VHXApplication.getString(R.string.up_next_download))
            }
        }

        /**
         * Nothing? admits only null, so Share can never be given a value.
         */
        object Share : Option<Nothing?>(R.id.options_popup_share, 102) {
            override fun getMenuOption(valueOrNull: Nothing?): MenuOption {
                return MenuOption(R.drawable.ic_share, VHXApplication.getString(R.string.up_next_share))
            }
        }

        /**
         * The default null lets options that need no value, such as Share, be built without an
         * argument.
         */
        abstract fun getMenuOption(valueOrNull: T? = null): MenuOption

        data class MenuOption(val iconResourceId: Int, val title: String)
    }

    companion object {
        /**
         * Lazy so the Option objects are fully set up before the list is built.
         */
        val all by lazy { listOf(Option.MyList, Option.Download, Option.Share) }
        val onlyShare by lazy { listOf(Option.Share) }
        /**
         * Declared type widens the list to Option<*> so it can be passed as the options argument.
         */
        val noDownload: List<Option<*>> by lazy { listOf(Option.MyList, Option.Share) }
    }

    private val builder: MenuBuilder = MenuBuilder(context)
    private val helper: MenuPopupHelper = MenuPopupHelper(context, builder, anchor)

    init {
        // Add each option to the builder. If the option needs a value to instantiate menu values,
        // the vhxListItem is used to find the value.
        options.forEach { option ->
            var menuOption: Option.MenuOption = when (option) {
                is Option.MyList -> option.getMenuOption(MyListManager.isOnMyList(vhxListItem))
                is Option.Download -> option.getMenuOption(DLManager.getOfflineVideoForId(context, vhxListItem.vhxId))
                is Option.Share -> option.getMenuOption()
            }
            // categoryOrder sorts the items, so MyList (100), Download (101) and Share (102)
            // appear in that order whatever the list order is.
            builder.rootMenu.add(Menu.NONE, option.id, option.categoryOrder, menuOption.title)
                    .setIcon(menuOption.iconResourceId)
        }

        // Setup a callback to handle item selection
        builder.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder?, item: MenuItem?): Boolean {
                // A null item or an unknown id falls through, yet true is still returned, so the
                // selection counts as handled.
                when (item?.itemId) {
                    Option.MyList.id -> {
                        // The listener is read when an item is selected, so one assigned after
                        // construction but before a click is still used.
                        itemSelectedListener?.invoke(Option.MyList)
                    }
                    Option.Download.id -> {
                        itemSelectedListener?.invoke(Option.Download)
                    }
                    Option.Share.id -> {
                        itemSelectedListener?.invoke(Option.Share)
                    }
                }
                return true
            }

            override fun onMenuModeChange(menu: MenuBuilder?) = Unit
        })

        // Setup to show icons for each menu item
        helper.setForceShowIcon(true)
    }

    /**
     * Assign or retrieve a listener to be invoked when a menu item is selected
     */
    var itemSelectedListener: ItemSelectedListener? = null

    fun show() {
        this.helper.show()
    }

    fun dismiss() {
        // Dismissing only while showing makes repeated calls harmless.
        if (this.helper.isShowing) {
            this.helper.dismiss()
        }
    }
}
