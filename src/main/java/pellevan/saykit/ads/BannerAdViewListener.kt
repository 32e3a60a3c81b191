/*
 * Turns AppLovin MAX banner callbacks into events on the loader's events flow. The loaded,
 * load-failed, clicked and revenue-paid callbacks each build an event object and emit it from the
 * given scope. The expanded, collapsed, displayed, hidden and display-failed callbacks do nothing.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class BannerAdViewListener(
    val scope: CoroutineScope,
    val events: MutableSharedFlow<Any>,
) : MaxAdViewAdListener, MaxAdRevenueListener {

    override fun onAdExpanded(ad: MaxAd) {
    }

    override fun onAdCollapsed(ad: MaxAd) {
    }

    override fun onAdLoaded(ad: MaxAd) {
        val event = BannerLoadedEvent(ad)
        scope.launch { events.emit(event) }
    }

    override fun onAdDisplayed(ad: MaxAd) {
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
    }

    override fun onAdHidden(ad: MaxAd) {
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // A failed load has no MaxAd, so the event carries only the error, and adUnitId is not
        // used.
        val event = BannerLoadFailedEvent(AdLoadError(error))
        scope.launch { events.emit(event) }
    }

    override fun onAdClicked(ad: MaxAd) {
        val event = BannerClickEvent(ad)
        scope.launch { events.emit(event) }
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        val event = BannerRevenueEvent(ad)
        scope.launch { events.emit(event) }
    }
}
