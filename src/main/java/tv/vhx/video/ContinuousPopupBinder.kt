/*
 * Fills the continuous-playback popup from a fetched video. It acts as the callback for an API
 * result, sets the title and thumbnail, and registers a countdown listener that rewrites the
 * description each time the remaining time changes.
 */
package tv.vhx.video

import com.valrebex.player.controls.ContinuousPopupView

import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiResult
import tv.vhx.extension.toHtml
import tv.vhx.model.VHXVideo
import tv.vhx.util.imaging.ImageHelper

class ContinuousPopupBinder(private val controlsListener: VimeoPlayerControlsListener,
                            private val continuousPopupView: ContinuousPopupView) : (VimeoOTTApiResult<VHXVideo>) -> Unit  {
    override fun invoke(result: VimeoOTTApiResult<VHXVideo>) {
        // A result without a value leaves the popup untouched.
        result.value?.let { video ->
            continuousPopupView.title = video.name
            ImageHelper.load(continuousPopupView.thumbnailImageView, video.thumbnailSmall)
            // The description is rebuilt on every tick, with a bold count and plural; with no
            // attached activity the tick is skipped and the old text stays.
            continuousPopupView.setOnRemainingTimeUpdatedListener { timeLeft ->
                controlsListener.fragment.activity?.let { activity ->
                    continuousPopupView.descriptionTextView.text = activity.resources.getString(R.string.continuous_playback_title)
                            .format("<strong>$timeLeft ${activity.resources.getQuantityString(R.plurals.seconds, timeLeft)}</strong>")
                            .toHtml()
                }
            }
        }
    }
}
