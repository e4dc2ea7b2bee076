package com.valrebex.player.controls

import androidx.appcompat.widget.AppCompatSeekBar

/**
 * How [VimeoPlayerControls] behave for one video: whether the next video plays by itself (with
 * the continuous-play popup), the seek bar outside the player that mirrors the inner one, which of
 * next/previous apply, and the texts shown for a live event that has not started or has finished.
 */
data class VimeoPlayerControlsConfig(
    val autoPlayEnabled: Boolean,
    val outerSeekBar: AppCompatSeekBar?,
    val isNextEnabled: Boolean,
    val isPreviousEnabled: Boolean,
    val liveEventNotStartedText: String,
    val liveEventFinishedText: String
)
