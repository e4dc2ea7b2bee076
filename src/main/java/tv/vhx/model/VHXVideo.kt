/*
 * Maps a video from the API's JSON through Gson and keeps a flattened copy in a local
 * ActiveAndroid table. Nested JSON objects (links, tracks, embedded, metadata, advertising,
 * duration) live only on the parsed instance; store() copies their values into column fields,
 * stores subtitles, files and play state with this video as owner, writes order rows, and then
 * calls the superclass store. Display strings come from durationInSecs through the companion's
 * getFormattedDuration. The lazy strings cache their first result, so reading them on a freshly
 * parsed object before store() fills durationInSecs caches the zero-duration result.
 */
package tv.vhx.model

import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.google.gson.annotations.SerializedName
import com.valrebex.player.vhx.model.VHXVideoInfo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.DBManager
import tv.vhx.util.DateUtils
import java.util.Date
import java.util.concurrent.TimeUnit

@Table(name = "VHXVideo")
class VHXVideo : VHXListItem() {

  /**
   * Not a column, so it is not saved; store() copies it into name when name is blank.
   */
  @SerializedName("title")
  var title: String? = null

  @Column(name = "status")
  @SerializedName("status")
  var status: String? = null

  @Column(name = "uri")
  var uri: String? = null

  @Column(name = "hmURI")
  var hmURI: String? = null

  /**
   * Filled in store() from the thumbnail's isDefault flag, or false when there is no thumbnail.
   */
  @Column(name = "thumbnail_isDefault")
  private var thumbnail_isDefault: Boolean = false

  /**
   * JSON-only; store() copies its seconds into durationInSecs and its formatted text into
   * duration_formatted.
   */
  @SerializedName("duration")
  private val duration: InnerObject? = null

  /**
   * Whole seconds, 0 when the JSON has no duration; only this class can set it.
   */
  @Column(name = "duration_seconds")
  var durationInSecs: Long = 0
    private set
  @Column(name = "duration_formatted")
  private var duration_formatted: String? = null

  @Column(name = "isDrmEnabled")
  @SerializedName("is_drm_enabled")
  var isDrmEnabled: Boolean = false

  @Column(name = "isFree")
  @SerializedName("is_free")
  var isFree: Boolean = false

  @Column(name = "shortDescription")
  @SerializedName("short_description")
  var shortDescription: String? = null

  @Column(name = "isCommentingEnabled")
  @SerializedName("is_commenting_enabled")
  var isCommentingEnabled: Boolean = false

  @Column(name = "filesCount")
  @SerializedName("files_count")
  var filesCount: Int = 0

  @Column(name = "subtitles_count")
  @SerializedName("subtitles_count")
  var subtitles_count: Int = 0

  /**
   * This and the following nested objects are not columns, so their values reach the table only
   * through the fields store() fills from them.
   */
  @SerializedName("_links")
  private val _links: Links? = null

  @SerializedName("tracks")
  private val tracks: InnerObject? = null

  @SerializedName("_embedded")
  private val _embedded: InnerObject? = null

  @SerializedName("metadata")
  private val metadata: Metadata? = null

  // Ads
  @SerializedName("advertising")
  private val advertising: InnerObject? = null

  @Column(name = "links_site")
  private var links_site: String? = null

  @Column(name = "links_files")
  private var links_files: String? = null

  @Column(name = "video_page")
  var video_page: String? = null

  /**
   * The saved value wins; when it is null, the getter falls back to the playlist, then series,
   * then movie name in metadata.
   */
  @Column(name = "parent_name")
  var parentName: String? = null
    get() {
      var name = field
      if (name == null && metadata != null) {
        name = metadata.playlistName
        if (name == null) {
          name = metadata.seriesName
        }
        if (name == null) {
          name = metadata.movieName
        }
      }
      return name
    }

  @Column(name = "episode_number")
  var episode_number: Int = 0

  /**
   * getDuration() gives milliseconds, which is the unit getFormattedDuration expects.
   */
  val formattedDuration: String? by lazy {
    getFormattedDuration(getDuration())
  }

  /**
   * With hide_date_added set, this is only the duration, or "" when there is none. Otherwise it is
   * the duration and date joined by a bullet, or the date alone when the duration is null.
   */
  val formattedDurationAndDate: String by lazy {
    var formattedDate: String = DateUtils.getFormattedDate(createdAt)
    if (VHXApplication.getBoolean(R.bool.hide_date_added)) {
      formattedDate = formattedDuration ?: ""
    } else {
      formattedDuration?.run {
        formattedDate = "$this • $formattedDate"
      }
    }
    formattedDate
  }

  @Column(name = "ads_keywords")
  var adsKeywords: String? = null

  @Column(name = "ad_url")
  var adUrl: String? = null

