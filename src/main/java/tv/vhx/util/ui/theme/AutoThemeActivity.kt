package tv.vhx.util.ui.theme

import tv.vhx.BaseActivity

/**
 * Base of the activities that take the app's theme from the manifest (the brand's colours), such
 * as the in-app purchase host.
 */
abstract class AutoThemeActivity : BaseActivity()
