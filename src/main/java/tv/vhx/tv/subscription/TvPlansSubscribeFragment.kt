/*
 * Offers the plans a viewer can choose, or sign-in, and reports the chosen plan through
 * onSelectedOption. In AVOD mode a single free-account action is shown. Otherwise monthly and
 * yearly actions appear when their subscriptions exist, with a store-unavailable action as the
 * fallback. A sign-in action is appended for logged-out users. Clicks are mapped back to an Option
 * by action id.
 */
package tv.vhx.tv.subscription

import android.os.Bundle
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.inapp.Subscription
import tv.vhx.util.Branded

class TvPlansSubscribeFragment : TvSubscribeFragment() {

    enum class Option(val id: Long) {
        FREE_ACCOUNT(1),
        MONTHLY(2),
        YEARLY(3),
        SIGN_IN(4),
        NO_SUBSCRIPTION(5)
    }

    var onSelectedOption: ((option: Option) -> Unit)? = null

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        // The title depends only on login state. The message checks AVOD first, so AVOD wins even
        // for a logged-in user. Each message is formatted with the support email.
        val title = if (VHXApplication.preferences.isLoggedIn()) {
            getString(R.string.tv_subscription_renew_title, getString(R.string.svod_title))
        } else {
            getString(R.string.tv_subscribe_to, getString(R.string.svod_title))
        }
        val message = getString(when {
            VHXApplication.preferences.isAVODEnabled() -> R.string.tv_need_to_be_subscriber_avod
            VHXApplication.preferences.isLoggedIn() -> R.string.tv_subscription_renew_message
            else -> R.string.tv_need_to_be_subscriber
        }, Branded.supportEmail)
        return GuidanceStylist.Guidance(title, message, "", null)
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        if (VHXApplication.preferences.isAVODEnabled()) {
            actions.add(getFreeAccountAction())
        } else {
            getMonthlyAction()?.let { actions.add(it) }
            getYearlyAction()?.let { actions.add(it) }

            // This check runs before the login action is added, so an empty plan list still gets
            // the store-unavailable row. A NO_SUBSCRIPTION click is passed to the callback like
            // any other option.
            if (actions.isEmpty()) {
                actions.add(getStoreUnavailableAction())
            }
        }

        if (!VHXApplication.preferences.isLoggedIn()) {
            actions.add(getLoginAction())
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        // A null action or an unknown id gives no Option, and the callback is not called.
        val option = Option.values().firstOrNull { it.id == action?.id }

        if (option != null) {
            onSelectedOption?.invoke(option)
        }
    }

    private fun getFreeAccountAction(): GuidedAction {
        return GuidedAction.Builder(context)
            .title(R.string.tv_free_account)
            .description(R.string.tv_watch_for_free)
            .id(Option.FREE_ACCOUNT.id)
            .build()
    }

    private fun getStoreUnavailableAction(): GuidedAction {
        return GuidedAction.Builder(context)
            .title(R.string.tv_store_unavailable)
            .description(R.string.tv_please_sign_in_to_google_play)
            .id(Option.NO_SUBSCRIPTION.id)
            .build()
    }

    private fun getLoginAction(): GuidedAction {
        return GuidedAction.Builder(context)
            .id(Option.SIGN_IN.id)
            .title(R.string.tv_sign_in)
            .description(if (VHXApplication.preferences.isAVODEnabled()) {
                R.string.tv_sign_in_with_existing_account
            } else {
                R.string.tv_or_restore_purchase
            })
            .build()
    }

    private fun getMonthlyAction(): GuidedAction? {
        // Returns null when no monthly subscription is available, and onCreateActions then skips
        // it.
        return monthlySubscription?.let {
            subscriptionAction(
                it,
                Option.MONTHLY,
                R.string.subscription_monthly,
                R.string.subscription_price_per_month,
                Branded.svodMonthlyFreeTrialLength
            )
        }
    }

    private fun getYearlyAction(): GuidedAction? {
        return yearlySubscription?.let {
            subscriptionAction(
                it,
                Option.YEARLY,
                R.string.subscription_yearly,
                R.string.subscription_price_per_year,
                Branded.svodYearlyFreeTrialLength
            )
        }
    }

    private fun subscriptionAction(subscription: Subscription, option: Option, titleRes: Int, descriptionRes: Int, trialLength: Int): GuidedAction {
        // A zero or negative trial length leaves the plain title. For example, a length of 7
        // appends " - " and the day-trial text formatted with 7.
        val title = if (trialLength <= 0) {
            getString(titleRes)
        } else {
            getString(titleRes) + " - " +
                getString(R.string.subscription_day_trial, trialLength)
        }
        // The description format receives the price and then the currency code.
        val description = getString(descriptionRes, subscription.price, subscription.currencyCode)

        return GuidedAction.Builder(activity)
            .id(option.id)
            .title(title)
            .description(description)
            .build()
    }
}
