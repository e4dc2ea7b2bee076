package tv.vhx.api.models

/**
 * A HAL link.
 */
data class Link(val href: String)
