/*
 * Hosts the banner slot on the current activity. It starts the loading, bidding, readiness and
 * refresh jobs once, places the ad view in a colored container pinned to the bottom of the screen,
 * and publishes bid prices to whoever collects bidFlow. Sizes, colors, floors and timeouts come
 * from remote config and state, with fallbacks for bad values. View removal errors are logged and
 * reported rather than thrown, so a failed detach does not abort rendering. The banner on show
 * is the loaded one with the highest revenue; it is on the current activity while isVisible holds,
 * and each revenue it pays is reported as an impression.
 */
package pellevan.saykit.internal

import android.app.Activity
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlin.time.Duration.Companion.seconds
import pellevan.saykit.SayKitAdRevenuePaidData
import pellevan.saykit.ads.AdBannerLoadController
import pellevan.saykit.ads.AdBannerNativeLoader
import pellevan.saykit.ads.BannerImpressionEvent
import pellevan.saykit.ads.BannerType
import pellevan.saykit.ads.BannerWebLoader
import pellevan.saykit.ads.BidEntry
import pellevan.saykit.ads.BidPricesEvent
import pellevan.saykit.ads.LoadSuccessEvent
import pellevan.saykit.ads.LoadedBanner
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class BannerLayoutImpl(
    val dependencies: ServiceLocator,
) {
    private val context get() = dependencies.application
    private val remoteConfig get() = dependencies.remoteConfigManager
    private val mediation get() = dependencies.mediation
    private val logger get() = dependencies.logger
    private val systemInfo get() = dependencies.systemInfo
    private val crashlytics get() = dependencies.crashlytics.crashlytics

    private fun track(type: String, errorMsg: String?, errorLongMsg: String? = null) =
        dependencies.eventSender.logEvent(type, extra1 = errorMsg, extra2 = errorLongMsg)

    /**
     * Hot flow with no replay, so bid events emitted while nothing collects are lost.
     */
    val bidFlow = MutableSharedFlow<BidPricesEvent>()
    internal val loadedAds = mutableListOf<LoadedBanner>()
    val readyState = MutableStateFlow(false)
    /**
     * Created lazily on the first show and reused afterward; hiding detaches it but keeps the
     * reference.
     */
    private var bannerLayout: FrameLayout? = null
    /**
     * Guards initIfNeeded so later calls return early.
     */
    private var initialized = false
    val isVisible = MutableStateFlow(false)
    val revenuePaidFlow = MutableSharedFlow<SayKitAdRevenuePaidData>()
    /** The loaded banner that is on show, or would be while the banner is hidden. */
    private val selected = MutableStateFlow<LoadedBanner?>(null)
    private var selectedAt = Duration.ZERO
    private val webController = AdBannerLoadController(
        BannerType.BannerBase,
        BannerType.BannerBidding,
        BannerWebLoader(dependencies),
        BannerWebLoader(dependencies),
        dependencies,
    )
    private val nativeController = AdBannerLoadController(
        BannerType.NativeBase,
        BannerType.NativeBidding,
        AdBannerNativeLoader(dependencies),
        AdBannerNativeLoader(dependencies),
        dependencies,
    )

    /**
     * Returns a floor only when there are at least two candidates and both a base banner and a
     * base native candidate report revenue. Type 1 takes the higher revenue, type 2 the lower, and
     * any other type gives none; revenues 0.8 and 1.2 give 1.2 under type 1 and 0.8 under type 2.
     */
    private fun selectBannerFloor(sources: List<LoadedBanner>): Float? {
        if (sources.size <= 1) return null
        return when (remoteConfig.config.ads_settings.banner_floor_type) {
            1 ->
                maxOf(
                    sources.firstOrNull { it.type == BannerType.BannerBase }?.info()?.revenue ?: return null,
                    sources.firstOrNull { it.type == BannerType.NativeBase }?.info()?.revenue ?: return null,
                ).toFloat()
            2 ->
                minOf(
                    sources.firstOrNull { it.type == BannerType.BannerBase }?.info()?.revenue ?: return null,
                    sources.firstOrNull { it.type == BannerType.NativeBase }?.info()?.revenue ?: return null,
                ).toFloat()
            else -> null
        }
    }

    private fun createBannerLayout(): FrameLayout {
        return FrameLayout(context).apply {
            // Any parse failure falls back to white instead of failing layout creation.
            val colorInt = try {
                Color.parseColor(remoteConfig.config.ads_settings.banner_bg_color)
            } catch (_: Throwable) {
                Color.WHITE
            }
            setBackgroundColor(colorInt)
            // Setting a click listener makes the container clickable, so taps on its padding stop
            // here rather than reaching views beneath.
            setOnClickListener { /* consume */ }
        }
    }

    /**
     * Converts the configured seconds and raises anything below RefreshDefaults.minTimeout to that
     * minimum, logging and tracking a warning; a configured 0 yields the minimum.
     */
    private fun getWebRefreshTimeout(adsConfig: AdsSettings): Duration {
        val raw = adsConfig.banner_refresh_timeout.toDuration(DurationUnit.SECONDS)
        return if (raw < RefreshDefaults.minTimeout) {
            val msg =
                "[AdBannerManager][getWebRefreshTimeout] timeout=$raw"
            logger.warn(msg)
            track(
                type = "sk_warning",
                errorMsg = msg,
            )
            RefreshDefaults.minTimeout
        } else raw
    }

    /**
     * Same clamp as the web timeout, applied to the native refresh setting.
     */
    private fun getNativeRefreshTimeout(adsConfig: AdsSettings): Duration {
        val raw = adsConfig.native_refresh_timeout.toDuration(DurationUnit.SECONDS)
        return if (raw < RefreshDefaults.minTimeout) {
            val msg =
                "[AdBannerManager][getNativeRefreshTimeout] timeout=$raw"
            logger.warn(msg)
            track(
                type = "sk_warning",
                errorMsg = msg,
            )
            RefreshDefaults.minTimeout
        } else raw
    }

    private suspend fun publishBidPrices(
        entries: ArrayList<BidEntry>,
        selected: LoadedBanner,
    ) {
        // With one entry or none there is nothing to compare, so no event is sent.
        if (entries.size <= 1) {
            return
        }
        // Each list holds the bidding price and then the base price, with -1.0 marking a kind that
        // has no entry.
        bidFlow.emit(
            BidPricesEvent(
                isBidding = selected.type.isBidding,
                nativeBidPrices = listOf(
                    entries.firstOrNull { it.candidate.type == BannerType.NativeBidding }?.price ?: -1.0,
                    entries.firstOrNull { it.candidate.type == BannerType.NativeBase }?.price ?: -1.0,
                ),
                bannerBidPrices = listOf(
                    entries.firstOrNull { it.candidate.type == BannerType.BannerBidding }?.price ?: -1.0,
                    entries.firstOrNull { it.candidate.type == BannerType.BannerBase }?.price ?: -1.0,
                ),
            )
        )
    }

    // A null activity hides the banner, otherwise it is attached to the bottom of the activity content.
    private fun renderBanner(layout: View, activity: Activity?) {
        if (activity == null) {
            logger.debug("[AdBannerManager][render][hide]")
            bannerLayout?.let {
                removeAllViewsFrom(it)
                removeFromParent(it)
            }
        } else {
            logger.debug("[AdBannerManager][render][show]")
            // The reused container and the ad view are cleared and detached first, since adding a
            // view that already has a parent throws.
            val container = bannerLayout ?: createBannerLayout().also { bannerLayout = it }
            removeAllViewsFrom(container)
            removeFromParent(container)
            removeFromParent(layout)
            // A negative configured height is clamped to zero.
            val adHeightDp =
                maxOf(
                    mediation.bannerFormat.value.size.height,
                    0,
                )
            // Height converts dp to px against the 160 dpi baseline: a 50 dp banner at 480 dpi is
            // 150 px, centered in the container.
            container.addView(
                layout,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    systemInfo.calculateScreen().dpi * adHeightDp / DisplayMetrics.DENSITY_DEFAULT,
                    Gravity.CENTER,
                )
            )
            val decorView = activity.findViewById<ViewGroup>(android.R.id.content)
            // Without a content view the container stays unattached.
            if (decorView != null) {
                val padding = remoteConfig.config.ads_settings.banner_bg_padding
                // The container is taller than the ad by the non-negative padding: 50 dp plus
                // padding 10 at 480 dpi gives 180 px.
                val containerHeight = maxOf(
                    mediation.bannerFormat.value.size.height,
                    0,
                ) + maxOf(0, padding)
                val heightPx = systemInfo.calculateScreen().dpi * containerHeight / DisplayMetrics.DENSITY_DEFAULT
                decorView.addView(
                    container,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        heightPx,
                        Gravity.BOTTOM,
                    )
                )
            }
        }
    }

    private fun resolveFloorCoef(): Float? {
        // The config value counts only when positive.
        return remoteConfig.config.ads_settings.run { if (banner_floor_coef > 0f) banner_floor_coef else null }
    }

    private fun runInScope(block: suspend () -> Unit) = dependencies.coroutineScopeLogic.launch { block() }

    private suspend fun loadAds(webAdIds: List<String>, amazonAdId: String?) {
        webController.initIfNeeded(webAdIds, amazonAdId)
        webController.loadIfNeeded(selectBannerFloor(loadedAds), resolveFloorCoef())
    }

    private suspend fun loadBids(nativeAdIds: List<String>) {
        nativeController.initIfNeeded(nativeAdIds, null)
        nativeController.loadIfNeeded(null, null)
    }

    /**
     * On each banner that loads, web or native, marks the layout ready and puts the loaded banner
     * with the highest revenue on show; the banner it replaces is destroyed. Also keeps the banner
     * on the current activity while isVisible holds, and reports the revenue of the banner on show.
     */
    private suspend fun observeReadyState() {
        runInScope { render() }
        runInScope { reportImpressions() }
        merge(webController.events, nativeController.events).filterIsInstance<LoadSuccessEvent>().collect {
            // The controller stores the banner in its slot right after it announces it.
            yield()
            readyState.value = webController.hasLoaded || nativeController.hasLoaded
            val candidates = listOfNotNull(
                webController.currentBaseBanner,
                webController.currentBiddingBanner,
                nativeController.currentBaseBanner,
                nativeController.currentBiddingBanner,
            )
            val best = candidates.maxByOrNull { it.info().revenue } ?: return@collect
            loadedAds.clear()
            loadedAds.addAll(candidates)
            publishBidPrices(ArrayList(candidates.map { BidEntry(it, it.info().revenue) }), best)
            val previous = selected.value
            if (previous !== best) {
                selectedAt = dependencies.currentDuration.value
                selected.value = best
                if (previous != null && previous !in candidates) previous.destroy()
            }
        }
    }

    private suspend fun render() {
        combine(isVisible, dependencies.activityTracker.currentActivity, selected) { visible, activity, banner ->
            Triple(visible, activity, banner)
        }.collect { (visible, activity, banner) ->
            withContext(dependencies.coroutineContexts.main) {
                if (banner != null) renderBanner(banner.view, if (visible) activity else null)
            }
        }
    }

    private suspend fun reportImpressions() {
        selected.collectLatest { banner ->
            banner?.revenues?.collect { event ->
                val ad = event.ad
                dependencies.bannerAdManager.impressionEvents.emit(
                    BannerImpressionEvent(
                        ad,
                        banner.type,
                        banner.floor(),
                        banner.floorIndex(),
                        banner.floorCoefficient(),
                        banner.type.isBidding,
                        dependencies.timeDiffer.getDiff(selectedAt),
                    )
                )
                revenuePaidFlow.emit(SayKitAdRevenuePaidData(ad.revenue, ad.adUnitId, ad.networkPlacement))
            }
        }
    }

    /**
     * Every refresh timeout, the banner on show gives up its slot and the controller loads
     * another; the banner stays on show until the new one loads.
     */
    private suspend fun startWebRefresh() {
        while (true) {
            delay(getWebRefreshTimeout(dependencies.remoteConfigManager.config.ads_settings))
            val shown = selected.value ?: continue
            webController.clearLoadedBanner(shown.info().adUnitId)
            webController.loadIfNeeded(selectBannerFloor(loadedAds), resolveFloorCoef())
        }
    }

    /** The same refresh for the native banners, at the native refresh timeout. */
    private suspend fun startNativeRefresh() {
        while (true) {
            delay(getNativeRefreshTimeout(dependencies.remoteConfigManager.config.ads_settings))
            val shown = selected.value ?: continue
            nativeController.clearLoadedBanner(shown.info().adUnitId)
            nativeController.loadIfNeeded(null, null)
        }
    }

    suspend fun initIfNeeded(amazonLeaderAdId: String?, amazonNormalAdId: String?,
        nativeAdIds: List<String>, webAdIds: List<String>) {
        logger.debug("[AdBannerManager][initIfNeeded] amazonLeaderAdId=$amazonLeaderAdId, amazonNormalAdId=$amazonNormalAdId, nativeAdIds=$nativeAdIds, webAdIds=$webAdIds")
        if (initialized) return

        // Set before any job is started, so calls arriving later return early.
        initialized = true
        // The leader state decides which Amazon ad id is passed to loading.
        val amazonAdId = if (mediation.isLeader()) amazonLeaderAdId else amazonNormalAdId
        // Jobs are started in this order: ads, bids, readiness observation, then native and web
        // refresh.
        runInScope { loadAds(webAdIds, amazonAdId) }
        runInScope { loadBids(nativeAdIds) }
        runInScope { observeReadyState() }
        runInScope { startNativeRefresh() }
        runInScope { startWebRefresh() }
    }

    private fun removeAllViewsFrom(layout: FrameLayout) {
        // Failures are logged, tracked as sk_exception and recorded, then swallowed.
        try {
            layout.removeAllViews()
        } catch (throwable: Throwable) {
            logger.exception("[AdBannerManager][removeAllViewsFrom]", throwable)
            track(
                type = "sk_exception",
                errorMsg = "[AdBannerManager][removeAllViewsFrom]",
                errorLongMsg = throwable.message,
            )
            crashlytics.recordException(throwable)
        }
    }

    private fun removeFromParent(view: View) {
        // A view with no ViewGroup parent is left as it is.
        val parent = view.parent as? ViewGroup ?: return
        try {
            parent.removeView(view)
        } catch (throwable: Throwable) {
            logger.exception("[AdBannerManager][removeFromParent]", throwable)
            track(
                type = "sk_exception",
                errorMsg = "[AdBannerManager][removeFromParent]",
                errorLongMsg = throwable.message,
            )
            crashlytics.recordException(throwable)
        }
    }

    private object RefreshDefaults {
        /** The shortest refresh MAX allows a banner. */
        val minTimeout = 10.seconds
    }
}
