package tv.vhx.util

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import tv.vhx.VHXApplication

/**
 * What kind of device the app runs on, and how it is connected.
 */
object Device {

    enum class Type { PHONE, TABLET, TV }

    /** A TV by its UI mode, a tablet from 600dp of smallest width, else a phone. */
    val type: Type
        get() {
            val context = VHXApplication.context
            // The configuration's UI mode, which UiModeManager.currentModeType also reports.
            return when {
                // The mask keeps only the type bits of uiMode and drops the night-mode bits before
                // the comparison.
                context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> Type.TV
                // TV is checked first, so a large TV screen is never reported as a tablet.
                context.resources.configuration.smallestScreenWidthDp >= 600 -> Type.TABLET
                else -> Type.PHONE
            }
        }

    /**
     * False with no active network. The internet capability means the network should reach the
     * internet, not that it was tested.
     */
    val hasNetworkAccess: Boolean
        get() = capabilities()?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    fun isUsingWifi(): Boolean = capabilities()?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    /**
     * One of the Configuration.ORIENTATION_ constants.
     */
    fun getScreenOrientation(context: Context): Int = context.resources.configuration.orientation

    private fun capabilities(): NetworkCapabilities? {
        val manager = VHXApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null result reads as no access and no Wi-Fi in both callers.
        return manager.getNetworkCapabilities(manager.activeNetwork)
    }
}
