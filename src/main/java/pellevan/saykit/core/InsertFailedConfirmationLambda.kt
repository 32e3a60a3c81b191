/*
 * Logs a failed purchase confirmation under the BillingStorage tag, then inserts it through the
 * failed-confirmation DAO. The log entry is written even if the insert throws.
 */
package pellevan.saykit.core

import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation

class InsertFailedConfirmationLambda(
    private val storage: PurchaseRepository,
    private val confirmation: DbFailedConfirmation,
) {
    suspend operator fun invoke() {
        Logs.log(storage.component.getLogger(), "BillingStorage", "putFailedConfirmation", "input=$confirmation")
        storage.component.getFailedConfirmationDao().insert(confirmation)
    }
}
