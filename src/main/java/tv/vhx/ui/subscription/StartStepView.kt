/*
 * Builds the first subscription step, a menu of buttons, and reports the user's pick through
 * onSelectedOption as an Option value. createContentView inflates the layout, pins the step to the
 * bottom of its parent and lets the content shrink to its height. It then wires each button and
 * adjusts the texts and visibility in a fixed order: free trial, then AVOD, then sign-in-only.
 * Each later stage overrides the ones before it. Every click goes through onButtonPressed, which
 * maps the view id to an Option.
 */
package tv.vhx.ui.subscription

import android.content.Context
import androidx.core.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.setHtmlText
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.util.Branded
import tv.vhx.util.ui.WebViewActivity

class StartStepView : AbstractStepView {
    
    enum class Option {
        SUBSCRIBE,
        BROWSE,
        SIGN_IN,
        RESTORE,
        CONTACT
    }
    
    /**
     * Receives the chosen option; nothing is reported while this is null.
     */
    var onSelectedOption: ((Option) -> Unit)? = null
    
    private var subscribeButton: IconDescriptionButton? = null
    private var browseButton: IconDescriptionButton? = null
    private var termsTextView: TextView? = null
    private var restoreButton: View? = null
    private var signInButton: IconDescriptionButton? = null
    private var contactButton: TextView? = null
    
    
    // Constructor
    
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
    
    }
    
    
    // AbstractStepView
    
    override fun createContentView(container: ViewGroup?) {
        
        View.inflate(context, R.layout.subscription_start_layout, container)
    
        // The bottom rule is added only when the root view's layout params are RelativeLayout
        // params; any other kind of params leaves the root where it is.
        getStepRootView()?.let { rootView ->
            
            val rootViewLayoutParams = rootView.layoutParams as? RelativeLayout.LayoutParams
            rootViewLayoutParams?.let { params ->
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        }
            
        contentContainerView?.let { container ->
            container.layoutParams?.height = RelativeLayout.LayoutParams.WRAP_CONTENT
        }
        
        logoDrawable = ContextCompat.getDrawable(context, R.drawable.floating_logo)
        
        termsTextView = findViewById<TextView?>(R.id.start_terms_button)
        termsTextView?.let { textView ->
            
            val terms = context.getString(
                    R.string.subscription_account_tos,
                    WebViewActivity.getLaunchUri(Branded.termsOfServiceUrl),
                    WebViewActivity.getLaunchUri(Branded.privacyPolicyUrl)
            )
            textView.setHtmlText(terms)
        }
        
        contactButton = findViewById<TextView?>(R.id.start_contact_button)
        contactButton?.let { button ->
            
            button.setOnClickListener {
                
                // Each button is disabled for one second after a click, so a double tap reports
                // its option once. This same pattern repeats for every button below.
                button.isEnabled = false
                button.postDelayed({ button.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                onButtonPressed(button.id)
            }                
        }
        
        subscribeButton = findViewById<IconDescriptionButton>(R.id.start_subscribe_button)
        subscribeButton?.let { button ->
            
            button.setOnClickListener {
                
                button.isEnabled = false
                button.postDelayed({ button.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                onButtonPressed(button.id)
            }
        }
        
        browseButton = findViewById<IconDescriptionButton>(R.id.start_browse_button)
        browseButton?.let { button ->
            
            button.setOnClickListener {
                
                button.isEnabled = false
                button.postDelayed({ button.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                onButtonPressed(button.id)
            }
        }
        
        restoreButton = findViewById<View>(R.id.start_restore_button)
        restoreButton?.let { button ->
            
            button.setOnClickListener {
                
                button.isEnabled = false
                button.postDelayed({ button.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                onButtonPressed(button.id)
            }
        }
        
        val isWhiteLabel = Branded.signInOnly
        // Sign-in-only builds use a different view id for the sign-in button. Only the chosen view
        // gets a listener and is made visible; the other is left as the layout declares it.
        val signInButtonId = if (isWhiteLabel) {
            R.id.start_sign_in_only_sign_in_button
        } else {
            R.id.start_sign_in_button
        }
        
        signInButton = findViewById<IconDescriptionButton?>(signInButtonId)
        signInButton?.let { button ->
            
            button.setOnClickListener {
    
                button.isEnabled = false
                button.postDelayed({ button.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                onButtonPressed(button.id)
            }
                
            button.visibility = View.VISIBLE
        }
        
        // A trial counts if either plan has a positive length. For example, monthly 0 and yearly 7
        // gives true, so the layout's title stays. Only when both are 0 or less does the title
        // change to the plain subscribe text.
        val hasFreeTrial = Branded.svodMonthlyFreeTrialLength > 0 || Branded.svodYearlyFreeTrialLength > 0
        if (!hasFreeTrial) {
            subscribeButton?.setTitle(context.getString(R.string.subscription_subscribe))
        }
        
        val prefs = VHXApplication.preferences
        if (!prefs.isAVODEnabled()) {
            titleTextView.text = context.getString(R.string.subscription_title, context.getString(R.string.app_name))
            descriptionTextView.text = context.getString(R.string.subscription_description)
        } else {
            // The AVOD branch runs after the free-trial check, so its create-free-account title
            // wins over the subscribe title set there.
            titleTextView.text = context.getString(R.string.avod_title, context.getString(R.string.app_name))
            descriptionTextView.text = context.getString(R.string.avod_description)
            subscribeButton?.setTitle(context.getString(R.string.avod_create_free_account))
            restoreButton?.visibility = View.GONE
            termsTextView?.visibility = View.VISIBLE
            contactButton?.visibility = View.VISIBLE
        }
        
        // This block runs last, so its description replaces either one set above. Restore stays
        // visible only when restoring purchases is allowed. Terms become INVISIBLE rather than
        // GONE, so they still take up their space.
        if (Branded.signInOnly) {
            descriptionTextView.text = context.getString(R.string.account_sign_in_only_description)
            subscribeButton?.visibility = View.GONE
            if (!Branded.allowRestoringPurchases) {
                restoreButton?.visibility = View.GONE
            }
            termsTextView?.visibility = View.INVISIBLE
        }
    }
    
    fun isBrowseOptionVisible(): Boolean {
        
        // This returns false when the button is missing, and also when it is INVISIBLE as well as
        // GONE.
        return browseButton?.visibility == View.VISIBLE
    }
    
    fun setBrowseOptionVisible(value: Boolean) {
        
        browseButton?.visibility = if (value) View.VISIBLE else View.GONE
    }
    
    internal fun onButtonPressed(viewId: Int) {
        
        val option = when (viewId) {
            R.id.start_subscribe_button -> Option.SUBSCRIBE
            R.id.start_browse_button -> Option.BROWSE
            R.id.start_restore_button -> Option.RESTORE
            R.id.start_contact_button -> Option.CONTACT
            else -> Option.SIGN_IN
        }
        
        onSelectedOption?.invoke(option)
    }
}
