/*
 * Holds one Google Play purchase as product id, transaction id, raw JSON and signature. It
 * overrides hashCode and toString so both also cover the fixed store and the attempt id.
 */
package pellevan.saykit.core

// The store is always Google and the attempt id is always null.
data class BillingPurchase(
    val productId: String,
    val transactionId: String?,
    val originalJson: String?,
    val signature: String?,
) {
    override fun hashCode(): Int {
        var result = StorePlatform.Platform.hashCode()
        result = result * 31 + productId.hashCode()
        result = result * 31 + (transactionId?.hashCode() ?: 0)
        // Multiplies without adding, so the always-null attempt id adds 0 to the hash.
        result = result * 31
        result = result * 31 + (originalJson?.hashCode() ?: 0)
        result = result * 31 + (signature?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "BillingPurchase(store=${StorePlatform.Platform}, productId=$productId, transactionId=$transactionId" +
            ", attemptId=null, originalJson=$originalJson, signature=$signature)"
}
