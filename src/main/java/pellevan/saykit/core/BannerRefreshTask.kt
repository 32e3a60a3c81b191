/*
 * On each run, if the ad manager allows banners, logs a show_banner event based on elapsed time
 * and then refreshes the banner unless the config disables it.
 */
package pellevan.saykit.core

import pellevan.saykit.SayKit

internal class BannerRefreshTask {
    fun run() {
        val adManager = SayKit.getAdManager()
        if (!adManager.isEnabled("showBanner")) return
        val bannerHolder = adManager.bannerHolder
        val banner = bannerHolder.get()
        val currentDuration = banner.component.getCurrentDuration()
        // Report "show_banner" at most once per refresh interval
        if (currentDuration - banner.lastShown > refreshInterval) {
            // Moving lastShown to now makes the next event wait a full interval; the check is
            // strict, so exactly refreshInterval elapsed does not log.
            banner.lastShown = currentDuration
            banner.component.getEventSender().logEvent("show_banner")
        }
        if (!banner.component.getConfigHolder().config.disableBanner) {
            banner.refresh()
        }
    }
}
