/*
 * Writes one DbPurchaseValidation row through the repository's validation DAO after logging it.
 * ValidatePurchaseLambda runs this on the IO dispatcher to cache each server outcome for the
 * purchase token.
 */
package pellevan.saykit.core

import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseValidation

internal class SavePurchaseValidationLambda(
    private val storage: PurchaseRepository,
    private val validation: DbPurchaseValidation,
) {
    suspend operator fun invoke() {
        Log2.i(
            storage.component.getLogger(),
            TAG,
            "putPurchaseValidation",
            "input=$validation"
        )
        storage.component.getPurchaseValidationDao().insert(validation)
    }

    companion object {
        private const val TAG = "BillingStorage"
    }
}
