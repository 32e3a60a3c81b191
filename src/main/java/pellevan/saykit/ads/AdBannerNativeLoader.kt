/*
 * Loads one native ad for a banner slot through the AppLovin MAX native ad loader and returns the
 * outcome as a banner load result. initIfNeeded must run first. It fixes the ad unit, banner type
 * and format, and installs a listener that turns SDK callbacks into objects on the shared events
 * flow. load then sets extras, builds a native ad view and waits on events for the first load
 * result. On success, the same flow keeps feeding click and revenue events to the returned
 * LoadedBanner.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.applovin.sdk.R
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pellevan.saykit.internal.ServiceLocator
import pellevan.shared.util.getAsString

internal class AdBannerNativeLoader(
    val dependencies: ServiceLocator,
) : AdBannerContext {
    private val mediation get() = dependencies.mediation
    private val logger get() = dependencies.logger
    private val context get() = dependencies.application
    private val loaderScope get() = dependencies.coroutineScopeLogic
    private val noFillTracker get() = dependencies.bannerNoFillTracker
    private suspend fun runOnMain(block: () -> Unit) = withContext(dependencies.coroutineContexts.main) { block() }

    override lateinit var adUnitId: String
    /**
     * Carries both load results and later ad events. With no replay, an emission reaches only the
     * collectors subscribed at that moment.
     */
    private val events = MutableSharedFlow<Any>()

    private var initialized = false
    private lateinit var adLoader: MaxNativeAdLoader
    private lateinit var bannerType: BannerType
    private lateinit var adFormat: MaxAdFormat

    /**
     * Setup runs once. Later calls return at once, so a different adId or type passed afterwards
     * is ignored and the first values stay.
     */
    override suspend fun initIfNeeded(adId: String, type: BannerType) {
        if (initialized) return
        val format = mediation.bannerFormat.value
        logger.log("[AdBannerNativeLoader][initIfNeeded] adId=$adId, type=$type, format=$format")
        adUnitId = adId
        bannerType = type
        adFormat = format

        adLoader = MaxNativeAdLoader(adId, mediation.awaitSdk(), context)
        runOnMain {
            adLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    loaderScope.launch { events.emit(BannerLoadedEvent(ad)) }
                }

                override fun onNativeAdLoadFailed(unitId: String, error: MaxError) {
                    loaderScope.launch { events.emit(BannerLoadFailedEvent(AdLoadError(error))) }
                }

                override fun onNativeAdClicked(ad: MaxAd) {
                    logger.log("[AdBannerNativeLoader][onNativeAdClicked] type=$bannerType")
                    loaderScope.launch { events.emit(BannerClickEvent(ad)) }
                }

                // Expiry is only logged. Nothing is emitted, so neither a waiting load nor an
                // existing banner learns of it.
                override fun onNativeAdExpired(ad: MaxAd) {
                    logger.log("[AdBannerNativeLoader][onNativeAdExpired] type=$bannerType")
                }
            })
            adLoader.setRevenueListener { ad -> loaderScope.launch { events.emit(BannerRevenueEvent(ad)) } }
        }

        initialized = true
    }

    override suspend fun load(floor: Float?, bid: BidResult?): BannerLoadResult {
        // Fails with IllegalStateException unless initIfNeeded has completed, since the lateinit
        // loader, type and format are read below.
        check(initialized) { "[AdBannerNativeLoader] Loader is not initialized. Call initIfNeeded() first" }
        // A null floor still adds this entry, with a null value.
        val extras = mapOf("jC7Fp" to floor?.getAsString())
        // Amazon bidding data, when present, goes in as a local extra. Any other value, including
        // null, adds no local extras.
        val localExtras = when (bid) {
            is BidError -> mapOf("amazon_ad_error" to bid.error)
            is BidSuccess -> mapOf("amazon_ad_response" to bid.response)
            else -> null
        }
        logger.log("[AdBannerNativeLoader][load] type=$bannerType, extras=$extras, localExtras$localExtras")
        // Only the LEADER format gets the leader layout. Every other format uses the banner
        // layout.
        val layoutId = if (adFormat == MaxAdFormat.LEADER) {
            R.layout.max_native_ad_leader_view
        } else {
            R.layout.max_native_ad_banner_view
        }
        // Create the custom layout
        val nativeAdViewBinder = MaxNativeAdViewBinder
            .Builder(layoutId)
            .setAdvertiserTextViewId(R.id.applovin_native_advertiser_text_view)
            .setBodyTextViewId(R.id.applovin_native_body_text_view)
            .setCallToActionButtonId(R.id.applovin_native_cta_button)
            .setIconImageViewId(R.id.applovin_native_icon_image_view)
            .setMediaContentViewGroupId(R.id.applovin_native_media_content_view)
            .setOptionsContentViewGroupId(R.id.applovin_native_options_view)
            .setStarRatingContentViewGroupId(R.id.applovin_native_star_rating_view)
            .setTitleTextViewId(R.id.applovin_native_title_text_view)
            .build()

        val nativeAdView = MaxNativeAdView(nativeAdViewBinder, context)
        for ((key, value) in extras) adLoader.setExtraParameter(key, value)
        localExtras?.let { for ((key, value) in it) adLoader.setLocalExtraParameter(key, value) }
        // loadAd is issued from onSubscription, so the request goes out only once the code below
        // is subscribed and waiting for its result, and an answer that comes at once is not missed.
        val eventFlow = events
            .onSubscription {
                adLoader.loadAd(nativeAdView)
            }

        // first() stops collecting after the first BannerLoadEvent. Clicked events that arrive
        // before it are skipped by the type filter.
        return when (
            val loadResult = eventFlow
                .filterIsInstance<BannerLoadEvent>()
                .first()
        ) {
            is BannerLoadFailedEvent -> {
                noFillTracker.onLoadFailed()
                BannerLoadFailure(loadResult.error)
            }
            is BannerLoadedEvent -> {
                noFillTracker.onLoaded()
                val adData = loadResult.ad
                // These read the same shared events, so clicks and revenues emitted after this
                // load reach the banner's collectors. Each flow wrapper subscribes anew whenever it
                // is collected.
                val clicks = events.filterIsInstance<BannerClickEvent>()
                val revenues = events.filterIsInstance<BannerRevenueEvent>()
                BannerLoadSuccess(
                    LoadedBanner(
                        adData,
                        flow { emitAll(clicks) },
                        flow { emitAll(revenues) },
                        bannerType,
                        nativeAdView,
                        this,
                        adLoader,
                    )
                )
            }
        }
    }
}
