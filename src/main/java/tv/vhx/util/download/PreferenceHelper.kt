package tv.vhx.util.download

import android.content.Context
import tv.vhx.Preferences

/**
 * Download settings as the system download service needs them.
 */
object PreferenceHelper {
    /** Metered networks are allowed unless the user syncs over Wi-Fi only. */
    fun isLargeDataDownloadAllowed(context: Context): Boolean = !Preferences.with(context).isToSyncOverWifiOnly
}
