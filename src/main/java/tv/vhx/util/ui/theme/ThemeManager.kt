package tv.vhx.util.ui.theme

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat

/**
 * Values of the app's theme.
 */
object ThemeManager {

    /** The drawable the theme gives the attribute; null when it gives none. */
    fun getAttributeDrawable(context: Context, @AttrRes attr: Int): Drawable? {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true) || value.resourceId == 0) return null
        return ContextCompat.getDrawable(context, value.resourceId)
    }

    /** The colour of the icons on the action bar: the theme's control colour, white without one. */
    fun getActionBarTintColor(context: Context?): Int {
        val value = TypedValue()
        if (context == null || !context.theme.resolveAttribute(androidx.appcompat.R.attr.colorControlNormal, value, true)) return Color.WHITE
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }
}
