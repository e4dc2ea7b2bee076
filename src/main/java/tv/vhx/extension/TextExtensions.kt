package tv.vhx.extension

import android.util.Patterns

/**
 * True for text that has the form of an e-mail address.
 */
fun CharSequence?.isEmail(): Boolean = this != null && Patterns.EMAIL_ADDRESS.matcher(this).matches()

/** The text read as HTML. */
fun String.toHtml(): android.text.Spanned =
        androidx.core.text.HtmlCompat.fromHtml(this, androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY)
