package tv.vhx.util.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that keeps a 16:9 shape: its height follows its width, or its width its height.
 */
class AspectRatioImageView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    enum class AspectRatioConstraintBase { WIDTH, HEIGHT }

    var aspectRatioConstraintBase = AspectRatioConstraintBase.WIDTH
        set(value) {
            field = value
            // The new base takes effect at the next measure.
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super fills measuredWidth and measuredHeight, which are read below, so it must run
        // first.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // For example a width of 320 px gives a height of 180 px.
        when (aspectRatioConstraintBase) {
            AspectRatioConstraintBase.WIDTH -> setMeasuredDimension(measuredWidth, (measuredWidth / ASPECT_RATIO).toInt())
            // With HEIGHT, 180 px high gives 320 px wide.
            AspectRatioConstraintBase.HEIGHT -> setMeasuredDimension((measuredHeight * ASPECT_RATIO).toInt(), measuredHeight)
        }
    }

    companion object {
        private const val ASPECT_RATIO = 16f / 9f
    }
}
