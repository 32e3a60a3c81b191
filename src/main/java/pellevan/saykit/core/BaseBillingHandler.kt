/*
 * Base for billing handlers that logs and tracks a billing error, then wraps it in a
 * BillingResponse whose getBillingError returns it; ready starts true.
 */
package pellevan.saykit.core

internal abstract class BaseBillingHandler(deps: BillingHandlerDependencies) : BillingHandler, BillingHandlerDependencies by deps {
    @JvmField
    var ready = true

    suspend fun handleBillingError(error: BillingError, method: String, operation: String): BillingResponse {
        logMethod(logger, "GoogleBilling", method, "error=$error operation=$operation")
        billingTracker.trackError(error, operation)
        return BillingResponse(error)
    }

    fun isReady(): Boolean = ready
}
