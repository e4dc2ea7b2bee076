package com.valrebex.player.core

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.util.MimeTypes

/**
 * A text track the viewer can pick: a side-loaded subtitle or a closed caption carried in the
 * stream. [id] is the id of its [Format], which [VimeoVideoPlayer.setSelectedTextTrackId] takes.
 */
class TextTrack(val id: String?, displayName: String, val format: Format) {

    /** The name shown to the viewer. */
    val name: String = displayName

    /** True for CEA-608/708 captions carried in the video stream. */
    val isClosedCaption: Boolean
        get() = format.sampleMimeType == MimeTypes.APPLICATION_CEA608 || format.sampleMimeType == MimeTypes.APPLICATION_CEA708
}
