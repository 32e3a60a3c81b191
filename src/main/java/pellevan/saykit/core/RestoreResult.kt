package pellevan.saykit.core

/**
 * What a restore found: ids it handled itself, and the purchases the store still holds.
 */
internal data class RestoreResult(
    val processedIds: List<String>,
    val restoredPurchases: List<BillingPurchase>,
)
