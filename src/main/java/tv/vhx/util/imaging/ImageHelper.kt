package tv.vhx.util.imaging

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import tv.vhx.R

/**
 * Loads remote images into views through Glide, with a placeholder while loading or when the
 * url is missing.
 */
object ImageHelper {

    /** A target that receives the loaded image, or null when it fails. */
    abstract class BitmapTarget(val context: Context) : CustomTarget<Drawable>() {
        abstract fun onBitmapLoaded(bitmapDrawable: Drawable?)

        /**
         * Both outcomes go to onBitmapLoaded, with null meaning a failed load.
         */
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) = onBitmapLoaded(resource)

        override fun onLoadFailed(errorDrawable: Drawable?) = onBitmapLoaded(null)

        override fun onLoadCleared(placeholder: Drawable?) {}
    }

    fun load(view: ImageView?, url: String?, @DrawableRes placeholder: Int = R.drawable.placeholder,
             requestListener: RequestListener<Drawable>? = null) {
        if (view == null) return
        // A null or blank url shows the placeholder at once, with no request made.
        if (url.isNullOrBlank()) {
            view.setImageResource(placeholder)
            return
        }
        // Glide.with(view) ties the load to the view's lifecycle. The placeholder also stands in
        // when the load fails.
        Glide.with(view).load(url).placeholder(placeholder).error(placeholder).listener(requestListener).into(view)
    }

    fun load(target: BitmapTarget, url: String?) {
        // Unlike the view overload, a null url goes to Glide, which reports a failure, so
        // onBitmapLoaded gets null.
        Glide.with(target.context).load(url).into(target)
    }

    /** The url is the item's blurred image, as the server makes it. */
    fun loadBlurred(target: BitmapTarget, url: String?) {
        // The image is loaded as given, and any blur comes with it.
        Glide.with(target.context).load(url).into(target)
    }
}

/** Loads the url into this view, with the placeholder while loading or when it fails. */
fun ImageView.loadImage(url: String?, @DrawableRes placeholder: Int) = ImageHelper.load(this, url, placeholder)
