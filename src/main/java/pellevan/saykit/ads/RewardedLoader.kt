/*
 * Keeps a set of rewarded ad loaders, one per configured ad unit, and a map of loaded ad infos
 * keyed by ad unit id, which is merged with the postBiddingLoader and interstitialFetcher infos
 * when choosing what to show. initIfNeeded must run first: it builds the loaders, attaches bid
 * parameters and then calls load. load either reuses a cached ad through scheduleReload or
 * restarts loadNext from index zero. Reload results come back through onAdReloaded and
 * onAdReloadFailed, which update the map; a failure that empties the map starts a fresh load.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import pellevan.shared.util.getAsString

/**
 * Members such as logger, analytics, coroutineScope and the providers aren't declared here; they
 * come from the implemented interfaces, with AdServices2 forwarded to appComponent.
 */
internal class RewardedLoader(
    private val appComponent: AppComponent
) : RewardedLoaderHost, AdServices2 by appComponent {

    /**
     * Same order as the adIds passed to initIfNeeded; currentIndex indexes into it and entries are
     * only ever appended.
     */
    private val loaders: ArrayList<MaxRewardedAd> = arrayListOf()

    /**
     * With no buffer, emit suspends until a collector takes the value, so cancelling reloadJob can
     * drop a pending reload.
     */
    private val reloadEvents = MutableSharedFlow<AdInfo>()
    /**
     * tryEmit here never fails: with one slot and DROP_OLDEST, only the newest signal waits for a
     * slow collector.
     */
    private val loadNextEvents = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    private var initialized = false
    /**
     * Lets awaitFloorDelay run only before the very first load.
     */
    private var firstLoad = true
    private var loading = false
    private var currentIndex = 0
    private var reloadJob: Job? = null
    private var loadStartTime = Duration.ZERO
    private var lastRequestTime = Duration.ZERO
    private var destroyed = false

    /**
     * When non-null, the next AdInfo created is typed Floor rather than Default.
     */
    private var currentFloor: Float? = null

    // Index of the current floor (null = no floor), unlike currentIndex which is the loader array index
    private var currentFloorIndex: Int? = null

    // Floors that haven't been used yet; popped when the first loader is requested
    private var floors: MutableList<Float>? = null

    // Ad unit ids matched to floors by index
    private var adUnitIds: List<String>? = null

    /**
     * Set by show and handed to the post- and pre-bidding show calls.
     */
    var showType: Placement? = null

    private val adInfos = ConcurrentHashMap<String, AdInfo>()

    /**
     * When true, selectBestAd keeps awaitable ads even if the pre-bidding await flag is on.
     */
    var preBidding = false

    /**
     * Null arguments are left out of the JSON rather than written as nulls.
     */
    private fun buildRequestJson(
        requestId: String?,
        placement: AdUnitType,
        floor: Float?,
        bids: List<String>?,
    ): String {
        val obj = JsonObject()
        requestId?.let { obj.addProperty("ad_unit_id", it) }
        placement.value?.let { obj.addProperty("ad_unit_type", it) }
        floor?.let { obj.addProperty("floor", it) }
        JsonUtil.addList(obj, bids)
        return obj.toString()
    }

    /**
     * Drops an entry only when a loader for its unit exists and is no longer ready; entries with
     * no matching loader are kept.
     */
    fun clearExpiredAds() {
        adInfos.entries.removeIf { (adUnitId, _) ->
            val ad = loaders.firstOrNull { it.adUnitId == adUnitId }
            ad != null && !ad.isReady
        }
        postBiddingLoader.clear()
        interstitialFetcher.clear()
    }

    /**
     * Returns a new list, so callers can filter it without touching adInfos.
     */
    fun collectAdInfos(): MutableList<AdInfo> {
        val entries = adInfos.values.toMutableList()
        postBiddingLoader.adInfo?.let(entries::add)
        interstitialFetcher.adInfo?.let(entries::add)
        return entries
    }

    private fun loadNext() {
        val index = currentIndex
        val loader = loaders.getOrNull(index)
        if (loader == null) {
            loading = false
            return
        }
        // An ad for this unit is already cached, so it is reloaded instead of loading the unit
        // again.
        if (adInfos.containsKey(loader.adUnitId)) {
            loading = false
            adInfos[loader.adUnitId]?.let(::scheduleReload)
            return
        }
        loading = true
        // Floors are applied only to the first of several loaders
        if (index == 0 && loaders.size > 1) {
            val floor = floors?.removeFirstOrNull()
            currentFloor = floor
            if (floor != null) {
                currentFloorIndex = currentFloorIndex?.plus(1) ?: 0
                loader.setExtraParameter("jC7Fp", floor.getAsString())
            } else {
                currentFloorIndex = null
                // No floor is left, so the last one is taken off the loader.
                loader.setExtraParameter("jC7Fp", null)
            }
        } else {
            currentFloor = null
            currentFloorIndex = null
        }
        logger.info("[AdRewardedLoader][loadNext] currentFloor=$currentFloor")
        // Stored in each AdInfo as loadTime by createAdInfo.
        loadStartTime = currentDuration.value
        loadNextEvents.tryEmit(Unit)
        loader.loadAd()
    }

    suspend fun load() {
        if (firstLoad) {
            firstLoad = false
            awaitFloorDelay()
        }
        val fetchMode = postBiddingLoader.fetchMode ?: AdFetchMode.Default
        // With post-bidding fetch on and Default mode, the best cached Default ad is reloaded and
        // loading still continues.
        if (FlagChecker.isEnabled(remoteConfigProvider.config.ads_settings.post_bidding_fetch) &&
            fetchMode == AdFetchMode.Default) {
            findBestAd(fetchMode)?.let(::scheduleReload)
        }
        // Reuse a cached ad when post-bidding fetch is disabled
        if (!FlagChecker.isEnabled(remoteConfigProvider.config.ads_settings.post_bidding_fetch) && adInfos.isNotEmpty()) {
            val bestAd = findBestAd(fetchMode)
            if (bestAd != null) {
                scheduleReload(bestAd)
                return
            }
        }
        // Checked only after the cache paths, so a cached ad can be reused while a load is
        // running.
        if (loading) {
            val msg = "[AdRewardedLoader][load] skip loading, already in progress"
            logger.warn(msg)
            analytics.track("sk_warning", message = msg)
            return
        }
        // Copied so removeFirstOrNull in loadNext doesn't change the provider's list.
        floors = adStateProvider.floors?.toMutableList()
        adUnitIds = adStateProvider.adUnitIds
        currentFloor = null
        currentFloorIndex = null
        currentIndex = 0
        loadNext()
    }

    /**
     * Does nothing when there are neither ad ids nor a pre-bidding id.
     */
    suspend fun initIfNeeded(
        amazonAdId: String?,
        adIds: List<String>?,
        adPostBiddingId: String?,
        adPreBiddingId: String?,
    ) {
        logger.info("[AdRewardedLoader][initIfNeeded] amazonAdId=$amazonAdId, adIds=$adIds, adPostBiddingId=$adPostBiddingId, adPreBiddingId=$adPreBiddingId")
        if (adIds.isNullOrEmpty() && adPreBiddingId == null) {
            return
        }
        if (initialized) {
            return
        }
        // Set before the first suspension, so a later call returns at once even while this one is
        // still awaiting the SDK or activity.
        initialized = true

        if (!adIds.isNullOrEmpty()) {
            val sdk = dispatcherHolder.awaitSdk()
            val activity = dispatcherProvider.awaitActivity()
            for (adId in adIds) {
                val loader = MaxRewardedAd.getInstance(adId, sdk, activity)
                // Auto retries are disabled only when there are several units to step through.
                if (adIds.size > 1) {
                    loader.setExtraParameter("disable_auto_retries", "true")
                }
                loaders.add(loader)
            }
        }

        runSuspended {
            clearExpiredAds()
        }

        if (amazonAdId != null) {
            // The single bid result goes to every loader as a local extra parameter, as either the
            // error or the response.
            when (val bidResult = bidRequestProvider.loadRewarded(amazonAdId)) {
                is BidError -> {
                    for (ad in loaders) {
                        ad.setLocalExtraParameter("amazon_ad_error", bidResult.error)
                    }
                }
                is BidSuccess -> {
                    for (ad in loaders) {
                        ad.setLocalExtraParameter("amazon_ad_response", bidResult.response)
                    }
                }
            }
        }

        // Both sources are prepared before load, so load can read postBiddingLoader.fetchMode.
        postBiddingLoader.prepare(adPostBiddingId)
        runSuspended {
            postBiddingLoader.clear()
        }
        runSuspended {
            interstitialFetcher.clear()
        }

        interstitialFetcher.prepare(adPreBiddingId)

        runSuspended {
            load()
        }
    }

    /**
     * Default and Floor ads are shown from this class's own loaders; the other types are passed on
     * to their sources.
     */
    suspend fun show(
        adInfo: AdInfo,
        placement: Placement,
        waterfall: String,
        isManual: Boolean
    ) {
        showType = placement
        when (adInfo.adUnitType) {
            AdUnitType.Default,
            AdUnitType.Floor -> {
                adInfos[adInfo.priceInfo.adUnitId]?.let {
                    // Records whether this show was manual on the cached entry.
                    it.isShown = isManual
                }
                val loader = loaders.firstOrNull { ad ->
                    ad.isReady && ad.adUnitId == adInfo.priceInfo.adUnitId
                }
                if (loader == null) {
                    val msg = "[AdRewardedLoader][show] No ready loader found for placement=$waterfall"
                    logger.warn(msg)
                    analytics.track("sk_error", message = "Can’t find actual rewarded loader for adUnit=" + adInfo.priceInfo.adUnitId)
                    // The stale entry is removed, so the next selection won't pick it again.
                    adInfos.remove(adInfo.priceInfo.adUnitId)
                    return
                }
                val activity = dispatcherProvider.awaitActivity()
                val params = adShowParamsProvider.build(waterfall, adInfo.floor, adInfo.floorIndex)
                loader.showAd(null, params, activity)
            }
            AdUnitType.PostBidding -> postBiddingLoader.show(waterfall, showType, isManual)
            AdUnitType.PreBidding -> interstitialFetcher.show(waterfall, showType, isManual)
            AdUnitType.RewardedLite -> throw UnsupportedOperationException("Rewarded lite ad is not supported")
        }
    }

    /**
     * Returns at once if fetchAd gives null or the bid fails or takes over seven seconds.
     * Otherwise it waits for the rest of the floor value read as seconds: a floor of 5 with 2 s
     * already spent waits 3 s.
     */
    suspend fun awaitFloorDelay() {
        interstitialFetcher.fetchAd() ?: return
        val startTime = currentDuration.value
        val bidResult = withTimeoutOrNull(7.seconds) { bidRequestProvider.requestBid() }
        if (bidResult == null || !bidResult.success) {
            return
        }
        val floor = adStateProvider.floor ?: return
        val elapsed = timeDiffer.getDiff(startTime)
        val rest = floor.toDouble().toDuration(DurationUnit.SECONDS) - elapsed
        val delta = rest.inWholeSeconds
        // Compares whole seconds, so a remainder of 0.6 s counts as 0 and skips the wait.
        if (delta <= 0) {
            return
        }
        delay(rest)
    }

    /**
     * Always considers every cached type; any other mode considers only Default ads.
     */
    fun findBestAd(fetchMode: AdFetchMode): AdInfo? {
        return adInfos.values.filter { adInfo ->
            fetchMode == AdFetchMode.Always || adInfo.adUnitType == AdUnitType.Default
        }.maxWithOrNull(AdInfo.comparator)
    }

    /**
     * Captures the floor state current at creation time, so it must be called before the next
     * loadNext changes it.
     */
    fun createAdInfo(priceInfo: AdPriceInfo): AdInfo {
        return AdInfo(
            priceInfo = priceInfo,
            adUnitType = if (currentFloor != null) AdUnitType.Floor else AdUnitType.Default,
            loadTime = loadStartTime,
            showTime = lastRequestTime,
            floor = currentFloor,
            floorIndex = currentFloorIndex,
            adUnitIds = getCurrentAdUnitIds(),
        )
    }

    private fun getCurrentAdUnitIds(): List<String>? {
        // Picks the unit id at the floor index: index 1 with ids [a, b] gives [b]; a null index or
        // an index past the end gives null.
        return currentFloorIndex?.let { adUnitIds?.getOrNull(it)?.let { listOf(it) } }
    }

    /**
     * A created fallback is returned but not stored in adInfos.
     */
    fun getOrCreateAdInfo(priceInfo: AdPriceInfo, from: String): AdInfo {
        return adInfos[priceInfo.adUnitId] ?: run {
            val msg = "[AdInterstitialLoader][$from] adInfo not found for id=${priceInfo.adUnitId}, creating fallback"
            logger.warn(msg)
            analytics.track("sk_warning", message = msg)
            createAdInfo(priceInfo)
        }
    }

    fun scheduleReload(adInfo: AdInfo) {
        if (destroyed) return

        // Only one reload is pending at a time; a newer request replaces the older one.
        reloadJob?.cancel()
        reloadJob = coroutineScope.launch {
            reloadEvents.emit(adInfo)
        }
    }

    fun onAdReloaded(sendChannel: SendChannel<ReloadedEvent2>, oldMaxAd: MaxAd, newMaxAd: MaxAd) {
        logger.info("[AdRewardedLoader][onAdReloaded] expiredAd=$oldMaxAd, newAd=$newMaxAd")
        val priceInfo = AdPriceFactory.create(newMaxAd)
        val oldAdInfo = adInfos[oldMaxAd.adUnitId]
        val loadTime = currentDuration.value
        // An existing entry is updated with the new price and load time; otherwise a new one is
        // built from the current floor state.
        val newAdInfo = if (oldAdInfo != null) {
            oldAdInfo.update(priceInfo, loadTime)
        } else {
            createAdInfo(priceInfo)
        }
        // Stored under the new ad's unit id, which may differ from the old key.
        adInfos[newMaxAd.adUnitId] = newAdInfo
        sendChannel.trySend(ReloadedEvent2(oldAdInfo, newAdInfo))
    }

    private fun onAdReloadFailed(sendChannel: ProducerScope<ReloadEvent2>, error: AdError2, oldAdInfo: AdInfo) {
        logger.warn("[AdRewardedLoader][onAdReloadFailed] error=$error, oldAdInfo=$oldAdInfo")
        // The failed ad leaves the map before the event is sent, so listeners see it already gone.
        adInfos.remove(oldAdInfo.priceInfo.adUnitId)
        sendChannel.trySend(ReloadFailedEvent2(error, oldAdInfo))
        // Reloading only when nothing is left avoids overlapping an ad that is still cached.
        if (adInfos.isEmpty()) {
            coroutineScope.launch {
                load()
            }
        }
    }

    /**
     * Removes expired ads, then ranks every source with AdInfo.comparator. Awaitable ads are kept
     * only when preBidding is set or the await flag is off.
     */
    fun selectBestAd(): Pair<AdInfo, Placement>? {
        clearExpiredAds()
        val allAds = collectAdInfos().filter { adInfo ->
            !adInfo.isAwaitable() || preBidding || !FlagChecker.isEnabled(remoteConfigProvider.config.ads_settings.pre_bidding_await)
        }
        val bestAd = allAds.maxWithOrNull(AdInfo.comparator) ?: return null
        // One candidate gives NothingElse. A best ad that ties in revenue with another unit gives
        // Priority: revenues 2.0, 2.0 and 1.0 tie, so Priority. Otherwise the result is
        // HighestRevenue.
        if (allAds.size == 1) {
            return bestAd to Placement.NothingElse
        }

        val controlRevenue = bestAd.priceInfo.revenue
        for (adInfo in allAds) {
            if (adInfo.priceInfo.adUnitId != bestAd.priceInfo.adUnitId && adInfo.priceInfo.revenue == controlRevenue) {
                return bestAd to Placement.Priority
            }
        }

        return bestAd to Placement.HighestRevenue
    }
}
