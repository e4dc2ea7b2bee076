/*
 * Connects the subscription backend client and the Google Play subscription handler, and turns raw
 * request outcomes into small result enums for sign-in, status checks, purchases and restores.
 * Each backend call takes a callback. Returned user details, email, token, user id and customer
 * are written to Preferences before that callback runs, so callers can read them inside it. A
 * dropped connection comes back as Result.NetworkError rather than as an enum value. One
 * AuthenticationStatusThread handles status polling, and the current subscription step is saved as
 * serialized JSON so the flow can be rebuilt later.
 */
package tv.vhx.api.subscription

import android.content.Context
import androidx.appcompat.app.AlertDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import tv.vhx.Preferences
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.subscription.SubscriptionAuthentication
import tv.vhx.api.models.subscription.SubscriptionBilling
import tv.vhx.api.models.subscription.SubscriptionPurchase
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.inapp.GooglePlaySubscriptionHandler
import tv.vhx.inapp.InAppManager
import tv.vhx.inapp.PaymentListener
import tv.vhx.inapp.PurchaseData
import tv.vhx.inapp.Subscription
import tv.vhx.ui.subscription.AbstractStepView
import tv.vhx.ui.subscription.SubscriptionStep
import tv.vhx.util.Branded

class SubscriptionManager(val context: Context,
                          private val googlePlaySubscriptionHandler: GooglePlaySubscriptionHandler) {

    /**
     * Every backend request in this class goes through this client, which is built for the
     * Branded.id brand.
     */
    private val client = SubscriptionClient(context, Branded.id)
    /**
     * Null until the first startCheckingAuthenticationStatus call. stopCheckingAuthentication
     * cancels the thread but leaves the reference set, so a later start goes through the
     * cancel-then-create branch again.
     */
    private var authenticationStatusThread: AuthenticationStatusThread? = null

    /**
     * Completed can still hold a null value, so callers must handle null as well as the
     * NetworkError case.
     */
    sealed class Result<T> {
        class Completed<T>(val value: T?) : Result<T>()
        class NetworkError<T> : Result<T>()
    }

    enum class AuthenticationResult {
        SUCCESS,
        MAGIC_LINK,
        UNAUTHORIZED,
        FAILED,
    }

    enum class PurchaseResult {
        SUCCESS,
        PAYMENT_REQUIRED,
        NOT_FOUND,
        UNKNOWN_ERROR
    }

    enum class SubscriptionStatusResult {
        ACTIVE,
        NEED_RENEW,
        NONE
    }

    enum class Source {
        HOME,
        VIDEO;

        /**
         * Returns the matching analytics source value, so a Source can be passed wherever the
         * analytics string is expected.
         */
        override fun toString(): String {
            return when (this) {
                HOME -> AnalyticsClient.Source.HOME.value
                VIDEO -> AnalyticsClient.Source.VIDEO.value
            }
        }
    }

    companion object {
        /**
         * The positive button has no listener, so pressing it just dismisses the dialog. That
         * means action runs however the dialog closes.
         */
        fun showSubscriptionExpiredMessage(context: Context, action: () -> Unit) {
            AlertDialog.Builder(context, R.style.DarkDialog)
                .setMessage(R.string.subscription_expired_sign_in_only)
                .setPositiveButton(R.string.info_dialog_dismiss, null)
                .setOnDismissListener { action() }
                .show()
        }
    }

    fun authenticate(subscriptionUser: SubscriptionUser, callback: (result: Result<AuthenticationResult>) -> Unit) {
        client.authenticate(subscriptionAuthenticationFromUser(subscriptionUser)) {

            // response is non-null only when there is a body to act on. Every other branch has
            // already called callback and yields null, so callback runs exactly once per request.
            val response = when (it) {
                is SubscriptionClient.RequestResult.Success -> it.value
                is SubscriptionClient.RequestResult.Failed -> {
                    when (it.error.response?.code()) {
                        // A status 405 failure still carries an AuthenticationResponse body, so it
                        // is parsed and handled the same way as a successful response.
                        405 -> it.error.bodyAs(AuthenticationResponse::class.java)
                        401 -> {
                            callback(Result.Completed(AuthenticationResult.UNAUTHORIZED))
                            null
                        }
                        else -> {
                            callback(Result.Completed(AuthenticationResult.FAILED))
                            null
                        }
                    }
                }
                is SubscriptionClient.RequestResult.NetworkError -> {
                    callback(Result.NetworkError())
                    null
                }
            }

            if (response != null) {
                // These are saved before the result is inspected, so they stay stored even when
                // the outcome turns out to be FAILED.
                Preferences.with(context).setUserDetails(response.user)
                Preferences.with(context).setUserEmail(subscriptionUser.email)

                val result = when (val result = response.result) {
                    is AuthenticationResponse.Result.MagicLink -> {
                        // The status URL is stored without its first character
                        val statusUrl = result.statusUrl!!.substring(1)
                        Preferences.with(context).setStatusUrl(statusUrl)
                        AuthenticationResult.MAGIC_LINK
                    }
                    is AuthenticationResponse.Result.Authenticated -> {
                        Preferences.with(context).setPrivateOAuthToken(result.oAuthToken)
                        // The user id comes from the X-User-Id header of the same request result
                        // that supplied the token.
                        Preferences.with(context).setUserId(it.headers?.get("X-User-Id"))
                        AuthenticationResult.SUCCESS
                    }
                    else -> AuthenticationResult.FAILED
                }

                callback(Result.Completed(result))
            }
        }
    }

    /**
     * When no email is stored, the user is fetched on an io thread first and the email-based check
     * runs on the main thread. The Disposable is returned only in that case so the caller can
     * cancel it. Any error from that fetch is reported as NetworkError.
     */
    fun isSubscriber(callback: (result: Result<SubscriptionStatusResult>) -> Unit): Disposable? {
        val email = VHXApplication.preferences.getUserEmail(null)
        return if (email == null) {
            client.checkSubscriptionStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { user ->
                        VHXApplication.preferences.setUserDetails(user)
                        isSubscriber(user.email, callback)
                    },
                    { callback(Result.NetworkError()) }
                )
        } else {
            isSubscriber(email, callback)
            null
        }
    }

    fun isSubscriber(email: String, callback: (result: Result<SubscriptionStatusResult>) -> Unit) {
        client.checkSubscriptionStatus(email) {
            when (it) {
                is SubscriptionClient.RequestResult.Success -> {
                    // A null customer gives null == true, which is false, so it maps to
                    // NEED_RENEW. Only a customer holding a subscription for Branded.id maps to
                    // ACTIVE.
                    val subscriptionStatus = if (it.value?.hasSubscriptionFor(Branded.id) == true) SubscriptionStatusResult.ACTIVE else SubscriptionStatusResult.NEED_RENEW
                    Preferences.with(context).setCustomer(it.value)
                    callback(Result.Completed(subscriptionStatus))
                }
                is SubscriptionClient.RequestResult.Failed -> {
                    when (it.error.response?.code()) {
                        // Only status 404 maps to NONE. Every other failure status is reported as
                        // NetworkError, the same as a connection failure.
                        404 -> callback(Result.Completed(SubscriptionStatusResult.NONE))
                        else -> callback(Result.NetworkError())
                    }
                }
                is SubscriptionClient.RequestResult.NetworkError -> callback(Result.NetworkError())
            }
        }
    }

    /**
     * purchase, createFreeAccount and restore all pass through parsePurchaseResponse, so they
     * share the same Preferences updates and status mapping.
     */
    fun purchase(subscriptionUser: SubscriptionUser, purchaseData: PurchaseData, callback: (result: Result<PurchaseResult>) -> Unit) {
        client.purchase(SubscriptionPurchase.forPurchasing(subscriptionUser, billingFromPurchaseData(purchaseData))) {
            callback(parsePurchaseResponse(it))
        }
    }

    fun createFreeAccount(subscriptionUser: SubscriptionUser, callback: (result: Result<PurchaseResult>) -> Unit) {
        client.purchase(SubscriptionPurchase.forFreeAccount(subscriptionUser)) {
            callback(parsePurchaseResponse(it))
        }
    }

    fun restore(purchaseData: PurchaseData, callback: (result: Result<PurchaseResult>) -> Unit) {
        // Restoring finds an existing customer by the Play purchase's billing data rather than by
        // email.
        client.findCustomerByBilling(SubscriptionPurchase.forRestoring(billingFromPurchaseData(purchaseData))) {
            callback(parsePurchaseResponse(it))
        }
    }

    /**
     * Makes a single status request with no polling; the callback receives the client's raw
     * RequestResult.
     */
    fun checkAuthenticationStatus(subscriptionUser: SubscriptionUser, statusURI: String, callback: (result: SubscriptionClient.RequestResult<OAuthToken>) -> Unit) {
        client.checkAuthenticationStatus(subscriptionAuthenticationFromUser(subscriptionUser), statusURI, callback)
    }

    fun getSubscriptions(callback: (result: InAppManager.RequestResult<List<Subscription>>) -> Unit) {
        googlePlaySubscriptionHandler.getSubscriptions(callback)
    }

    fun getPurchases(callback: (result: InAppManager.RequestResult<List<PurchaseData>>) -> Unit) {
        googlePlaySubscriptionHandler.getPurchases(callback = callback)
    }

    fun buy(subscriptionId: String, paymentListener: PaymentListener) {
        googlePlaySubscriptionHandler.buy(subscriptionId, paymentListener)
    }

    /**
     * On success, token, user id, name and email are written even when customer is null, in which
     * case nulls are stored.
     */
    private fun parsePurchaseResponse(requestResult: SubscriptionClient.RequestResult<CustomerWithOAuth>): Result<PurchaseResult> {
        return when (requestResult) {
            is SubscriptionClient.RequestResult.Success -> {
                val customer = requestResult.value
                Preferences.with(context).setPrivateOAuthToken(customer?.oAuthToken)
                Preferences.with(context).setUserId(requestResult.headers?.get("X-User-Id"))
                Preferences.with(context).setUserName(customer?.name)
                Preferences.with(context).setUserEmail(customer?.email)
                // A customer stored before the purchase or restore no longer tells what it holds.
                Preferences.with(context).setCustomer(null)
                Result.Completed(PurchaseResult.SUCCESS)
            }
            is SubscriptionClient.RequestResult.Failed -> {
                // For example, 402 gives PAYMENT_REQUIRED and 500 gives UNKNOWN_ERROR. Failed
                // requests are always Completed here, never NetworkError.
                val result = when (requestResult.error.response?.code()) {
                    404 -> PurchaseResult.NOT_FOUND
                    402 -> PurchaseResult.PAYMENT_REQUIRED
                    else -> PurchaseResult.UNKNOWN_ERROR
                }
                Result.Completed(result)
            }
            is SubscriptionClient.RequestResult.NetworkError -> Result.NetworkError()
        }
    }

    /**
     * Combines the user's credentials with the client id and client secret read from string
     * resources, for both authenticate and checkAuthenticationStatus.
     */
    private fun subscriptionAuthenticationFromUser(subscriptionUser: SubscriptionUser): SubscriptionAuthentication {
        return SubscriptionAuthentication(
            subscriptionUser.email,
            subscriptionUser.password,
            context.getString(R.string.client_id),
            context.getString(R.string.client_secret)
        )
    }

    /**
     * Copies the three Play purchase fields the backend needs to identify a billing record.
     */
    private fun billingFromPurchaseData(purchaseData: PurchaseData): SubscriptionBilling {
        return SubscriptionBilling(
            purchaseData.packageName,
            purchaseData.productId,
            purchaseData.purchaseToken
        )
    }

    /**
     * When a thread already exists, the new one is created inside the cancel callback, so it is
     * started only after cancel calls back.
     */
    fun startCheckingAuthenticationStatus(subscriptionUser: SubscriptionUser, statusURI: String, callback: (isLoggedIn: Boolean) -> Unit) {
        if (authenticationStatusThread != null) {
            authenticationStatusThread!!.cancel {
                authenticationStatusThread = AuthenticationStatusThread(this, subscriptionUser, statusURI, callback)
                authenticationStatusThread?.start()
            }
        } else {
            authenticationStatusThread = AuthenticationStatusThread(this, subscriptionUser, statusURI, callback)
            authenticationStatusThread?.start()
        }
    }

    fun stopCheckingAuthentication() {
        authenticationStatusThread?.cancel {}
    }

    fun setCurrentSubscriptionStep(value: SubscriptionStep<out AbstractStepView>) {
        Preferences.with(context).setSubscriptionStep(value.serialize())
    }

    fun getCurrentSubscriptionStep(): SubscriptionStep<AbstractStepView> {
        // Falls back to the Start step when fromJson or parseStep yields null.
        return SubscriptionStep.SerializedStep.fromJson(Preferences.with(context).getSubscriptionStep())?.parseStep(this) ?: SubscriptionStep.Start(this)
    }
}
