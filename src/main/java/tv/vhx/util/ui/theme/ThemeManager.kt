package tv.vhx.util.ui.theme

import android.content.Context
import androidx.core.content.ContextCompat
import tv.vhx.R

/**
 * The app's theme colours.
 */
object ThemeManager {

    /** The brand's accent colour. */
    fun getAccentColor(context: Context?): Int =
            context?.let { ContextCompat.getColor(it, R.color.colorAccent) } ?: 0xFF1E88E5.toInt()
}
