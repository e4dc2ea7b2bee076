package tv.vhx.util.imaging

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Loads the catalogue's images with Glide.
 */
object ImageHelper {

    /** A target that receives the loaded image, or null when it fails. */
    abstract class BitmapTarget(val context: Context) : CustomTarget<Drawable>() {
        abstract fun onBitmapLoaded(bitmapDrawable: Drawable?)

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) = onBitmapLoaded(resource)

        override fun onLoadFailed(errorDrawable: Drawable?) = onBitmapLoaded(null)

        override fun onLoadCleared(placeholder: Drawable?) {}
    }

    fun load(view: ImageView, url: String?) {
        Glide.with(view).load(url).into(view)
    }

    /** The url is the item's blurred image, as the server makes it. */
    fun loadBlurred(target: BitmapTarget, url: String?) {
        Glide.with(target.context).load(url).into(target)
    }
}
