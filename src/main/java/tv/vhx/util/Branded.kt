/*
 * Reads every setting from the app's resources each time it is accessed, so nothing is cached. The
 * terms, privacy and password-help links are all built on website, so they change with it.
 */
package tv.vhx.util

import android.graphics.Color
import android.net.Uri
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The site this build is made for, as its resources (res/values/branded.xml) set it.
 */
object Branded {
    val id: Long get() = VHXApplication.res.getInteger(R.integer.branded_id).toLong()
    val name: String get() = VHXApplication.getString(R.string.branded_name)
    val website: String get() = VHXApplication.getString(R.string.branded_website)
    /**
     * Color.parseColor throws IllegalArgumentException when the resource string is not a colour it
     * recognises, such as "#RRGGBB" or "#AARRGGBB".
     */
    val actionBarColor: Int get() = Color.parseColor(VHXApplication.getString(R.string.branded_color))
    val hideSeries: Boolean get() = VHXApplication.getBoolean(R.bool.branded_hide_series)
    val hideMovies: Boolean get() = VHXApplication.getBoolean(R.bool.branded_hide_movies)
    val signInOnly: Boolean get() = VHXApplication.getBoolean(R.bool.branded_sign_in_only)
    val hasPassword: Boolean get() = VHXApplication.getBoolean(R.bool.branded_has_password)
    val allowRestoringPurchases: Boolean get() = VHXApplication.getBoolean(R.bool.branded_allow_restoring_purchases)
    val termsOfServiceUrl: String get() = "$website/tos"
    val privacyPolicyUrl: String get() = "$website/privacy"
    val supportEmail: String get() = VHXApplication.getString(R.string.feedback_email)
    val svodMonthlyFreeTrialLength: Int get() = VHXApplication.res.getInteger(R.integer.branded_monthly_free_trial_days)
    val svodYearlyFreeTrialLength: Int get() = VHXApplication.res.getInteger(R.integer.branded_yearly_free_trial_days)
    val monthlySubscriptionId: String get() = VHXApplication.getString(R.string.monthly_id)
    val yearlySubscriptionId: String get() = VHXApplication.getString(R.string.yearly_id)

    /**
     * Uri.encode percent-escapes the address so it stays one query value; for example "a+b@c"
     * becomes "a%2Bb%40c".
     */
    fun forgotPasswordUrlForEmail(email: String): String =
        "$website/login/help?email=" + Uri.encode(email)
}
