/*
 * Deletes the stored failed-confirmation record for one purchase token, after logging that token.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope

internal class RemoveFailedConfirmationJob(
    private val storage: PurchaseRepository,
    private val purchaseToken: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        storage.component.getLogger().i("BillingStorage", "removeFailedConfirmation", "purchaseToken=$purchaseToken")

        val failedConfirmationDao = storage.component.getFailedConfirmationDao()
        // The record to delete is chosen by the purchase token alone.
        failedConfirmationDao.delete(purchaseToken)
    }
}
