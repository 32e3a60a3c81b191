package pellevan.saykit.core

private class QueryBillingResponse(private val manager: BillingManager) {
    suspend fun run(): BillingResponse {
        // The returned client goes unused, so the response is always empty.
        manager.component.getBillingClient()
        // This client has no products to report.
        return BillingResponse(emptyList())
    }
}
