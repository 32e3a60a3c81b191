/*
 * Answers every purchase request with PurchaseResult.None after reading the purchase processor.
 */
package pellevan.saykit.core

internal suspend fun BillingProcessor.resolvePurchase(request: PurchaseRequest): PurchaseResult {
    dependencies.purchaseProcessor
    return PurchaseResult.None
}
