package pellevan.saykit.core

/**
 * Store defaults to Google; transaction and purchase fields stay null unless supplied.
 */
data class BillingProductDetails(
    val productId: String,
    val productType: BillingProductType?,
    val localizedPrice: String,
    val currency: String,
    val store: BillingStore = BillingStore.Google,
    val transactionId: String? = null,
    val purchaseOriginalJson: String? = null,
    val purchaseSignature: String? = null
)
