package pellevan.saykit.core

/**
 * The purchased products of both product kinds, and the error of either query if one failed.
 */
data class MergedBillingResponse(
    val products: BillingPurchasedProducts,
    val error: NamedState?,
)
