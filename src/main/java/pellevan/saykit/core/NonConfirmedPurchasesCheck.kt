package pellevan.saykit.core

import kotlinx.coroutines.launch

class NonConfirmedPurchasesCheck(
    private val billingManager: BillingManager,
) {
    suspend operator fun invoke() {
        val manager = billingManager
        // Skipped once the manager is disposed. Handling is launched, not awaited, so invoke
        // returns before it runs.
        if (!manager.isDisposed) {
            Logs.log(manager.dependencies.getLogger(), "BillingManager", "onNonConfirmedPurchasesFound", "callback")
            manager.dependencies.getScope().launch(
                (manager.dependencies.getDispatchers() as AppDispatchers).dispatcher.value,
                block = HandleNonConfirmedPurchasesLambda(manager)
            )
        }
    }
}
