/*
 * Logs the restore request, then runs the restore-purchases task on the repository's coroutine
 * dispatcher and suspends until it finishes.
 */
package pellevan.saykit.core

import kotlinx.coroutines.withContext

private class PrepareRestorePurchases(private val validator: PlatformBillingValidator) {

    suspend fun run() {
        validator.component.getLogger().d("PlatformBillingValidator", "prepareToRestorePurchases", null)
        // If the billing storage is not a PurchaseRepository, this cast throws ClassCastException.
        val repository = validator.component.getBillingStorage() as PurchaseRepository
        withContext((repository.component.getCoroutineHolder() as CoroutineHolder).dispatcher.value) {
            RestorePurchasesTask(repository).run()
        }
    }

}
