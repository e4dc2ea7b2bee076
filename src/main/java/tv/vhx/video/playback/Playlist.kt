package tv.vhx.video.playback

import tv.vhx.model.VHXListItem

/**
 * The items to play one after another.
 */
class Playlist(val items: List<VHXListItem>?)
