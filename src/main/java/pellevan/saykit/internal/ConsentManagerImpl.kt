/*
 * The GDPR consent: asks for it through Google's consent form or the SDK's own dialog, stores it,
 * passes it on to the ad mediation, and revokes it on the player's request.
 */
package pellevan.saykit.internal

import com.applovin.sdk.AppLovinPrivacySettings
import pellevan.saykit.ads.ConsentPopup
import pellevan.saykit.ads.GoogleConsentController

private typealias GoogleConsentControllerImpl = GoogleConsentController
private typealias GoogleConsentPopupImpl = ConsentPopup
private typealias SdkHolder = RemoteConfigStore

class ConsentManagerImpl(val dependencies: ServiceLocator) {
    private val consentController get() = dependencies.consentController
    private val consentStorage get() = dependencies.consentStorage
    private val scheduler get() = dependencies.unityConsentController
    private val mediationController get() = dependencies.mediationController
    private val analytics get() = dependencies.eventSender
    private val sdk get() = dependencies.remoteConfigManager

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
        scheduler.showConsent()
        sendGrantEvent()
        consentStorage.save()
        mediationController.release()
    }

    fun sendGrantEvent() {
        analytics.send(event = "gdpr_grant_consent")
    }

    /**
     * Unlike revokeConsent, this leaves mediation consent as it is and forces the Google screen
     * instead of going through the scheduler.
     */
    suspend fun resetAndRevokeConsent() {
        resetGoogleConsent()
        analytics.send(event = "gdpr_revoke_consent")
        revokeStoredConsent()
        showConsentScreenGoogle(true)
    }

    private fun resetGoogleConsent() {
        // Each cast requires the concrete implementation and throws ClassCastException otherwise.
        val controller = consentController as GoogleConsentControllerImpl
        controller.dependencies.logger.log("[GoogleConsentController][reset]")
        val popup = controller.dependencies.googleConsentPopup as GoogleConsentPopupImpl
        popup.dependencies.logger.log("[GoogleConsentPopup][reset]")
        popup.consentInformation.reset()
    }

    private fun revokeStoredConsent() {
        val storage = consentStorage as ConsentStorageImpl
        storage.dependencies.logger.log("[ConsentStorage][revoke]")
        storage.setConsentGiven(false)
        storage.setConsentTime(1584621000)
    }

    private fun revokeMediationConsent() {
        val mediation = mediationController as ConsentMediationImpl
        mediation.dependencies.logger.log("[ConsentMediation][revoke]")
        AppLovinPrivacySettings.setHasUserConsent(false, mediation.dependencies.context)
    }

    fun consentConfig() = gdprSettings()

    fun gdprSettings(): GdprConfig {
        sdk as SdkHolder
        return RemoteConfigStore.config.gdpr
    }
}
