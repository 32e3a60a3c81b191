/*
 * Passes the user's GDPR consent on to the ad mediation.
 */
package pellevan.saykit.internal

import com.applovin.sdk.AppLovinPrivacySettings

class ConsentMediationImpl(val dependencies: ServiceLocator) {
    /** Where no question is asked, the consent counts as given. */
    fun applyDefault() {
        dependencies.logger.log("[ConsentMediation][applyDefault]")
        AppLovinPrivacySettings.setHasUserConsent(true, dependencies.application)
    }

    /** After the consent dialog; each choice in it has already been passed on as it was made. */
    fun release() {
        dependencies.logger.log("[ConsentMediation][release]")
    }
}
