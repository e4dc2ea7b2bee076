/*
 * Resets a video's play state. It sends 0 with the player's duration, which is null without a
 * player, to the API, then zeroes the fragment's initial time.
 */
package tv.vhx.video

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.BrandedManager
import tv.vhx.model.VHXVideo

class VideoPlayStateUpdater(private val controlsListener: VimeoPlayerControlsListener,
                            private val video: VHXVideo) : Runnable {

    override fun run() {
        VimeoOTTApiClient.product(BrandedManager.brandedProduct).video(video).updatePlayState(0, controlsListener.fragment.player?.videoDuration)
        controlsListener.fragment.initialTime = 0
    }
}
