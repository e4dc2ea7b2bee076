package tv.vhx.tablet

import tv.vhx.home.HomeActivity

/**
 * The home shell on tablets; its screens pick their tablet layouts themselves.
 */
class HomeTabletActivity : HomeActivity()
