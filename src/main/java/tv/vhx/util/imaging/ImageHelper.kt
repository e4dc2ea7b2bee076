package tv.vhx.util.imaging

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import tv.vhx.R

/**
 * Loads images into views through Glide, with a placeholder shown until (and unless) they arrive.
 */
object ImageHelper {

    /**
     * A null view does nothing; a null url leaves the placeholder. The listener hears the load's
     * end, a failure included.
     */
    @JvmOverloads
    fun load(view: ImageView?, url: String?, @DrawableRes placeholder: Int = R.drawable.placeholder,
             requestListener: RequestListener<Drawable>? = null) {
        if (view == null) return
        Glide.with(view)
                .load(url)
                .placeholder(placeholder)
                .error(placeholder)
                .listener(requestListener)
                .into(view)
    }
}

/**
 * Loads the url into this view, showing the placeholder until it arrives or when it fails.
 */
fun ImageView.loadImage(url: String?, @DrawableRes placeholder: Int) = ImageHelper.load(this, url, placeholder)
