/*
 * Builds the sign-in step, which collects an email address and passes it to onDoneWithEmail.
 * createContentView inflates the layout, fills the field with the stored email, and wires the
 * field's callbacks so the continue button stays enabled only while the text is an email. A button
 * tap and the keyboard's done action both go through onButtonPressed. For a valid email it saves
 * the address and fires the callback; otherwise it asks the field to validate.
 */
package tv.vhx.ui.subscription

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.TimeUnit
import tv.vhx.Preferences
import tv.vhx.R
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.isEmail
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor

class SignInStepView : AbstractStepView {
    
    /**
     * Runs only after the email has been written to Preferences.
     */
    var onDoneWithEmail: ((String) -> Unit)? = null
    
    var emailField: LineEditText? = null
    var continueButton: View? = null
    
    
    // Constructor
    
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
    
    }
    
    
    // AbstractStepView
    
    override fun createContentView(container: ViewGroup?) {
        
        View.inflate(context, R.layout.subscription_signin_layout, container)
        
        continueButton = findViewById(R.id.signin_continue)
        continueButton?.let { button ->
            
            button.setOnClickListener {
                
                // Disabling the button for one second drops quick repeat taps, so one press fires
                // the callback once.
                button.isEnabled = false
                button.postDelayed({ button.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                
                onButtonPressed(button)
            }
        }
        
        val emailField = findViewById<LineEditText>(R.id.signin_email)
        emailField?.let { emailField ->
            
            getStepRootView()?.let { rootView ->
                rootView.dismissKeyboardOnTouchFor(listOf(emailField.editText))
            }
    
            emailField.editText?.let { editText ->
                val prefs = Preferences.with(emailField.context)
                // This is filled in before the listeners below are attached. The
                // updateContinueButtonState call at the end is what enables the button for a
                // stored valid email.
                editText.setText(prefs.getSubscriptionEmail())
            }
    
            // The validator also refreshes the button, so every validation pass leaves the button
            // in line with the field's verdict.
            emailField.setTextValidator { text: String? ->
                updateContinueButtonState()
                text.isEmail()
            }
            emailField.setOnTextChangedAction {
                updateContinueButtonState()
            }
            // Done on the keyboard acts as a continue tap. The keyboard is hidden only for a valid
            // email, so an invalid one stays open for editing.
            emailField.setOnEditingDoneAction { text: String?, _ ->
                if (text.isEmail()) {
                    emailField.editText?.let { it.hideKeyboard() }
                }
                onButtonPressed(continueButton)
            }
            
            // Validation waits until validate is called, which onButtonPressed does for an invalid
            // email.
            emailField.setValidateWhileEditing(false)
        }
        // The local value shadows this property. Assigning the property here lets the methods that
        // read it see the field.
        this.emailField = emailField
        
        titleTextView.setText(R.string.subscription_sign_in)
        
        descriptionTextView.setText(R.string.subscription_have_account)
        
        val prefs = Preferences.with(context)
        // With AVOD on, the title and description set just above are replaced.
        if (prefs.isAVODEnabled()) {
            titleTextView.text = context.getString(R.string.avod_sign_in_title, context.getString(R.string.svod_title))
            descriptionTextView.setText(R.string.subscription_item_3_description)
        }
        
        updateContinueButtonState()
    }
    
    private fun saveSubscriptionEmail() {
        
        val prefs = Preferences.with(context)
        prefs.setSubscriptionEmail(emailField?.text)
    }
    
    private fun updateContinueButtonState() {
        
        continueButton?.isEnabled = emailField?.text.isEmail()
    }
    
    internal fun onButtonPressed(target: View?) {
        
        // Only the continue button is handled; any other target does nothing.
        when (target) {
    
            continueButton -> {
                
                val email = emailField?.text
                if (email.isEmail()) {
                    saveSubscriptionEmail()
                    onDoneWithEmail?.invoke(email!!)
                } else {
                    emailField?.validate()
                }
            }
        }
    }
}
