package tv.vhx.permission

import tv.vhx.VHXApplication
import tv.vhx.model.VHXListItem
import tv.vhx.model.VHXVideo

/**
 * Who may watch what: a signed-in user may watch the catalogue, anyone may watch free videos.
 */
object PermissionManager {

    fun hasPermission(): Boolean = VHXApplication.preferences.isLoggedIn

    fun hasPermission(item: VHXListItem?): Boolean = hasPermission() || (item as? VHXVideo)?.isFree == true
}
