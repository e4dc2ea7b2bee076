/*
 * Handles a pick in the subtitle dialog. It maps the index to a track, applies it to any current
 * player, saves it per video, then closes the dialog.
 */
package tv.vhx.video

import android.content.Context
import android.content.DialogInterface

import com.valrebex.player.core.TextTrack

import tv.vhx.VHXApplication

class SubtitleTrackListener(private val textTracks: List<TextTrack>,
                            private val subList: List<CharSequence>,
                            private val videoId: Long,
                            private val context: Context,
                            private val controlsListener: VimeoPlayerControlsListener)  : (DialogInterface, Int) -> Unit {

    override fun invoke(dialog: DialogInterface, which: Int) {
        // The first choice has no track, so it clears the selection
        val textTrack = textTracks.getOrNull(which - 1)
        // For example, which = 2 picks textTracks[1], while which = 0 gives index -1 and a null id
        // that turns subtitles off.
        val trackId = textTrack?.id
        controlsListener.fragment.player?.let { player ->
            player.setSelectedTextTrackId(trackId)
        }
        // The choice is saved even when there is no player.
        VHXApplication.preferences.saveTextTrackId(videoId, trackId)
        dialog.dismiss()
    }}
