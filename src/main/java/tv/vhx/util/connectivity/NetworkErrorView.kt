package tv.vhx.util.connectivity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Color
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import tv.vhx.R

/**
 * Displays the network errors met in request callbacks.
 * It can display either a network error or a loading prompt.
 * Important note: in order to make this layout detectable by the activity, its children elements
 * ids must have the same name than the layout.
 */
class NetworkErrorView : ConstraintLayout {


    /* * * * * * * * * * * *
     * Users
     * * * * * * * * * * * */

    var retryButtonCallback: (() -> Unit)? = null


    /* * * * * * * * * * * *
     * Life-cycle
     * * * * * * * * * * * */

    @JvmOverloads constructor(context: Context, attributeSet: AttributeSet?= null) : super(context, attributeSet)

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Layout previews in the IDE skip setup, since the child views and branding lookup are not
        // available there.
        if (isInEditMode) return

        // Runs only after inflation, because the children looked up in setup do not exist until
        // then.
        setup()
    }


    /* * * * * * * * * * * *
     * Child elements
     * * * * * * * * * * * */

    lateinit var errorLayout: Group
    lateinit var loadingProgress: View
    lateinit var label: TextView
    lateinit var retryButton: Button

    private lateinit var brandingManager: BrandingManager


    /* * * * * * * * * * * *
     * Exposed methods
     * * * * * * * * * * * */

    fun showError(show : Boolean, animate : Boolean = true) {
        // A fade still running ends first when showing: a fade-out then counts as hidden (its end
        // hides the group), and a fade-in cut short starts again.
        if (show) errorLayout.animate().cancel()
        // Check state
        val isShown = errorLayout.visibility == View.VISIBLE && (!show || errorLayout.alpha == 1f)
        // A call for the state already reached does nothing.
        if (show == isShown) return

        if (animate) {
            if (show) {
                // Shown at zero alpha first, so the fade-in starts from transparent instead of
                // popping in.
                errorLayout.visibility = View.VISIBLE
                errorLayout.alpha = 0f
            }

            val alpha = if (show) 1f else 0f
            errorLayout.animate()
                .alpha(alpha)
                .setDuration(ANIMATION_DURATION)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        // The listener captures this call's show flag, so a later call replaces
                        // the listener before its own animation runs.
                        if (!show) {
                            // Hidden only after the fade-out ends, so the group stays laid out
                            // while it animates.
                            errorLayout.visibility = View.GONE
                        }
                    }
                })
        }else {
            // Without animation the change is immediate, and no listener is set.
            errorLayout.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /** The delayed hide of the loading prompt, which a later show cancels. */
    private val hideLoading = Runnable { loadingProgress.visibility = View.GONE }

    fun showLoading(show : Boolean) {
        // A show cancels a hide still waiting, so the prompt stays up for the new request.
        if (show) loadingProgress.removeCallbacks(hideLoading)
        // Check state
        val isShown = loadingProgress.visibility == View.VISIBLE
        // A hide request while already hidden is ignored, so no second delayed hide is queued.
        if (show == isShown) return

        if (show) {
            loadingProgress.visibility = View.VISIBLE
        }else {
            // Keeps the loading prompt displayed for a minimum duration
            loadingProgress.postDelayed(hideLoading, MINIMUM_LOADING_DURATION)
        }

    }


    /* * * * * * * * * * * *
     * Setup
     * * * * * * * * * * * */

    private fun setup() {
        // Views must be found first, because the steps after this one use the lateinit fields.
        findViews()
        setupRetryButton()
        setupErrorLabel()
        setupBranding()
        retryButton.setOnClickListener { retryButtonCallback?.invoke() }
    }

    private fun findViews() {
        this.retryButton = this.findViewById(R.id.internet_error_retry_button)
        this.label = this.findViewById(R.id.internet_error_information)
        this.errorLayout = this.findViewById(R.id.internet_error_group)
        this.loadingProgress = this.findViewById(R.id.loading_progress_view)
    }

    private fun setupErrorLabel() {
        val labelText = context.getString(R.string.internet_error)

        this.label.setTypeFaceBranding(labelText, Font.Usage.TEXT_P3, FontWeight.REGULAR)
    }

    private fun setupRetryButton() {
        val buttonText = context.getString(R.string.internet_error_retry)
        this.retryButton.setTypeFaceBranding(buttonText, Font.Usage.Button.BUTTON_SECONDARY)
    }

    private fun setupBranding() {
        this.brandingManager = BrandingManager(context)
        val branding = brandingManager.getBranding()

        // None for the default branding
        if(branding.background.value.isEmpty()) return

        // A malformed color string is logged and the default background is kept.
        try {
            val color = Color.parseColor(branding.background.value)
            errorLayout.setBackgroundColor(color)
        } catch (e: Exception) {
            Log.e("VHX", e.message)
        }
    }
}

/**
 * Fade duration in milliseconds.
 */
private const val ANIMATION_DURATION = 200L
/**
 * Milliseconds the loading prompt stays up after a hide request.
 */
private const val MINIMUM_LOADING_DURATION = 2000L
