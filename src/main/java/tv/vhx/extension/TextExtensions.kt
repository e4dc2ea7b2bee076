package tv.vhx.extension

import android.util.Patterns

/**
 * True for text that has the form of an e-mail address.
 */
fun CharSequence?.isEmail(): Boolean = this != null && Patterns.EMAIL_ADDRESS.matcher(this).matches()
