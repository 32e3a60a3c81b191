/*
 * Pairs a purchased product with its billing purchase and validation flag.
 */
package pellevan.saykit.core

data class BillingPurchaseResult(
    val product: PurchaseInfo,
    val purchase: BillingPurchase,
    val isValidated: Boolean,
)
