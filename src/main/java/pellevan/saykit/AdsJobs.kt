/*
 * The fullscreen ad jobs that the facade launches on the logic scope.
 */
package pellevan.saykit

import kotlinx.coroutines.withContext
import pellevan.saykit.internal.ServiceLocator
import pellevan.shared.util.trimOrNullIfBlank

/**
 * Tells analytics that the game offered an interstitial at the place.
 */
internal suspend fun interstitialOfferJob(place: String?, extra: String?) {
    ServiceLocator.eventSender.logEvent("interstitial_offer", extra1 = place.trimOrNullIfBlank, extra2 = extra.trimOrNullIfBlank)
}

/**
 * Tells analytics that the game offered a rewarded ad at the place.
 */
internal suspend fun rewardedOfferJob(place: String?, extra: String?) {
    ServiceLocator.eventSender.logEvent("rewarded_offer", extra1 = place.trimOrNullIfBlank, extra2 = extra.trimOrNullIfBlank)
}

/**
 * Opens the mediation debugger once the mediation SDK is initialized.
 */
internal suspend fun mediationDebuggerJob() {
    val mediation = ServiceLocator.mediation
    val sdk = mediation.awaitSdk()
    withContext(mediation.dependencies.coroutineContexts.main) {
        sdk.showMediationDebugger()
    }
}
