package pellevan.saykit.core

import pellevan.saykit.internal.BillingManagerImpl

class IapAcceptedLogLambda(
    private val tracker: BillingManagerImpl,
    private val productId: String,
) {
    suspend operator fun invoke() {
        // Only the product id is sent. Every other argument is null or zero.
        tracker.dependencies.eventSender.logEvent("sk_iap_accepted", extra1 = productId)
    }
}
