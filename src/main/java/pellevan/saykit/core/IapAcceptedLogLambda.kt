package pellevan.saykit.core

class IapAcceptedLogLambda(
    private val tracker: IapTracker,
    private val productId: String,
) {
    suspend operator fun invoke() {
        // Only the product id is sent. Every other argument is null or zero.
        AnalyticsTracker.track(tracker.dependencies.getAnalytics(), "sk_iap_accepted", null, null, null, 0L, 0L, 0L, 0L, productId, null, null, 3582)
    }
}
