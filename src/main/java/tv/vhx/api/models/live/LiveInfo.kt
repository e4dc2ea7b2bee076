package tv.vhx.api.models.live

import android.content.Intent
import android.provider.CalendarContract
import com.valrebex.player.vhx.model.VHXVideoInfo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.model.VHXListItem
import tv.vhx.model.VHXVideo
import tv.vhx.util.DateUtils
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The live state of a live video: its status, when it is scheduled and the texts that tell it.
 */
class LiveInfo(val status: VHXVideoInfo.LiveStatus, val scheduledAt: Date?) {

    /** "Live event finished" once ended, "Scheduled for <date>" before it starts. */
    val description: String?
        get() = when (status) {
            VHXVideoInfo.LiveStatus.ENDED -> VHXApplication.getString(R.string.live_event_finished)
            // The date is appended straight after the string, so any space between them must be in
            // the string itself. With no date, the text reads not started.
            VHXVideoInfo.LiveStatus.PENDING -> scheduledAt
                ?.let { VHXApplication.getString(R.string.live_event_scheduled_for) + DateUtils.getFormattedDateTime(it) }
                ?: VHXApplication.getString(R.string.live_event_not_started)
            else -> null
        }

    /** The card's second line: "Live now" while it runs, else the description. */
    val cardSubtitle: String?
        get() = when (status) {
            // A disconnected stream still counts as running, so the card keeps its live text.
            VHXVideoInfo.LiveStatus.STARTED, VHXVideoInfo.LiveStatus.DISCONNECTED -> VHXApplication.getString(R.string.featured_watch_live)
            else -> description
        }

    /** An insert into the calendar at the scheduled time, an hour long. */
    fun createCalendarIntent(title: String, description: String): Intent {
        // With no scheduled time the event begins now. The end is always 3,600,000 ms after the
        // begin.
        val begin = (scheduledAt ?: Date()).time
        return Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.Events.DESCRIPTION, description)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, begin + TimeUnit.HOURS.toMillis(1))
    }
}

/**
 * The live info of a live video; null for anything else.
 */
fun getLiveInfo(item: VHXListItem): LiveInfo? =
    (item as? VHXVideo)?.takeIf { it.isLiveStream }
        ?.let { LiveInfo(VHXVideoInfo.LiveStatus.fromString(it.liveStatus), it.scheduledAt) }
