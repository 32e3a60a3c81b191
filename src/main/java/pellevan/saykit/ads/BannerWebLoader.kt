/*
 * Builds one MAX banner view on each load call and reports whether the load succeeded.
 * initIfNeeded must run first because it fixes the ad unit, the format and the banner type. After
 * that, load sets up the view with extras. A coroutine attaches a listener that pushes view
 * callbacks into a shared events flow, and load waits for the first load outcome on that flow. On
 * success, the click and revenue events are filtered from the same flow and handed to
 * LoadedBanner, together with the view and the listener job.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch

import pellevan.saykit.core.AdViewListenerAdapter as BannerAdViewListener
import pellevan.saykit.internal.ServiceLocator
import pellevan.shared.util.asString

internal class BannerWebLoader(
    val dependencies: ServiceLocator,
) : AdBannerContext {
    private val mediation get() = dependencies.mediation
    private val logger get() = dependencies.logger
    private val scope get() = dependencies.coroutineScopeLogic
    private val noFillTracker get() = dependencies.bannerNoFillTracker

    override lateinit var adUnitId: String
        private set
    private lateinit var adFormat: MaxAdFormat
    private lateinit var bannerType: BannerType
    private var initialized = false

    override suspend fun initIfNeeded(adId: String, type: BannerType) {
        // Only the first call takes effect, so later calls with a different adId or type are
        // ignored and the loader stays bound to its first unit.
        if (initialized) return

        val format = mediation.bannerFormat.value
        logger.log("[AdBannerWebLoader][initIfNeeded] adId=$adId, type=$type, format=$format")
        adUnitId = adId
        bannerType = type
        adFormat = format
        initialized = true
    }

    override suspend fun load(
        floor: Float?,
        bid: BidResult?,
    ): BannerLoadResult {
        // Without this guard, reading the lateinit fields below would throw a less descriptive
        // uninitialized-property error.
        if (!initialized) {
            throw IllegalStateException("[AdBannerWebLoader] Loader is not initialized. Call initIfNeeded() first")
        }

        // A null floor still adds the key, with a null value, instead of leaving it out.
        val extras = mapOf("jC7Fp" to floor?.asString)
        // The Amazon bid outcome is passed as local extras, which hold objects rather than
        // strings. Any other BidResult gives no local extras at all.
        val localExtras = when (bid) {
            is BidError -> mapOf("amazon_ad_error" to bid.error)
            is BidSuccess -> mapOf("amazon_ad_response" to bid.response)
            else -> null
        }
        logger.log("[AdBannerWebLoader][load] type=$bannerType, extras=$extras, localExtras=$localExtras")

        val sdk = mediation.awaitSdk()
        val adView = MaxAdView(adUnitId, adFormat, sdk, dependencies.application)
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        // Auto-refresh is stopped before loading, so the view serves only the ad from this load.
        // The flag set just before lets the stop apply immediately.
        adView.stopAutoRefresh()
        extras.forEach { (key, value) -> adView.setExtraParameter(key, value) }
        localExtras?.forEach { (key, value) -> adView.setLocalExtraParameter(key, value) }

        val internalEvents = MutableSharedFlow<Any>()
        val job = scope.launch { bannerLoadLoop(adView, internalEvents) }
        // The load starts once the wait below is subscribed. The first event of type
        // BannerLoadEvent ends the wait, and any other events emitted before it are skipped.
        val loadResult = internalEvents
            .onSubscription { adView.loadAd() }
            .filterIsInstance<BannerLoadEvent>()
            .first()
        return when (loadResult) {
            is BannerLoadFailedEvent -> {
                // Nothing shows a view that failed to load, so it and its listener go now.
                job.cancel()
                adView.destroy()
                noFillTracker.onLoadFailed()
                BannerLoadFailure(loadResult.error)
            }

            is BannerLoadedEvent -> {
                noFillTracker.onLoaded()
                val ad = loadResult.ad
                val type = bannerType
                // Both flows are views of the same shared flow, which has no replay buffer, so
                // events emitted while nobody collects them are lost.
                val clickEvents = internalEvents.filterIsInstance<BannerClickEvent>()
                val revenueEvents = internalEvents.filterIsInstance<BannerRevenueEvent>()
                BannerLoadSuccess(LoadedBanner(ad, clickEvents, revenueEvents, type, adView, this, job))
            }
        }
    }

    // Forwards the ad view callbacks into the events flow until the job is cancelled
    private suspend fun bannerLoadLoop(
        adView: MaxAdView,
        internalEvents: MutableSharedFlow<Any>,
    ) {
        val listener = BannerAdViewListener(scope, internalEvents)
        adView.setListener(listener)
        adView.setRevenueListener(listener)
        awaitCancellation()
    }

}
