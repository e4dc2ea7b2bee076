package com.valrebex.player.core

import com.google.android.exoplayer2.Format

import java.util.Locale

/**
 * Builds the [TextTrack] items out of [Format] data.
 */
object TextTrackFactory {

    private const val CC_SUFFIX = "CC"

    /**
     * Return a list of [TextTrack] built out of the provided [List] of native [Format].
     *
     * @param closedCaptions The [Format] list used to instantiate the [TextTrack] items.
     *
     * @return a list of [TextTrack].
     */
    fun parseCloseCaptions(closedCaptions: List<Format>): List<TextTrack> {
        // Capacity matches the input, so the list never grows; an empty input gives an empty
        // result.
        val closedCaptionsResult = ArrayList<TextTrack>(closedCaptions.size)
        closedCaptions.forEachIndexed { index, format ->
            val vimeoTextTrack = if (closedCaptions.size > 1) {
                TextTrack(
                    id = format.id,
                    // Without a language, fall back to a one-based "CC n" label.
                    displayName = if (format.language == null) "CC ${index + 1}" else format.language + " [CC]",
                    format = format
                )
            } else {
                TextTrack(
                    id = format.id,
                    displayName = CC_SUFFIX,
                    format = format
                )
            }
            closedCaptionsResult.add(vimeoTextTrack)
        }
        return closedCaptionsResult
    }

    /**
     * Return a list of [TextTrack] built out of the provided [List] of [Format].
     *
     * @param subtitles The [Format] list used to instantiate the [TextTrack] items.
     *
     * @return a list of [TextTrack].
     */
    fun parseSubtitles(subtitles: List<Format>): List<TextTrack> {
        val subtitlesResult = ArrayList<TextTrack>(subtitles.size)
        // The index is unused here, so subtitle labels never depend on position, and two tracks in
        // the same language get the same display name.
        subtitles.forEachIndexed { _, format ->
            // Short values are treated as language codes and resolved to an English display name;
            // a subtitle with neither a name nor a language gets an empty one.
            val language = format.language?.takeIf { it.length > 3 }
                ?: Locale(format.language.orEmpty()).getDisplayLanguage(Locale.US)
            subtitlesResult.add(
                TextTrack(
                    id = format.id,
                    displayName = language,
                    format = format
                )
            )
        }
        return subtitlesResult
    }
}
