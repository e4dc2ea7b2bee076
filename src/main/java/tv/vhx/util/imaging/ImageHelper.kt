package tv.vhx.util.imaging

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Loads the app's images (thumbnails) from their URLs with Glide.
 */
object ImageHelper {

    /** Receives a loaded image as a drawable; null when it could not be loaded. */
    abstract class BitmapTarget(val context: Context) {
        abstract fun onBitmapLoaded(drawable: Drawable?)
    }

    fun load(view: ImageView?, url: String?) {
        view ?: return
        Glide.with(view.context).load(url).into(view)
    }

    fun load(target: BitmapTarget, url: String?) {
        Glide.with(target.context).load(url).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) = target.onBitmapLoaded(resource)
            override fun onLoadFailed(errorDrawable: Drawable?) = target.onBitmapLoaded(errorDrawable)
            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }
}