  @Column(name = "isLiveVideo")
  @SerializedName("live_video")
  var isLiveStream: Boolean = false

  @Column(name = "liveStatus")
  @SerializedName("live_status")
  var liveStatus: String? = null

  @Column(name = "scheduledAt")
  @SerializedName("scheduled_at")
  var scheduledAt: Date? = null

  /**
   * Null without a play state; otherwise the play state's duration minus its timecode goes through
   * getFormattedDuration, which reads that difference as milliseconds.
   */
  val formattedDurationLeft: String?
    get() = playState?.let {
      VHXApplication.res.getString(R.string.duration_left, getFormattedDuration(it.duration - it.timecode))
    }

  /**
   * An embedded play state takes precedence; otherwise it is looked up in the database by vhxId.
   */
  val playState: PlayState?
    get() {
      return _embedded?.playState ?: DBManager.get(PlayState::class.java, vhxId)
    }

  /**
   * The collection the video is an episode of (its season), as the API embeds it; null for other
   * videos.
   */
  val collection: VHXCollection?
    get() = _embedded?.collection

  /**
   * True for a live stream whose status maps to anything other than ENDED.
   */
  fun isLiveOrPending(): Boolean {
    return isLiveStream && VHXVideoInfo.LiveStatus.fromString(liveStatus) != VHXVideoInfo.LiveStatus.ENDED
  }

  override fun store() {

    // An item owner always gets an order row, but a collection owner gets one only for positions 0
    // to 49; position 50 and above records no playlist order.
    if (_owner is VHXItem) {
      VHXItemOrder(_owner.vhxId, vhxId, position).store()
    } else if (position < 50 && _owner is VHXCollection) {
      VHXPlaylistOrder(_owner.vhxId, vhxId, position).store()
    }

    // Keeps an existing non-blank name and falls back to the JSON title only when name is blank.
    if (name.isBlank() && title != null) {
      name = title!!
    }

    thumbnail_isDefault = thumbnail?.isDefault ?: false

    // Link objects are flattened to their href strings; a missing link leaves the column null.
    hmURI = _links?.self?.href

    links_site = _links?.site?.href
    links_files = _links?.files?.href
    video_page = _links?.video_page?.href

    // Store subtitles
    tracks?.subtitles?.run {
      // The owner is set before each child's store() so the saved row points back to this video.
      forEach {
        it.owner = this@VHXVideo
        it.store()
      }
    }

    // Store video files
    _embedded?.videoFiles?.run {
      forEach {
        it.owner = this@VHXVideo
        it.store()
      }
    }

    // Store play state
    _embedded?.playState?.run {
      store()
    }

    // Overwrites the saved duration with 0 when this instance carries no duration object.
    durationInSecs = duration?.seconds ?: 0L
    duration_formatted = duration?.formatted

    // Uses the same precedence as the parentName getter, and it overwrites the saved value even
    // when every name is null.
    parentName = metadata?.playlistName ?: metadata?.seriesName ?: metadata?.movieName

    adUrl = advertising?.links?.tag?.href

    // Runs last so the superclass saves the row after every column field above has been filled.
    super.store()
  }

  /**
   * Example: durationInSecs 90 gives 90000.
   */
  fun getDuration(): Long {
    return TimeUnit.SECONDS.toMillis(durationInSecs)
  }

