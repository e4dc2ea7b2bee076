/*
 * Builds the new-account step of the subscription flow and hands a SubscriptionUser to
 * onSelectedOption once the user's entries pass validation. createContentView must run first,
 * since it fills the nullable view fields that updateContinueButtonState, saveAccountInfo and
 * onButtonPressed read. Name and email are prefilled from Preferences and written back on submit.
 * The continue button's enabled state tracks only whether the name is non-blank and the email is
 * well formed. Password validity, when a password is required, is checked only on submit.
 */
package tv.vhx.ui.subscription

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import java.util.concurrent.TimeUnit
import tv.vhx.Preferences
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.Password
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.getValueOrEmpty
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.isEmail
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor
import tv.vhx.util.Branded

class NewAccountStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractStepView(context, attrs, defStyleAttr) {

    /* UI Variables ***************************************************************************************************/
    var nameField: LineEditText? = null
    var emailField: LineEditText? = null
    var passwordField: LineEditText? = null
    var showPasswordCheckbox: CheckBox? = null
    var passwordTextView: TextView? = null
    var continueButton: IconDescriptionButton? = null
    var marketingOptIn: CheckBox? = null

    /* Callbacks ******************************************************************************************************/
    var onSelectedOption: ((Option) -> Unit)? = null

    sealed class Option {
        class CreateAccount(val subscriptionUser: SubscriptionUser) : Option()
    }

    override fun createContentView(container: ViewGroup?) {
        inflate(context, R.layout.subscription_new_account_layout, container)

        nameField = findViewById(R.id.new_account_name_field)
        emailField = findViewById(R.id.new_account_email_field)
        // Without Branded.hasPassword, the password field and checkbox stay null, so every later
        // call on them through ?. does nothing.
        if (Branded.hasPassword) {
            passwordField = findViewById<LineEditText>(R.id.new_account_password_field).apply {
                visibility = View.VISIBLE
            }
            showPasswordCheckbox = findViewById<CheckBox>(R.id.new_account_show_password_checkbox).apply {
                visibility = View.VISIBLE
            }
        }

        // passwordField?.editText is null in this list when the brand has no password.
        getStepRootView()?.dismissKeyboardOnTouchFor(listOf(nameField?.editText, emailField?.editText, passwordField?.editText))

        passwordTextView = findViewById(R.id.new_account_password_textview)
        // Toggling shows or hides a separate text view that mirrors the typed password (see the
        // password text-changed action below); the field's own input is not changed.
        showPasswordCheckbox?.setOnCheckedChangeListener { _, isChecked ->
            when (isChecked) {
                true -> passwordTextView?.fadeIn()
                false -> passwordTextView?.fadeOut()
            }
        }
        showPasswordCheckbox?.isChecked = false

        marketingOptIn = findViewById<CheckBox>(R.id.new_account_marketing_opt_in).also { checkbox ->
            checkbox.isChecked = true
            checkbox.text = VHXApplication.context.getString(R.string.subscription_account_marketing_opt_in, Branded.name)
        }

        continueButton = findViewById(R.id.new_account_continue_button)
        continueButton?.let { button ->
            button.setOnClickListener {
                // Blocks repeated taps for one second before re-enabling, although any text change
                // can re-enable it earlier through updateContinueButtonState.
                button.isEnabled = false
                button.postDelayed({ button.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                onButtonPressed(button)
            }
        }

        titleTextView.setText(R.string.subscription_account_title)
        descriptionTextView.setText(R.string.subscription_account_message)

        // Must follow the default texts above, because AVOD overrides the title and button label
        // set there.
        Preferences.with(context).apply {
            if (isAVODEnabled()) {
                titleTextView.setText(R.string.avod_create_free_account)
                continueButton?.setTitle(this@NewAccountStepView.context.getString(R.string.avod_create_account_button))
            }
        }

        nameField?.let { field ->
            field.editText?.setText(Preferences.with(context).getSubscriptionName())
            // Besides returning validity for validate(), the validator refreshes the continue
            // button as a side effect.
            field.setTextValidator { text ->
                updateContinueButtonState()
                !text.isNullOrBlank()
            }
            field.setOnTextChangedAction { updateContinueButtonState() }
            // Errors surface only when validate() is called in onButtonPressed, not while typing.
            field.setValidateWhileEditing(false)
        }
        emailField?.let { field ->
            field.editText?.setText(Preferences.with(context).getSubscriptionEmail())
            field.setTextValidator { text ->
                updateContinueButtonState()
                text.isEmail()
            }
            field.setOnTextChangedAction { updateContinueButtonState() }
            field.setValidateWhileEditing(false)
        }
        passwordField?.let { field ->
            field.setTextValidator { text ->
                updateContinueButtonState()
                Password.isValidPassword(text)
            }
            field.setValidateWhileEditing(false)
            field.setOnTextChangedAction { text ->
                passwordTextView?.text = text
                updateContinueButtonState()
            }
            // Finishing edits on the password submits through the continue button; onButtonPressed
            // re-validates, so an invalid password still stops there.
            field.setOnEditingDoneAction { text, _ ->
                if (Password.isValidPassword(text)) {
                    emailField?.editText?.hideKeyboard()
                }
                onButtonPressed(continueButton)
            }
        }

        updateContinueButtonState()
    }

    private fun saveAccountInfo() {
        Preferences.with(context).setSubscriptionName(nameField?.editText?.text.toString())
        Preferences.with(context).setSubscriptionEmail(emailField?.editText?.text.toString())
    }

    private fun updateContinueButtonState() {
        // The password is ignored here, so the button can be enabled while the password is
        // invalid.
        val isNameValid = nameField?.editText?.text?.isNotBlank() ?: false
        val isEmailValid = emailField?.editText?.text?.toString().isEmail()
        continueButton?.isEnabled = isNameValid && isEmailValid
    }

    fun onButtonPressed(view: View?) {
        // Only the continue button may submit; a null continueButton passed from the editing-done
        // action returns here.
        if (view == null || view.id != R.id.new_account_continue_button) {
            return
        }
        // Checks run in the order name, email, password and stop at the first failure; "!= true"
        // treats a missing field as a failure.
        if (nameField?.validate() != true) {
            return
        }
        if (emailField?.validate() != true) {
            return
        }
        if (Branded.hasPassword && passwordField?.validate() != true) {
            return
        }

        // Name and email are stored before the callback, so they are prefilled next time even if
        // account creation later fails.
        saveAccountInfo()

        val name: String = nameField?.text.getValueOrEmpty()
        val email: String = emailField?.text.getValueOrEmpty()
        val password: String = passwordField?.text.getValueOrEmpty()
        // For example, with the opt-in left checked, the fourth argument is true; if
        // marketingOptIn is null, it is false.
        val subscriptionUser = SubscriptionUser(name, email, password, marketingOptIn?.isChecked == true)

        onSelectedOption?.invoke(Option.CreateAccount(subscriptionUser))
    }
}
