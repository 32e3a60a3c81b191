/*
 * Coroutine job that opens the offerwall for an optional placement through the SayKit offerwall
 * manager.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope
import pellevan.saykit.internal.ServiceLocator
import pellevan.shared.util.trimOrNullIfBlank

internal class OfferwallOpenJob(private val placement: String?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ServiceLocator.offerwallManager.show(placement.trimOrNullIfBlank, false)
    }
}
