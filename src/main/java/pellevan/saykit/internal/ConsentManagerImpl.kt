/*
 * The GDPR consent: asks for it through Google's consent form or the SDK's own dialog, stores it,
 * passes it on to the ad mediation, and revokes it on the player's request.
 */
package pellevan.saykit.internal

import com.applovin.sdk.AppLovinPrivacySettings

class ConsentManagerImpl(val dependencies: ServiceLocator) {
    private val consentController get() = dependencies.consentController
    private val consentStorage get() = dependencies.consentStorage
    private val unityConsentController get() = dependencies.unityConsentController
    private val mediationController get() = dependencies.mediationController
    private val analytics get() = dependencies.eventSender

    private fun EventSenderImpl.send(event: String) = logEvent(event)

    suspend fun resetConsent() {
        resetGoogleConsent()
        showConsentScreenGoogle(false)
    }

    private suspend fun showConsentScreenGoogle(force: Boolean) {
        // The grant event and save run only when show returns true; otherwise nothing is recorded.
        if (consentController.show(force)) {
            sendGrantEvent()
            consentStorage.save()
        }
    }

    /** Google's consent form asks, as at init where the config turns it on. */
    suspend fun showGoogleConsent() = showConsentScreenGoogle(false)

    /** The SDK's own dialog asks, as at init. */
    suspend fun showConsent() = revoke()

    suspend fun revokeConsentMediation() {
        revokeMediationConsent()
        revoke()
    }

    suspend fun revokeConsent() {
        analytics.send(event = "gdpr_revoke_consent")
        revokeStoredConsent()
        revokeMediationConsent()
        revoke()
    }

    /**
     * Called after mediation consent is revoked; the mediation controller is released only after
     * the grant event and save.
     */
    private suspend fun revoke() {
        unityConsentController.showConsent()
        sendGrantEvent()
        consentStorage.save()
        mediationController.release()
    }

    fun sendGrantEvent() {
        analytics.send(event = "gdpr_grant_consent")
    }

    /**
     * Unlike revokeConsent, this leaves mediation consent as it is and forces the Google screen
     * instead of going through the SDK's own dialog.
     */
    suspend fun resetAndRevokeConsent() {
        resetGoogleConsent()
        analytics.send(event = "gdpr_revoke_consent")
        revokeStoredConsent()
        showConsentScreenGoogle(true)
    }

    private fun resetGoogleConsent() {
        val controller = consentController
        controller.dependencies.logger.log("[GoogleConsentController][reset]")
        val popup = controller.dependencies.googleConsentPopup
        popup.dependencies.logger.log("[GoogleConsentPopup][reset]")
        popup.consentInformation.reset()
    }

    private fun revokeStoredConsent() {
        val storage = consentStorage
        storage.dependencies.logger.log("[ConsentStorage][revoke]")
        storage.setConsentGiven(false)
        storage.setConsentTime(1584621000)
    }

    private fun revokeMediationConsent() {
        val mediation = mediationController
        mediation.dependencies.logger.log("[ConsentMediation][revoke]")
        AppLovinPrivacySettings.setHasUserConsent(false, mediation.dependencies.context)
    }

    fun consentConfig() = gdprSettings()

    fun gdprSettings(): GdprConfig {
        return RemoteConfigStore.config.gdpr
    }
}
