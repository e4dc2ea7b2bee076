package tv.vhx.util.ui.theme

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import tv.vhx.R

/**
 * The app's theme colours.
 */
object ThemeManager {

    /** The brand's accent colour. */
    fun getAccentColor(context: Context?): Int =
            context?.let { ContextCompat.getColor(it, R.color.colorAccent) } ?: 0xFF1E88E5.toInt()

    /** Black on a light background, white on a dark one. */
    fun getTextColor(backgroundColor: Int): Int {
        val luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor) + 0.114 * Color.blue(backgroundColor)) / 255
        return if (luminance > 0.5) Color.BLACK else Color.WHITE
    }
}
