package tv.vhx.util.ui.theme

import android.graphics.Color

object ThemeManager {

    /** Black on a light background, white on a dark one. */
    fun getTextColor(backgroundColor: Int): Int {
        val luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor) + 0.114 * Color.blue(backgroundColor)) / 255
        return if (luminance > 0.5) Color.BLACK else Color.WHITE
    }
}
