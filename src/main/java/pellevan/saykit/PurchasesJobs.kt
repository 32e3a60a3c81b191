/*
 * The premium, billing, offerwall and catalogue jobs that the facade launches on the logic scope.
 */
package pellevan.saykit

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import pellevan.saykit.core.OfferwallOpenJob
import pellevan.saykit.core.PremiumStateUpdater
import pellevan.saykit.internal.PremiumManagerImpl
import pellevan.saykit.internal.ServiceLocator
import pellevan.shared.util.trimOrNullIfBlank

internal suspend fun enablePremiumJob(offerwall: Boolean) {
    PremiumStateUpdater(offerwall).run()
}

internal suspend fun disablePremiumJob(offerwall: Boolean) {
    (ServiceLocator.premiumManager as PremiumManagerImpl).apply {
        dependencies.premiumState.setEnabled(false)
        dependencies.eventSender.logEvent("premium_disabled", placement = if (offerwall) "Offerwall" else null)
    }
}

/**
 * Opens the store's subscription page, for the given product of this app when there is one.
 */
internal suspend fun openSubscriptionCenterJob(productId: String?) {
    val opener = ServiceLocator.chromeTabsOpener
    val product = productId.trimOrNullIfBlank
    var url = "https://play.google.com/store/account/subscriptions"
    if (product != null) {
        url += "?sku=$product&package=${opener.dependencies.appInfo.packageName}"
    }
    opener.openUrl(url)
}

internal suspend fun inAppOfferJob(place: String?, extra: String?) {
    ServiceLocator.eventSender.logEvent("inapp_offer", extra1 = place.trimOrNullIfBlank, extra2 = extra.trimOrNullIfBlank)
}

/**
 * Opens the catalogue page that the start set up in a Custom Tab, with the placement and params as
 * its query, and tells the callback whether it opened; at once false while there is no catalogue.
 */
internal suspend fun sayCatalogueShowJob(placement: String?, params: String?, callback: SayKitSayCatalogShownCallback?) {
    ServiceLocator.logger.log("[SayCatalogue][show] placement=$placement, params=$params")
    val page = ServiceLocator.catalogueLoader.url?.newBuilder()
        ?.addQueryParameter("placement", placement)
        ?.addQueryParameter("params", params)
        ?.build()
    val shown = page != null && ServiceLocator.chromeTabsOpener.openUrl(ServiceLocator.interceptorHolder.redirect(page).toString())
    withContext(ServiceLocator.coroutineContexts.main) {
        callback?.onShown(shown)
    }
}

/**
 * Tells analytics that the game offered the catalogue from the source, as "saycatalogue_offer".
 */
internal suspend fun sayCatalogueTrackJob(source: String?) {
    ServiceLocator.eventSender.logEvent("saycatalogue_offer", extra1 = source.trimOrNullIfBlank)
}

internal suspend fun showOfferwallJob(placement: String?) {
    coroutineScope { OfferwallOpenJob(placement)(this) }
}

internal suspend fun showOfferwallJob(placement: String?, noAds: Boolean) {
    ServiceLocator.offerwallManager.show(placement.trimOrNullIfBlank, noAds)
}
