/*
 * Deletes the purchase validation record stored under the given token, through the repository's
 * component.
 */
package pellevan.saykit.core

class DeletePurchaseValidationLambda(
    val storage: PurchaseRepository,
    val purchaseToken: String,
) {
    suspend operator fun invoke() = erase()

    private suspend fun erase() {
        val comp = storage.component
        // The token is logged before the deletion runs.
        DebugLog.log(comp.logger, "BillingStorage", "deletePurchaseValidation", "purchaseToken=${this.purchaseToken}")

        val dao = comp.purchaseValidationDao
        dao.delete(this.purchaseToken)
    }
}