  /**
   * Compares only a subset of the fields, after the superclass's own equality check.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    if (!super.equals(other)) return false

    other as VHXVideo

    if (title != other.title) return false
    if (status != other.status) return false
    if (uri != other.uri) return false
    if (durationInSecs != other.durationInSecs) return false
    if (isDrmEnabled != other.isDrmEnabled) return false
    if (isFree != other.isFree) return false
    if (shortDescription != other.shortDescription) return false
    if (isCommentingEnabled != other.isCommentingEnabled) return false
    if (filesCount != other.filesCount) return false
    if (subtitles_count != other.subtitles_count) return false
    if (duration != other.duration) return false
    if (episode_number != other.episode_number) return false
    if (adsKeywords != other.adsKeywords) return false
    if (isLiveStream != other.isLiveStream) return false
    if (liveStatus != other.liveStatus) return false
    if (scheduledAt != other.scheduledAt) return false

    return true
  }

  override fun hashCode(): Int {
    // Folds the superclass hash and each field into the result with the usual multiplier of 31,
    // and uses 0 for nulls.
    var result = super.hashCode()
    result = 31 * result + (title?.hashCode() ?: 0)
    result = 31 * result + (status?.hashCode() ?: 0)
    result = 31 * result + (uri?.hashCode() ?: 0)
    result = 31 * result + (hmURI?.hashCode() ?: 0)
    result = 31 * result + (duration_formatted?.hashCode() ?: 0)
    result = 31 * result + thumbnail_isDefault.hashCode()
    result = 31 * result + durationInSecs.hashCode()
    result = 31 * result + isDrmEnabled.hashCode()
    result = 31 * result + isFree.hashCode()
    result = 31 * result + (shortDescription?.hashCode() ?: 0)
    result = 31 * result + isCommentingEnabled.hashCode()
    result = 31 * result + filesCount.hashCode()
    result = 31 * result + subtitles_count.hashCode()
    result = 31 * result + (_links?.hashCode() ?: 0)
    result = 31 * result + (tracks?.hashCode() ?: 0)
    result = 31 * result + (_embedded?.hashCode() ?: 0)
    result = 31 * result + (duration?.hashCode() ?: 0)
    result = 31 * result + (metadata?.hashCode() ?: 0)
    result = 31 * result + (advertising?.hashCode() ?: 0)
    result = 31 * result + (links_site?.hashCode() ?: 0)
    result = 31 * result + (links_files?.hashCode() ?: 0)
    result = 31 * result + (video_page?.hashCode() ?: 0)
    result = 31 * result + episode_number.hashCode()
    result = 31 * result + (adsKeywords?.hashCode() ?: 0)
    result = 31 * result + (adUrl?.hashCode() ?: 0)
    result = 31 * result + isLiveStream.hashCode()
    result = 31 * result + (liveStatus?.hashCode() ?: 0)
    result = 31 * result + (scheduledAt?.hashCode() ?: 0)
    return result
  }

  /**
   * One shape is reused for the duration, tracks, embedded and advertising objects; each use reads
   * only the fields it needs.
   */
  inner class InnerObject {

    @SerializedName("kind")
    val kind: String? = null

    @SerializedName("label")
    val label: String? = null

    @SerializedName("color")
    val color: String? = null

    @SerializedName("seconds")
    val seconds: Long = 0
    @SerializedName("formatted")
    val formatted: String? = null

    @SerializedName("files")
    val videoFiles: List<VHXVideoFile>? = null

    @SerializedName("subtitles")
    val subtitles: List<VHXSubtitle>? = null

    @SerializedName("_links")
    val links: Links? = null

    @SerializedName("play_state")
    val playState: PlayState? = null

    @SerializedName("collection")
    val collection: VHXCollection? = null
  }

  /**
   * Each entry wraps a single href; store() reads only those hrefs.
   */
  inner class Links {
    @SerializedName("self")
    val self: Link? = null

    @SerializedName("site")
    val site: Link? = null

    @SerializedName("files")
    val files: Link? = null

    @SerializedName("tag")
    val tag: Link? = null

    @SerializedName("video_page")
    val video_page: Link? = null
  }

  inner class Link {
    @SerializedName("href")
    val href: String? = null
  }

  /**
   * Parent names in the order the JSON gives them; the parentName getter and store() read them as
   * playlist, series, then movie.
   */
  inner class Metadata {
    @SerializedName("series_name")
    val seriesName: String? = null

    @SerializedName("movie_name")
    val movieName: String? = null

    @SerializedName("playlist_name")
    val playlistName: String? = null
  }

  companion object {

    /**
     * The zero-seconds text, formatted through the same resource that getFormattedDuration uses
     * for short durations.
     */
    val unknownDuration: String
      get() = VHXApplication.res.getString(R.string.duration_seconds, 0)

    /**
     * Takes milliseconds and shows only the largest units. Example: 3,900,000 ms gives 3900
     * seconds, 65 minutes and 1 hour, so minutesWithoutHours is 5 and the result is the
     * hours-and-minutes string with 1 and 5.
     */
    fun getFormattedDuration(duration: Long): String? {
      val seconds = TimeUnit.MILLISECONDS.toSeconds(duration)
      val minutes = TimeUnit.MILLISECONDS.toMinutes(duration)
      val hours = TimeUnit.MILLISECONDS.toHours(duration)

      // The minutes left over after whole hours, e.g. 65 minutes becomes 5.
      val minutesWithoutHours = minutes % 60

      // Anything under 1000 ms rounds down to 0 seconds and yields null.
      return if (seconds <= 0) {
        null
      } else if (minutes == 0L) {
        VHXApplication.res.getString(R.string.duration_seconds, seconds)
      } else if (hours == 0L) {
        // Leftover seconds are dropped here, so 630,000 ms shows as 10 minutes.
        VHXApplication.res.getString(R.string.duration_minutes, minutes)
      } else if (minutesWithoutHours == 0L) {
        // Whole hours such as 7,200,000 ms show as just 2 hours.
        VHXApplication.res.getString(R.string.duration_hours, hours)
      } else {
        VHXApplication.res.getString(R.string.duration_hours_and_minutes, hours, minutesWithoutHours)
      }
    }
  }
}
