/*
 * Keeps when the banner stopped finding fill: the first failed load since the time was cleared
 * sets it, and a load that fills leaves it, so the next impression reports how long the banner
 * went unfilled. A change in the banner's visibility clears it, as does each impression.
 */
package pellevan.saykit.core

import kotlinx.coroutines.launch
import kotlin.time.Duration
import pellevan.saykit.internal.ServiceLocator

class AdBannerNoFillTracker(@JvmField val dependencies: ServiceLocator) {
    var noFillTime: Duration? = null
    internal val remoteConfigProvider get() = dependencies.remoteConfigManager
    val timeDiffer get() = dependencies.timeDiffer
    val logger get() = dependencies.logger

    init {
        dependencies.coroutineScopeLogic.launch {
            dependencies.bannerLayout.isVisible.collect(AdBannerNoFillClearer(this@AdBannerNoFillTracker))
        }
    }

    fun clearTime() {
        noFillTime = null
    }

    fun onLoadFailed() {
        dependencies.logger.log("[AdBannerNoFillTracker][onLoadFailed]")
        if (noFillTime == null) {
            noFillTime = dependencies.currentDuration.value
        }
    }

    fun onLoaded() {
        dependencies.logger.log("[AdBannerNoFillTracker][onLoaded]")
    }
}
