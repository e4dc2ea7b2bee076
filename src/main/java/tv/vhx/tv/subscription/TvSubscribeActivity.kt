package tv.vhx.tv.subscription

/**
 * Intent extra keys, prefixed with the activity name to keep them apart from other extras.
 */
internal const val SOURCE_EXTRA = "TvSubscribeActivity.source"

internal const val LOGGED_IN_EXTRA = "TvSubscribeActivity.logged"

/**
 * Hosts the TV subscribe flow's guided steps.
 */
class TvSubscribeActivity : androidx.fragment.app.FragmentActivity()
