/*
 * Sends an sk_iap_accepted event through the tracker's event sender, with the product id as an
 * extra.
 */
package pellevan.saykit.core

class IapAcceptedLogLambda(
    private val tracker: IapTracker,
    private val productId: String,
) {
    suspend operator fun invoke() {
        tracker.dependencies.eventSender.logEvent("sk_iap_accepted", extra1 = productId)
    }
}
