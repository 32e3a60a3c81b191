/*
 * Loads, tracks and picks interstitial ads from a set of MAX interstitial loaders and from the
 * post-bidding, pre-bidding and lite loaders reached through the dependencies. initIfNeeded must
 * run first. It builds one MaxInterstitialAd per ad id and forwards expiration reloads and the
 * sub-loaders' events into this class's reloadEvents and loadNextEvents flows. loadAds either
 * hands the best loaded ad to the post-bidding fetch or starts a waterfall through loadNext, which
 * applies the next configured floor and records the timing that createAdInfo later copies.
 * selectAdToShow pools every loader's ready ads and picks one or two of them, and show sends the
 * choice back to whichever loader owns it.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.gson.JsonObject
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import pellevan.shared.util.asString
import java.util.concurrent.ConcurrentHashMap

/**
 * Delegates AdDependencies to dep, so the service accessors are also reachable directly on this
 * instance.
 */
internal class InterstitialAdLoader(
    dep: AppComponent,
) : AdServiceProvider,
    AdDependencies by dep {

    private val dep: AdDependencies = dep

    /**
     * Holds one loader per ad id, in the order initIfNeeded received them. loadNext only applies
     * floors to the loader at index 0.
     */
    private val loaders = arrayListOf<MaxInterstitialAd>()
    /**
     * Has no replay and no buffer, so an emit made while nothing is collecting is dropped.
     */
    private val reloadEvents = MutableSharedFlow<Any>()
    /**
     * Keeps at most one pending signal. Because overflow drops the oldest value, tryEmit always
     * succeeds and loadNext never waits on it.
     */
    private val loadNextEvents =
        MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Maps an ad unit id to the AdInfo of an ad loaded through the MAX loaders. Expiration reloads
     * overwrite entries, and entries are removed when their loader reports not ready or no ready
     * loader is found at show time.
     */
    private val loadedAds = ConcurrentHashMap<String, AdInfo>()

    private var initStarted = false
    private var currentIndex = 0
    private var loadInProgress = false
    private var reloadJob: Job? = null
    private var reloadDisabled = false
    private var pendingShowReason: ShowReason? = null
    private var currentFloor: Float? = null
    private var floorIndex: Int? = null
    private var floors: MutableList<Float>? = null
    private var adUnitIds: List<String>? = null
    private var biddingAwaited = false
    private var firstLoad = true
    private var loadStartedAt = Duration.ZERO
    private var lastShownAt = Duration.ZERO

    /**
     * A null adUnitId or floor is left out rather than written as JSON null. The floors list is
     * added through JsonUtil.addList.
     */
    private fun buildRequestJson(
        adUnitId: String?,
        adUnitType: AdUnitType,
        floor: Float?,
        floors: List<String>?
    ): String =
        JsonObject().apply {
            if (adUnitId != null) addProperty("ad_unit_id", adUnitId)
            adUnitType.value?.let { addProperty("ad_unit_type", it) }
            if (floor != null) addProperty("floor", floor)
            JsonUtil.addList(this, floors)
        }.toString()

    /**
     * Gives a one-item list with the unit id at floorIndex. For example, floorIndex 1 with
     * adUnitIds [a, b, c] gives [b]. It returns null when no floor is active or the index is past
     * the list.
     */
    private fun currentFloorAdUnitIds(): List<String>? {
        val index = floorIndex ?: return null
        val adUnitId = adUnitIds?.getOrNull(index) ?: return null
        return listOf(adUnitId)
    }

    suspend fun initIfNeeded(
        amazonAdId: String?,
        adIds: List<String>?,
        adPostBiddingId: String?,
        adPreBiddingId: String?,
        adLiteId: String?,
    ) {
        (dep.logger() as LoggerImpl).log(
            "[AdInterstitialLoader][initIfNeeded] amazonAdId=$amazonAdId, adIds=$adIds, " +
                "adPostBiddingId=$adPostBiddingId, adPreBiddingId=$adPreBiddingId, adLiteId=$adLiteId"
        )
        // With no ad ids and no pre-bidding id there is nothing to set up. initStarted stays false
        // in that case, so a later call that has ids can still initialise.
        if ((adIds == null || adIds.isEmpty()) && adPreBiddingId == null) return
        if (initStarted) return
        initStarted = true
        if (adIds != null && adIds.isNotEmpty()) {
            val sdk = (dep.appLovinSdkProvider() as AppLovinSdkProviderImpl).getSdk()
            val activity = (dep.activityProvider() as ActivityProviderImpl).awaitActivity()
            for (adId in adIds) {
                val loader = MaxInterstitialAd(adId, sdk, activity)
                // Auto retries are turned off only when more than one loader exists; a single
                // loader keeps the SDK default.
                if (adIds.size > 1) {
                    loader.setExtraParameter("disable_auto_retries", "true")
                }
                loaders.add(loader)
            }
        }
        // The expiration listeners are attached inside a callbackFlow so each reload can be sent
        // into the flow's channel and re-emitted on reloadEvents.
        runOnMain {
            dep.adScope().launch {
                callbackFlow<Any> {
                    loaders.forEach { loader ->
                        loader.setExpirationListener { expiredAd, newAd -> onAdReloaded(this, expiredAd, newAd) }
                    }
                    // awaitClose keeps the flow, and so the listeners' channel, open for as long
                    // as the launched coroutine runs.
                    awaitClose()
                }.collect { reloadEvents.emit(it) }
            }
        }
        // The result of the amazonAdId request is attached to every loader as a local extra
        // parameter, either as an error or as a response, before any load starts.
        if (amazonAdId != null) {
            when (val result = (dep.amazonAdLoader() as AmazonAdLoaderImpl).loadInterstitial(amazonAdId)) {
                is AmazonBidError -> for (loader in loaders) {
                    loader.setLocalExtraParameter("amazon_ad_error", result.error)
                }
                is AmazonBidResponse -> for (loader in loaders) {
                    loader.setLocalExtraParameter("amazon_ad_response", result.response)
                }
            }
        }
        (dep.postBiddingLoader() as PostBiddingAdLoaderImpl).initIfNeeded(adPostBiddingId)
        // Each sub-loader is initialised before its flows are collected, and its events are merged
        // into this class's own flows.
        runOnMain {
            dep.adScope().launch {
                (dep.postBiddingLoader() as PostBiddingAdLoaderImpl).reloadEvents.collect { reloadEvents.emit(it) }
            }
        }
        runOnMain {
            dep.adScope().launch {
                (dep.postBiddingLoader() as PostBiddingAdLoaderImpl).loadNextEvents.collect { loadNextEvents.emit(it) }
            }
        }
        (dep.preBiddingLoader() as PreBiddingAdLoaderImpl).initIfNeeded(adPreBiddingId)
        runOnMain {
            dep.adScope().launch {
                (dep.preBiddingLoader() as PreBiddingAdLoaderImpl).reloadEvents.collect { reloadEvents.emit(it) }
            }
        }
        (dep.liteLoader() as LiteAdLoaderImpl).initIfNeeded(adLiteId)
        runOnMain {
            dep.adScope().launch {
                (dep.liteLoader() as LiteAdLoaderImpl).reloadEvents.collect { reloadEvents.emit(it) }
            }
        }
    }

    /**
     * Runs only on the first load. If the pre-bidding loader yields an ad, this waits up to 7
     * seconds for its bid, then sleeps out whatever remains of preBiddingDelay counted from before
     * that wait. For example, a delay of 5 with the bid arriving after 2 seconds sleeps about 3
     * seconds.
     */
    private suspend fun waitForBidTimeout() {
        (dep.preBiddingLoader() as PreBiddingAdLoaderImpl).awaitLoadedAd() ?: return
        val startedAt = dep.currentDuration.value
        val bidResult = withTimeoutOrNull(7.seconds) {
            (dep.preBiddingLoader() as PreBiddingAdLoaderImpl).awaitBid()
        }
        // A bid that timed out or failed skips the extra delay.
        if (bidResult == null || !bidResult.isSuccess) return
        val config = dep.adConfigProvider() as AdConfigProviderImpl
        val maxTimeout = synchronized(config.lock) { config.preBiddingDelay } ?: return
        val bidTimeout = maxTimeout.toDouble().seconds - dep.timeDiffer.getDiff(startedAt)
        // A remainder under one whole second, for example 0.8 seconds, is not waited out.
        if (bidTimeout.inWholeSeconds <= 0L) return
        delay(bidTimeout)
    }

    internal suspend fun loadAds() {
        if (firstLoad) {
            firstLoad = false
            waitForBidTimeout()
            biddingAwaited = true
        }
        val fetchMode = (dep.postBiddingLoader() as PostBiddingAdLoaderImpl).fetchMode ?: AdFetchMode.Default
        // With post_bidding_fetch on and the default fetch mode, the best default ad is handed to
        // the post-bidding fetch, and the waterfall below still runs.
        if (isTrue((dep.configProvider() as ConfigProviderImpl).config.ads_settings.post_bidding_fetch) &&
            fetchMode == AdFetchMode.Default
        ) {
            val bestAdInfo = findBestAdInfo(fetchMode)
            if (bestAdInfo != null) scheduleReload(bestAdInfo)
        }
        // With post_bidding_fetch off, an already loaded ad takes the place of a new waterfall: a
        // fetch is scheduled against it and loadAds returns.
        if (!isTrue((dep.configProvider() as ConfigProviderImpl).config.ads_settings.post_bidding_fetch)) {
            if (loadedAds.isNotEmpty()) {
                val bestAdInfo = findBestAdInfo(fetchMode)
                if (bestAdInfo != null) {
                    scheduleReload(bestAdInfo)
                    return
                }
            }
        }
        // A call made while a waterfall is running is only logged and tracked as sk_warning.
        if (loadInProgress) {
            (dep.logger() as LoggerImpl).error("[AdInterstitialLoader][load] skip loading, already in progress")
            dep.eventTracker().trackEvent(
                "sk_warning",
                message = "[AdInterstitialLoader][load] skip loading, already in progress"
            )
        } else {
            val config = dep.adConfigProvider() as AdConfigProviderImpl
            val configFloors = synchronized(config.lock) { config.floors }
            // Each waterfall works on a fresh mutable copy of the configured floors, because
            // loadNext consumes them with removeFirstOrNull.
            floors = configFloors?.toMutableList()
            adUnitIds = (dep.adConfigProvider() as AdConfigProviderImpl).floorAdUnitIds()
            currentFloor = null
            floorIndex = null
            currentIndex = 0
            loadNext()
        }
    }

    /**
     * Once the index is past the last loader, the waterfall ends. A loader whose unit already has
     * a loaded ad also ends it, and a fetch is scheduled against that ad.
     */
    private fun loadNext() {
        val nextLoader = loaders.getOrNull(currentIndex)
        when {
            nextLoader == null -> loadInProgress = false
            loadedAds.containsKey(nextLoader.adUnitId) -> {
                loadInProgress = false
                loadedAds[nextLoader.adUnitId]?.let { scheduleReload(it) }
            }
            else -> {
                loadInProgress = true
                // Floors apply only to the first loader and only when several loaders exist. Each
                // call pops the next floor, so floors [3.0, 1.5] give floorIndex 0 with 3.0, then
                // 1 with 1.5, then null once the list is empty.
                if (currentIndex == 0 && loaders.size > 1) {
                    val floor = floors?.removeFirstOrNull()
                    currentFloor = floor
                    if (floor != null) {
                        floorIndex = (floorIndex?.plus(1)) ?: 0
                        // The floor is passed to the SDK as a string extra parameter under this
                        // key.
                        nextLoader.setExtraParameter("jC7Fp", floor.asString)
                    } else {
                        floorIndex = null
                        // No floor is left, so the last one is taken off the loader.
                        nextLoader.setExtraParameter("jC7Fp", null)
                    }
                } else {
                    currentFloor = null
                    floorIndex = null
                }
                (dep.logger() as LoggerImpl).log("[AdInterstitialLoader][loadNext] currentFloor=$currentFloor")
                // createAdInfo copies this start time into the AdInfo built for this load.
                loadStartedAt = dep.currentDuration.value
                loadNextEvents.tryEmit(Unit)
                nextLoader.loadAd()
            }
        }
    }

    /**
     * An entry is dropped only when a matching loader exists and reports not ready. An entry with
     * no matching loader is kept. The sub-loaders then clear their own stale ads.
     */
    private fun removeOutdatedAds() {
        loadedAds.entries.removeIf { loadedAd ->
            val loader = loaders.firstOrNull { it.adUnitId == loadedAd.key }
            val outdated = loader?.isReady == false
            if (outdated) {
                (dep.logger() as LoggerImpl).error(
                    "[AdInterstitialLoader][clearOutdatedAdIfAny] Removing ad=${loadedAd.key} since loader is not ready"
                )
            }
            outdated
        }
        (dep.postBiddingLoader() as PostBiddingAdLoaderImpl).clearOutdatedAdIfAny()
        (dep.preBiddingLoader() as PreBiddingAdLoaderImpl).clearOutdatedAdIfAny()
        (dep.liteLoader() as LiteAdLoaderImpl).clearOutdatedAdIfAny()
    }

    /**
     * Builds the AdInfo from the waterfall state at the moment of the call, so it reflects the
     * floor set by the latest loadNext. A non-null currentFloor marks the ad as Floor.
     */
    private fun createAdInfo(price: AdPriceInfo): AdInfo {
        val floor = currentFloor
        val adUnitType = if (floor != null) AdUnitType.Floor else AdUnitType.Default
        val index = floorIndex
        val floorAdUnitIds = index?.let { adUnitIds?.getOrNull(it) }?.let { listOf(it) }
        return AdInfo(
            price,
            adUnitType,
            loadStartedAt,
            lastShownAt,
            floor,
            index,
            floorAdUnitIds,
        )
    }

    /**
     * Returns a snapshot list of the MAX ads plus at most one ad from each of the post-bidding,
     * pre-bidding and lite loaders.
     */
    private fun getAllAdInfos(): List<AdInfo> {
        val adInfos = loadedAds.values.toMutableList()
        (dep.postBiddingLoader() as PostBiddingAdLoaderImpl).loadedAd?.let { adInfos.add(it) }
        (dep.preBiddingLoader() as PreBiddingAdLoaderImpl).loadedAd?.let { adInfos.add(it) }
        (dep.liteLoader() as LiteAdLoaderImpl).loadedAd?.let { adInfos.add(it) }
        return adInfos
    }

    /**
     * When the unit id is not tracked, this logs an sk_warning naming the caller's methodName and
     * returns an AdInfo built from the current waterfall state, without storing it.
     */
    fun getOrCreateAdInfo(price: AdPriceInfo, methodName: String): AdInfo {
        return loadedAds[price.adUnitId] ?: run {
            val errorMessage =
                "[AdInterstitialLoader][$methodName] adInfo not found for id=${price.adUnitId}, creating fallback"
            (dep.logger() as LoggerImpl).error(errorMessage)
            dep.eventTracker().trackEvent("sk_warning", message = errorMessage)
            createAdInfo(price)
        }
    }

    /**
     * Only one post-bidding fetch runs at a time, because each new call cancels the previous job
     * before launching its own.
     */
    private fun scheduleReload(adInfo: AdInfo) {
        if (reloadDisabled) return
        reloadJob?.cancel()
        reloadJob = dep.adScope().launch {
            (dep.postBiddingLoader() as PostBiddingAdLoaderImpl).fetch(adInfo)
        }
    }

    /**
     * With AdFetchMode.Always every loaded ad competes; otherwise floor ads are left out. The
     * winner and any ties are decided by AdInfo.COMPARATOR.
     */
    private fun findBestAdInfo(fetchMode: AdFetchMode): AdInfo? {
        return loadedAds.values.filter { adInfo ->
            fetchMode == AdFetchMode.Always || adInfo.adUnitType == AdUnitType.Default
        }.maxWithOrNull(AdInfo.COMPARATOR)
    }

    /**
     * Drops the failed ad and reports a ReloadFailedEvent into the flow. A new load is started
     * only once no MAX ad remains.
     */
    private fun onAdReloadFailed(scope: ProducerScope<Any>, error: NoFill, oldAdInfo: AdInfo) {
        (dep.logger() as LoggerImpl).error("[AdInterstitialLoader][onAdReloadFailed] error=$error, oldAdInfo=$oldAdInfo")
        loadedAds.remove(oldAdInfo.price.adUnitId)
        scope.trySend(ReloadFailedEvent(error, oldAdInfo))
        if (loadedAds.isEmpty()) {
            dep.adScope().launch {
                loadAds()
            }
        }
    }

    /**
     * Called from the expiration listener. If the expired ad was tracked, its AdInfo is reused
     * with the new price through withReloadedPrice; otherwise a fresh AdInfo is built. The event
     * carries the old info, which may be null.
     */
    fun onAdReloaded(channel: SendChannel<Any>, expiredAd: MaxAd, newAd: MaxAd) {
        (dep.logger() as LoggerImpl).log("[AdInterstitialLoader][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")
        val price = toAdPriceInfo(newAd)
        val oldAdInfo = loadedAds[expiredAd.adUnitId]
        val now = dep.currentDuration.value
        val newAdInfo = if (oldAdInfo != null) {
            oldAdInfo.withReloadedPrice(price, now)
        } else {
            createAdInfo(price)
        }
        loadedAds[newAd.adUnitId] = newAdInfo
        channel.trySend(ReloadedEvent(oldAdInfo, newAdInfo))
    }

    /**
     * Pre-bidding ads are refused for a reward replacement when pre_bidding_iir_disabled is set.
     * When pre_bidding_await is set, they are refused until biddingAwaited is true.
     */
    private fun isPreBidAllowed(isRewardReplace: Boolean): Boolean {
        return (!isRewardReplace ||
            !isTrue((dep.configProvider() as ConfigProviderImpl).config.ads_settings.pre_bidding_iir_disabled)) &&
            (biddingAwaited ||
                !isTrue((dep.configProvider() as ConfigProviderImpl).config.ads_settings.pre_bidding_await))
    }

    fun selectAdToShow(isRewardReplace: Boolean, multiShowCounter: Int): Pair<List<AdInfo>, ShowReason>? {
        (dep.logger() as LoggerImpl).log(
            "[AdInterstitialLoader][selectAdToShow] isRewardReplace=$isRewardReplace, multiShowCounter=$multiShowCounter"
        )
        // Stale entries are cleared first, so a MAX ad whose loader is not ready is never a
        // candidate.
        removeOutdatedAds()
        val candidates = getAllAdInfos().filter { !it.isPreBidding || isPreBidAllowed(isRewardReplace) }
        // A single candidate is returned as is. With no candidates, no double show can form and
        // the best lookup below returns null.
        if (candidates.size == 1) {
            return listOf(candidates.first()) to ShowReason.NothingElse
        }
        val config = (dep.adConfigProvider() as AdConfigProviderImpl).doubleShowConfig()
        // Two ads from the configured networks are shown together when their combined revenue
        // beats the best of the remaining ads.
        val doubleShow: Pair<List<AdInfo>, ShowReason>? = run {
            if (config == null) return@run null
            val enabled = when (config.mode) {
                DoubleShowMode.Always -> true
                DoubleShowMode.RewardReplaceOnly -> isRewardReplace
                DoubleShowMode.InterstitialOnly -> !isRewardReplace
                DoubleShowMode.Never -> false
            }
            if (!enabled) return@run null
            val maxCount = config.maxCount
            // A maxCount of 0 means no limit. With maxCount 2, double shows stop once
            // multiShowCounter reaches 2.
            if (maxCount != 0 && multiShowCounter >= maxCount) return@run null
            val first = candidates
                .filter { config.primaryNetworks.contains(it.price.networkName()) }
                .maxWithOrNull(AdInfo.COMPARATOR)
            // The second ad must come from a different unit than the first, so a single ad cannot
            // fill both slots.
            val second = candidates
                .filter {
                    it.price.adUnitId != first?.price?.adUnitId &&
                        config.secondaryNetworks.contains(it.price.networkName())
                }
                .maxWithOrNull(AdInfo.COMPARATOR)
            if (first == null || second == null) return@run null
            val combinedRevenue = second.price.revenue + first.price.revenue
            val bestOther = candidates
                .filter {
                    it.price.adUnitId != first.price.adUnitId && it.price.adUnitId != second.price.adUnitId
                }
                .maxWithOrNull(AdInfo.COMPARATOR)
            val otherRevenue = bestOther?.price?.revenue ?: 0.0
            // Example: a first ad at 0.02 plus a second at 0.01 gives 0.03, which beats a best
            // other ad at 0.025, so both are shown. With no other ad, the comparison is against
            // 0.0.
            if (combinedRevenue > otherRevenue) listOf(first, second) to ShowReason.Double else null
        }
        if (doubleShow != null) return doubleShow
        val best = candidates.maxWithOrNull(AdInfo.COMPARATOR) ?: return null
        val bestRevenue = best.price.revenue
        // Priority means another candidate had exactly the same revenue, so AdInfo.COMPARATOR
        // broke the tie. Otherwise the winner simply earned the most.
        val reason = if (candidates.any {
                it.price.adUnitId != best.price.adUnitId && it.price.revenue == bestRevenue
            }
        ) {
            ShowReason.Priority
        } else {
            ShowReason.HighestRevenue
        }
        return listOf(best) to reason
    }

    suspend fun show(adInfo: AdInfo, reason: ShowReason, placement: String, isRewardReplace: Boolean) {
        // Post-bidding, pre-bidding and lite ads are shown by their own loaders; only Default and
        // Floor ads continue past this when.
        pendingShowReason = reason
        when (adInfo.adUnitType) {
            AdUnitType.Default, AdUnitType.Floor -> Unit
            AdUnitType.PostBidding -> {
                (dep.postBiddingLoader() as PostBiddingAdLoaderImpl).show(placement, reason, isRewardReplace)
                return
            }
            AdUnitType.PreBidding -> {
                (dep.preBiddingLoader() as PreBiddingAdLoaderImpl).show(placement, reason, isRewardReplace)
                return
            }
            AdUnitType.Lite -> {
                (dep.liteLoader() as LiteAdLoaderImpl).show(placement, reason, isRewardReplace)
                return
            }
        }
        loadedAds[adInfo.price.adUnitId]?.markShown(isRewardReplace)
        // The loader must both match the unit id and be ready at this moment.
        val loader = loaders.firstOrNull { it.isReady && it.adUnitId == adInfo.price.adUnitId }
        if (loader == null) {
            (dep.logger() as LoggerImpl).error("[AdInterstitialLoader][show] No ready loader found for placement=$placement")
            dep.eventTracker().trackEvent(
                "sk_error",
                message = "Can\u2019t find actual interstitial loader for adUnit=${adInfo.price.adUnitId}"
            )
            // With no ready loader, the entry is removed so it is not offered again.
            loadedAds.remove(adInfo.price.adUnitId)
            return
        }
        val activity = (dep.activityProvider() as ActivityProviderImpl).awaitActivity()
        // The custom data carries the placement plus the floor and floor index recorded on the
        // AdInfo when it was created.
        loader.showAd(
            null,
            (dep.customDataProvider() as CustomDataProviderImpl).build(placement, adInfo.floor, adInfo.floorIndex),
            activity
        )
    }
}
