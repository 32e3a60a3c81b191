/*
 * Unless the billing manager is disposed, logs the callback and launches
 * HandleNonConfirmedPurchasesLambda on the manager's main context. It returns without waiting for
 * that job.
 */
package pellevan.saykit.core

import kotlinx.coroutines.launch

class NonConfirmedPurchasesCheck(
    private val billingManager: BillingManager,
) {
    suspend operator fun invoke() {
        val manager = billingManager
        if (!manager.isDisposed) {
            manager.dependencies.logger.log("[BillingManager][onNonConfirmedPurchasesFound] callback")
            manager.dependencies.coroutineScope.launch(
                manager.dependencies.coroutineContexts.main,
                block = HandleNonConfirmedPurchasesLambda(manager)
            )
        }
    }
}
