package com.valrebex.player.live

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.vhx.model.VHXVideoInfo

/**
 * Creates a [VHXLiveStreamManager] for this player and loads the [VHXVideoInfo] with it.
 */
fun VimeoVideoPlayer.loadVHXLiveVideo(
    videoInfo: VHXVideoInfo,
    buildPlaybackInfoCallback:((vhxVideoInfo: VHXVideoInfo) -> PlaybackInfo)? = null,
    messageHandler: ((event: VHXLiveStreamManager.LiveEvent) -> Unit)? = null
): VHXLiveStreamManager {
    // Create the manager.
    val vhxLiveStreamManager = VHXLiveStreamManager(this, messageHandler)
    // Set before loadVHXVideo, which may read the callback right away to build the PlaybackInfo.
    vhxLiveStreamManager.onBuildingPlaybackInfo = buildPlaybackInfoCallback
    // Set the listener on the player to begin listening for events.
    addVideoPlayerListener(vhxLiveStreamManager)
    // Now we trigger the actual loading of the video.
    vhxLiveStreamManager.loadVHXVideo(videoInfo)
    // Return whatever was created to the caller.
    return vhxLiveStreamManager
}
