package tv.vhx.util.imaging

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import tv.vhx.R

/**
 * Loads remote images into views through Glide, with a placeholder while loading or when the
 * url is missing.
 */
object ImageHelper {

    fun load(view: ImageView?, url: String?, @DrawableRes placeholder: Int = R.drawable.placeholder,
             requestListener: RequestListener<Drawable>? = null) {
        if (view == null) return
        if (url.isNullOrBlank()) {
            view.setImageResource(placeholder)
            return
        }
        Glide.with(view).load(url).placeholder(placeholder).error(placeholder).listener(requestListener).into(view)
    }
}
