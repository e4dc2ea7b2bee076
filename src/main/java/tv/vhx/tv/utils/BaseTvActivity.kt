package tv.vhx.tv.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.leanback.app.BackgroundManager
import tv.vhx.util.imaging.ImageHelper

/**
 * Shows the default color at once and swaps in the blurred image only if it loads.
 */
internal fun BackgroundManager.loadImage(context: Context, url: String?, defaultColor: Int = Color.DKGRAY) {
    this.drawable = ColorDrawable(defaultColor)

    val target = object : ImageHelper.BitmapTarget(context) {
        override fun onBitmapLoaded(bitmapDrawable: Drawable?) {
            // The load is asynchronous, so the manager may have detached by the time the bitmap
            // arrives.
            if (this@loadImage.isAttached) {
                bitmapDrawable?.let {
                    this@loadImage.drawable = it
                }
            }
        }
    }

    ImageHelper.loadBlurred(target, url)
}
