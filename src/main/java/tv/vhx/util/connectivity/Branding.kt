package tv.vhx.util.connectivity

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView
import tv.vhx.R

/**
 * The brand's look for the network error view, as its resources set it.
 */
class BrandingManager(private val context: Context) {

    class Value(val value: String)

    class Branding(val background: Value)

    /** An empty background value keeps the layout's own colour. */
    fun getBranding() = Branding(Value(context.getString(R.string.branding_background)))
}

/** Text sizes by use. */
sealed class Font(val sizeSp: Float) {
    sealed class Usage(sizeSp: Float) : Font(sizeSp) {
        /**
         * Sizes are in sp, so they follow the user's font scale.
         */
        object TEXT_P3 : Usage(14f)

        sealed class Button(sizeSp: Float) : Usage(sizeSp) {
            object BUTTON_SECONDARY : Button(14f)
        }
    }
}

/**
 * style is a Typeface style constant passed to setTypeface.
 */
enum class FontWeight(val style: Int) {
    REGULAR(Typeface.NORMAL),
    BOLD(Typeface.BOLD)
}

/** Sets the text in the size of its use and the given weight. */
fun TextView.setTypeFaceBranding(text: String, usage: Font.Usage, weight: FontWeight = FontWeight.BOLD) {
    this.text = text
    setTextSize(TypedValue.COMPLEX_UNIT_SP, usage.sizeSp)
    // Passing the current typeface keeps its family and changes only the style.
    setTypeface(typeface, weight.style)
}
