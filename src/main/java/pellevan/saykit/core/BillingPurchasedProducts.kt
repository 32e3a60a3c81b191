package pellevan.saykit.core

/**
 * Purchased one-time product ids and subscriptions, kept as separate lists.
 */
data class BillingPurchasedProducts (
    val inAppProductIds: List<String>,
    val subscriptions: List<String>,
)
