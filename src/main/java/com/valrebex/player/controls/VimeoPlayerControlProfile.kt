package com.valrebex.player.controls

/**
 * The control set: [DEFAULT] for the inline player, [FIXED_FULLSCREEN] for a player that only
 * shows fullscreen (a trailer), which has no fullscreen toggle.
 */
enum class VimeoPlayerControlProfile {
    DEFAULT,
    /**
     * Makes setProfile hide the fullscreen button; DEFAULT shows it.
     */
    FIXED_FULLSCREEN
}
