package tv.vhx.extension

import tv.vhx.model.PlayState

/**
 * For example, 30 of 120 viewed gives 25; the fraction is truncated, and a zero duration gives 0.
 */
val PlayState.percentageViewed: Int
    get() = if (duration > 0) (timecode * 100f / duration).toInt() else 0
