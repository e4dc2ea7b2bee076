package tv.vhx.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dates as the screens show them, in the device's locale and time zone.
 */
object DateUtils {

    /** "Mar 5, 2018"; "" for no date. */
    fun getFormattedDate(date: Date?): String =
        date?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(it) } ?: ""

    /** "Mar 5, 8:30 PM", or with the month's full name. */
    fun getFormattedDateTime(date: Date, isLongMonth: Boolean = false): String =
        SimpleDateFormat(if (isLongMonth) "MMMM d, h:mm a" else "MMM d, h:mm a", Locale.getDefault()).format(date)
}
