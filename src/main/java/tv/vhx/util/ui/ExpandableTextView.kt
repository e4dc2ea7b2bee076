package tv.vhx.util.ui

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import tv.vhx.extension.toHtml

/**
 * A description that shows its first lines and expands to the whole text on a tap (a second tap
 * collapses it again), unless it is set always expanded.
 */
class ExpandableTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatTextView(context, attrs) {

    private var alwaysExpanded = false
    /**
     * The lines shown when collapsed, as last set through setMaxLines.
     */
    private var collapsedLines = 2
    private var expanded = false

    init {
        // Makes links in the HTML description tappable.
        movementMethod = LinkMovementMethod.getInstance()
        setOnClickListener {
            if (!alwaysExpanded) {
                expanded = !expanded
                // The call goes to super so that collapsedLines keeps its count; the override
                // would store Int.MAX_VALUE in it.
                super.setMaxLines(if (expanded) Int.MAX_VALUE else collapsedLines)
            }
        }
    }

    override fun setMaxLines(maxLines: Int) {
        // Stored even while expanded, so collapsing returns to it.
        collapsedLines = maxLines
        super.setMaxLines(if (alwaysExpanded || expanded) Int.MAX_VALUE else maxLines)
    }

    fun setAlwaysExpanded(alwaysExpanded: Boolean) {
        this.alwaysExpanded = alwaysExpanded
        super.setMaxLines(if (alwaysExpanded || expanded) Int.MAX_VALUE else collapsedLines)
    }

    fun setDescriptionHtml(html: String) {
        text = html.toHtml()
    }
}
