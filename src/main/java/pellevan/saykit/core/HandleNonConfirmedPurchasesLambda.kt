/*
 * Tells the game, through the billing manager's listener, that purchases wait for it to accept.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope
import pellevan.saykit.internal.BillingManagerImpl

internal class HandleNonConfirmedPurchasesLambda(
    private val manager: BillingManagerImpl,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.onNonConfirmedPurchaseReceived?.invoke()
    }
}
