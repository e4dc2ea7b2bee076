package tv.vhx.api.models

/**
 * The paging links of a list answer; the ones that don't apply are absent.
 */
data class ListLinks(
    val self: Link?,
    val first: Link?,
    val prev: Link?,
    val next: Link?,
    val last: Link?
)
