/*
 * Carries one track's playback data, every field with a default, and makes trackID alone its
 * identity, so equal ids mean equal tracks.
 */
package tv.vhx.video.playback

import com.valrebex.player.core.Subtitle

/**
 * Playback information for a single track.
 */
data class TrackInfo(
    val trackID: Long = 0,
    val trackURI: String? = null,
    val adURI: String? = null,
    val initialTimecode: Long = 0,
    val quality: String? = null,
    val mimeType: String? = null,
    val subtitles: List<Subtitle> = ArrayList(),
    val trackTitle: String? = null,
    val trackDescription: String? = null,
    val trackDuration: Long = 0,
    val trackThumbnailURL: String? = null,
    val trackAccentColor: String? = null,
    val isLiveStream: Boolean = false
) {
    /**
     * Only trackID is compared: two instances that differ in URI, title or timecode are still
     * equal, so a set or map keeps just one of them.
     */
    override fun equals(other: Any?): Boolean {
        if (other is TrackInfo) {
            return other.trackID == trackID
        } else {
            return false
        }
    }

    // Must agree with equals, which only compares trackID.
    override fun hashCode(): Int {
        return trackID.hashCode()
    }
}
