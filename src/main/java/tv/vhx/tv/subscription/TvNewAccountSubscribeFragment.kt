/*
 * Collects a new subscriber's name, email and marketing choice in a guided step, then passes them
 * to the host through onSelectedOption. onCreateActions adds the lazily built actions in a fixed
 * order: the two edit fields, the opt-in/opt-out pair and one create-account button, plus two
 * debug actions in QA builds when AVOD is off. Name and email start from saved preferences and are
 * written back on each recognised click. The click handler reads the same action instances that
 * were added to the list, so the typed values and check state are taken from them.
 */
package tv.vhx.tv.subscription

import android.os.Bundle
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import android.text.InputType
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.inapp.Subscription
import tv.vhx.util.Branded

// Opt-in and opt-out actions share this check set, so only one of them can be checked
private const val MARKETING_SET_ID = 1

const val SELECTED_SUBSCRIPTION_ARGUMENT = "TvSubscribeFragment.selectedSubscription"

class TvNewAccountSubscribeFragment : TvSubscribeFragment() {

    /**
     * Each id is reused as the id of a button, and clicks are matched back to an Option by
     * comparing ids.
     */
    enum class Option(val id: Long) {
        CREATE_ACCOUNT(1),
        IGNORE_CANCELED(2),
        SKIP_PURCHASE_CHECK(3)
    }

    var onSelectedOption: ((user: SubscriptionUser, option: Option) -> Unit)? = null

    /**
     * Null when the fragment has no arguments or the stored value is not a Subscription.
     */
    val subscription: Subscription? by lazy {
        arguments?.getParcelable(SELECTED_SUBSCRIPTION_ARGUMENT) as? Subscription
    }

    private val userNameAction: GuidedAction by lazy {
        GuidedAction.Builder(context)
            .title(R.string.tv_name)
            .descriptionEditInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
            .descriptionEditable(true)
            .description(VHXApplication.preferences.getSubscriptionName())
            .build()
    }

    /**
     * Only this field is both editable and description-editable. Its description is cleaned of
     * spaces whenever an edit is completed.
     */
    private val userEmailAction: GuidedAction by lazy {
        GuidedAction.Builder(context)
            .editable(true)
            .title(R.string.tv_email)
            .descriptionEditInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            .descriptionEditable(true)
            .description(VHXApplication.preferences.getSubscriptionEmail())
            .build()
    }

    /**
     * Opt-in starts checked, so marketingOptIn is true unless the user picks the opt-out row.
     */
    private val marketingOptInAction: GuidedAction by lazy {
        GuidedAction.Builder(context)
            .title(R.string.tv_subscription_account_marketing_opt_in_agree)
            .description(getString(R.string.tv_subscription_account_marketing_opt_in, Branded.name))
            .checked(true)
            .checkSetId(MARKETING_SET_ID)
            .build()
    }

    private val marketingOptOutAction: GuidedAction by lazy {
        GuidedAction.Builder(context)
            .title(R.string.tv_subscription_account_marketing_opt_in_disagree)
            .description(getString(R.string.tv_subscription_account_marketing_opt_in, Branded.name))
            .checkSetId(MARKETING_SET_ID)
            .build()
    }

    /**
     * The free and paid buttons share the CREATE_ACCOUNT id, so both produce the same Option. Only
     * their titles differ.
     */
    private val createFreeAccountAction: GuidedAction by lazy {
        GuidedAction.Builder(context)
            .title(R.string.avod_create_account_button)
            .id(Option.CREATE_ACCOUNT.id)
            .build()
    }

    private val createPaidAccountAction: GuidedAction by lazy {
        GuidedAction.Builder(context)
            .title(R.string.subscription_next_button)
            .id(Option.CREATE_ACCOUNT.id)
            .build()
    }

    private val ignoreCanceledAction: GuidedAction by lazy {
        GuidedAction.Builder(context)
                .title("DEBUG - Ignore canceled subscriptions")
                .description("Purchase again a sub cancelled on Google Play")
                .id(Option.IGNORE_CANCELED.id)
                .build()
    }

    private val skipPurchaseCheckAction: GuidedAction by lazy {
        GuidedAction.Builder(context)
                .title("DEBUG - Bypass restore check")
                .description("Create account using previous purchase")
                .id(Option.SKIP_PURCHASE_CHECK.id)
                .build()
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        // The title alone reflects AVOD mode. The message, empty breadcrumb and missing icon are
        // the same in both modes.
        val title = if (VHXApplication.preferences.isAVODEnabled()) {
            getString(R.string.avod_create_free_account)
        } else {
            getString(R.string.subscription_account_title)
        }
        val message = getString(R.string.subscription_account_message)
        return GuidanceStylist.Guidance(title, message, "", null)
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        actions.apply {
            add(userNameAction)
            add(userEmailAction)
            add(marketingOptInAction)
            add(marketingOptOutAction)
            // Exactly one create-account button is added. The debug actions appear only on the
            // paid path.
            if(VHXApplication.preferences.isAVODEnabled()) {
                add(createFreeAccountAction)
            } else {
                add(createPaidAccountAction)
                if(VHXApplication.isQA) {
                    add(ignoreCanceledAction)
                    add(skipPurchaseCheckAction)
                }
            }
        }
    }

    override fun onGuidedActionEditedAndProceed(action: GuidedAction?): Long {
        // Runs for an edit of any action, not only the email field. It removes every space
        // character from the email but leaves other whitespace.
        with(userEmailAction) {
            description = description?.replace(" ".toRegex(), "")
        }
        return super.onGuidedActionEditedAndProceed(action)
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        // Edit fields and marketing rows have no Option id set, so clicks on them find no match
        // and are ignored here.
        val option = Option.values().firstOrNull { it.id == action?.id }

        if (option != null) {
            val user = SubscriptionUser(
                name = userNameAction.description.toString(),
                email = userEmailAction.description.toString(),
                marketingOptIn = marketingOptInAction.isChecked
            )

            // Preferences are updated before the callback, so the next time this screen is built
            // its fields are prefilled with these values.
            VHXApplication.preferences.setSubscriptionName(user.name)
            VHXApplication.preferences.setSubscriptionEmail(user.email)

            onSelectedOption?.invoke(user, option)
        }
    }
}
