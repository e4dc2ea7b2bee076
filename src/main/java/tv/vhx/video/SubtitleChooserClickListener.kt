/*
 * Adapts a subtitle-chooser dialog click to the wrapped SubtitleTrackListener, passing the dialog
 * and the chosen index through unchanged.
 */
package tv.vhx.video

import android.content.Context
import android.content.DialogInterface

class SubtitleChooserClickListener(private val chooserIndex: Int,
                                   private val onClickListener: SubtitleTrackListener,
                                   private val subList: List<CharSequence>,
                                   private val videoId: Long,
                                   private val context: Context,
                                   private val controlsListener: VimeoPlayerControlsListener) : (DialogInterface, Int) -> Unit {

    /**
     * Selection, saving and dismissal all happen in the delegate, so nothing else is handled here.
     */
    override fun invoke(dialog: DialogInterface, which: Int) {
        onClickListener.invoke(dialog, which)
    }
}
