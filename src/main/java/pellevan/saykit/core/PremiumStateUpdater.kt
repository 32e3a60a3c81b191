/*
 * Marks premium as enabled in the premium manager's state and logs a premium_enabled event. The
 * enabled flag only decides whether the event carries the Offerwall placement; the state is set to
 * enabled either way.
 */
package pellevan.saykit.core

import pellevan.saykit.internal.PremiumManagerImpl
import pellevan.saykit.internal.ServiceLocator

internal class PremiumStateUpdater(
    private val enabled: Boolean
) {
    suspend fun run() {
        (ServiceLocator.premiumManager as PremiumManagerImpl).apply {
            dependencies.premiumState.setEnabled(true)
            val placement = if (this@PremiumStateUpdater.enabled) "Offerwall" else null
            dependencies.eventSender.logEvent("premium_enabled", placement = placement)
        }
    }
}
