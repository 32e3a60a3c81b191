/*
 * showBannerJob: if the ad manager allows banners, logs a show_banner event based on elapsed time
 * and then shows the banner unless the config disables it. hideBannerJob hides it.
 */
package pellevan.saykit

import pellevan.saykit.internal.ServiceLocator

suspend fun showBannerJob() {
    val adManager = ServiceLocator.adManager
    if (!adManager.isReady("showBanner")) return
    val banner = adManager.dependencies.bannerAdManager
    val currentDuration = banner.dependencies.currentDuration.value
    val refreshInterval = banner.refreshInterval
    // Report "show_banner" at most once per refresh interval
    if (currentDuration - banner.lastShown > refreshInterval) {
        // Moving lastShown to now makes the next event wait a full interval; the check is
        // strict, so exactly refreshInterval elapsed does not log.
        banner.lastShown = currentDuration
        banner.dependencies.eventSender.logEvent("show_banner")
    }
    if (!banner.dependencies.localConfig.config.disableBanner) {
        banner.show()
    }
}

suspend fun hideBannerJob() {
    val adManager = ServiceLocator.adManager
    if (!adManager.isReady("hideBanner")) return
    adManager.dependencies.bannerAdManager.hide()
}
