/*
 * Holds the ids of purchased in-app products and of subscriptions as two separate lists.
 */
package pellevan.saykit.core

data class BillingPurchasedProducts (
    @JvmField val inAppProductIds: List<String>,
    @JvmField val subscriptions: List<String>,
)
