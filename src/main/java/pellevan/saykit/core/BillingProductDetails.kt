/*
 * Immutable record of one billing product's id, type, localized price and currency, plus optional
 * store and purchase details.
 */
package pellevan.saykit.core

internal data class BillingProductDetails(
    val productId: String,
    val productType: BillingProductType?,
    val localizedPrice: String,
    val currency: String,
    val store: StorePlatform = StorePlatform.Platform,
    val transactionId: String? = null,
    val purchaseOriginalJson: String? = null,
    val purchaseSignature: String? = null
)
