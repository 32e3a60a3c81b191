/*
 * Pairs a BillingPurchase with its PurchaseInfo as one comparable value.
 */
package pellevan.saykit.core

internal data class BillingPurchaseAndProduct(
    val purchase: BillingPurchase,
    val product: PurchaseInfo,
)
