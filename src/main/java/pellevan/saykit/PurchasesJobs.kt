/*
 * The premium, billing, offerwall and catalogue jobs that the facade launches on the logic scope.
 */
package pellevan.saykit

import pellevan.saykit.core.PremiumStateUpdater
import pellevan.saykit.internal.PremiumManagerImpl
import pellevan.saykit.internal.ServiceLocator

internal suspend fun enablePremiumJob(offerwall: Boolean) {
    PremiumStateUpdater(offerwall).run()
}

internal suspend fun disablePremiumJob(offerwall: Boolean) {
    (ServiceLocator.premiumManager as PremiumManagerImpl).apply {
        dependencies.premiumState.setEnabled(false)
        dependencies.eventSender.logEvent("premium_disabled", placement = if (offerwall) "Offerwall" else null)
    }
}
