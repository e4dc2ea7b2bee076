/*
 * Builds the password step of sign-in: it inflates the layout, wires the forgot-password, continue
 * and magic-link buttons, the password field and a show-password checkbox, and sets the title.
 * Every button tap and the field's editing-done action go through onButtonPressed, which matches
 * the view against the stored references and hands the matching Option to onOptionSelected. The
 * continue button's enabled state follows Password.isValidPassword and is refreshed on each text
 * change and validation run. passwordTextView mirrors the typed text and is faded in or out by the
 * checkbox. The view fields stay null until createContentView assigns them.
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
import tv.vhx.api.models.subscription.Password
import tv.vhx.extension.fadeIn
import tv.vhx.extension.hideKeyboard
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor

class SignInPasswordStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractStepView(
    context,
    attrs,
    defStyleAttr
) {

    var forgotPasswordButton: TextView? = null
    var continueButton: View? = null

    private var magicLinkButton: View? = null
    var passwordField: LineEditText? = null
    var passwordTextView: TextView? = null
    var showPasswordCheckbox: CheckBox? = null

    /**
     * Receives the option chosen by the user; while null, taps only run validation.
     */
    var onOptionSelected: ((option: Option) -> Unit)? = null

    /**
     * One subclass per action; only SignInWithPassword carries data, the password text read from
     * passwordField.
     */
    sealed class Option {
        class SignInWithPassword(val password: String): Option()
        class SignInWithMagicLink: Option()
        class ForgotPassword: Option()
    }

    override fun createContentView(container: ViewGroup?) {

        View.inflate(context, R.layout.subscription_sign_in_password_layout, container)

        // Each button is disabled for a second after a tap to ignore repeated taps
        forgotPasswordButton = findViewById(R.id.sign_in_forgot_password_button)
        forgotPasswordButton?.let { button ->
            button.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    button.isEnabled = false
                    button.postDelayed({ button.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                    onButtonPressed(button)
                }
            })
        }

        continueButton = findViewById(R.id.sign_in_password_continue)
        continueButton?.let { button ->
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    button.isEnabled = false
                    button.postDelayed({ button.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                    onButtonPressed(button)
                }
            })
        }

        magicLinkButton = findViewById(R.id.sign_in_password_magic_link_button)
        magicLinkButton?.let { button ->
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    button.isEnabled = false
                    button.postDelayed({ button.isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
                    onButtonPressed(button)
                }
            })
        }

        passwordField = findViewById<LineEditText?>(R.id.sign_in_password_field)?.also {

            // Touches elsewhere in the step root dismiss the keyboard for the password edit text;
            // this is skipped when getStepRootView returns null.
            getStepRootView()?.let { rootView ->
                rootView.dismissKeyboardOnTouchFor(
                    listOf(
                        it.editText
                    )
                )
            }

            it.validateWhileEditing = false
            // The validator refreshes the continue button before returning its verdict, so each
            // validation run keeps the button in step with the text.
            it.textValidator = { text ->
                updateContinueButtonState()

                Password.isValidPassword(text)
            }

            // Copies each edit into passwordTextView, so the checkbox reveals the current
            // password.
            it.onTextChangedAction = { text ->
                updateContinueButtonState()

                passwordTextView?.text = text
            }

            // The keyboard is hidden only for a valid password, but the continue path always runs,
            // so an invalid entry still goes through validate() while the keyboard stays open.
            it.onEditingDoneAction = { text, _ ->
                if (Password.isValidPassword(text)) {
                    it.editText?.hideKeyboard()
                }

                onButtonPressed(continueButton)
            }
        }


        passwordTextView = findViewById(R.id.sign_in_password_textview)
        showPasswordCheckbox = findViewById(R.id.sign_in_show_password_checkbox)
        showPasswordCheckbox?.setOnCheckedChangeListener { _, isChecked ->

            if (isChecked) {
                passwordTextView?.fadeIn()
            }
            else {
                // Fades to alpha 0 over 300 ms, then sets INVISIBLE, so the text view keeps its
                // layout space.
                passwordTextView?.animate()
                    ?.alpha(0f)
                    ?.setDuration(300)
                    ?.withEndAction { passwordTextView?.visibility = View.INVISIBLE }
                    ?.start()
            }

        }

        // Resets the checkbox to unchecked; the change listener fires only if the box was
        // previously checked.
        showPasswordCheckbox?.isChecked = false

        titleTextView.setText(R.string.subscription_sign_in)

        val preferences = Preferences.with(context)
        // With AVOD enabled, the plain sign-in title is replaced by a formatted string that takes
        // svod_title as its argument.
        if (preferences.isAVODEnabled) {
            titleTextView.text = context.getString(R.string.avod_sign_in_title, context.getString(R.string.svod_title))
        }

        // Sets the initial state, so an empty field leaves continue disabled whenever
        // isValidPassword rejects it.
        updateContinueButtonState()
    }

    private fun updateContinueButtonState() {
        continueButton?.isEnabled = Password.isValidPassword(passwordField?.text)
    }

    internal fun onButtonPressed(v: View?) {

        // Views are matched against the stored references; any other view, or a null when those
        // references are set, does nothing.
        if (v == continueButton) {
            val password = passwordField?.text
            // If the text is null, short-circuiting skips validate(), so the else branch still
            // runs it and the field reports its outcome.
            if (password != null && passwordField?.validate() == true) {
                onOptionSelected?.invoke(Option.SignInWithPassword(password))
            }
            else {
                passwordField?.validate()
            }

        } else if (v == magicLinkButton) {
            onOptionSelected?.invoke(Option.SignInWithMagicLink())

        } else if (v == forgotPasswordButton) {
            onOptionSelected?.invoke(Option.ForgotPassword())
        }
    }
}
