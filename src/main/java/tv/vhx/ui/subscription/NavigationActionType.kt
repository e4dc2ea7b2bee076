/*
 * Models the subscription flow's navigation commands: advance to a step, return to a step, or
 * finish.
 */
package tv.vhx.ui.subscription

sealed class NavigationActionType {

    class Next(nextStep: SubscriptionStep<out AbstractStepView>) : NavigationActionType() {
        /**
         * Casts the out-projected step to the invariant type so that consumers can use it as a
         * plain SubscriptionStep<AbstractStepView>.
         */
        val nextStep: SubscriptionStep<AbstractStepView> = nextStep as SubscriptionStep<AbstractStepView>
    }

    class Back(previousStep: SubscriptionStep<out AbstractStepView>) : NavigationActionType() {
        val previousStep: SubscriptionStep<AbstractStepView> = previousStep as SubscriptionStep<AbstractStepView>
    }

    class Finish : NavigationActionType()

}
