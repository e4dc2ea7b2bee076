/*
 * Checks after every layout whether the text is cut short: either it needs more lines than
 * maxLines allows, or its last line ends in an ellipsis. Listeners are called only when that
 * answer differs from the last one. The remembered answer starts unknown, so the first layout with
 * text always notifies them.
 */
package tv.vhx.util.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view that tells its listeners whether its text is cut short (ellipsized) after each layout
 * that changes it.
 */
class EllipsizingTextView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    interface EllipsizeListener {
        fun ellipsizeStateChanged(ellipsized: Boolean)
    }

    private val ellipsizeListeners = mutableListOf<EllipsizeListener>()
    private var isEllipsized: Boolean? = null

    fun addEllipsizeListener(listener: EllipsizeListener) {
        ellipsizeListeners.add(listener)
    }

    fun removeEllipsizeListener(listener: EllipsizeListener) {
        ellipsizeListeners.remove(listener)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val layout = layout ?: return
        val lines = layout.lineCount
        // For example, maxLines 2 with a second line ellipsizing 12 characters gives true. No
        // layout lines at all gives false.
        val ellipsized = lines > maxLines || (lines > 0 && layout.getEllipsisCount(lines - 1) > 0)
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized
            // Iterates over a copy, so a listener may add or remove listeners during the callback.
            ellipsizeListeners.toList().forEach { it.ellipsizeStateChanged(ellipsized) }
        }
    }
}
