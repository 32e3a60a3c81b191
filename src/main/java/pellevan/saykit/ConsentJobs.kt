/*
 * The consent jobs that the facade launches on the logic scope.
 */
package pellevan.saykit

import pellevan.saykit.internal.ServiceLocator

/**
 * Revokes the stored consent and asks again: through Google's consent form where the config turns
 * it on, else through the SDK's own dialog.
 */
internal suspend fun revokeGdprConsentJob() {
    val consentManager = ServiceLocator.consentManager
    if (consentManager.gdprSettings().googleConsentEnabled) {
        consentManager.resetAndRevokeConsent()
    } else {
        consentManager.revokeConsent()
    }
}
