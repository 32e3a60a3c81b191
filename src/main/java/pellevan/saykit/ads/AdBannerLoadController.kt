/*
 * Loads and holds up to two banners, one from a base loader and one from a bidding loader, and
 * reports every fetch, failure and success as events. initIfNeeded must run first: it splits the
 * configured ad unit ids between the two loaders and decides whether bidding is used, and until it
 * does, loadIfNeeded does nothing. loadIfNeeded launches a coroutine that runs runBannerLoad under
 * retryWithBackoff. That pass loads the base banner before the bidding one and repeats while no
 * base banner is held. Both banner slots are read and written under lock, and clearLoadedBanner
 * empties a slot by ad unit id.
 */
package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken
import pellevan.saykit.internal.EventSenderImpl
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.internal.emitSafely
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class AdBannerLoadController(
    private val baseType: BannerType,
    private val biddingType: BannerType,
    private val baseLoader: AdBannerContext,
    private val biddingLoader: AdBannerContext,
    val dependencies: ServiceLocator,
) {
    private val loggerProvider get() = dependencies.logger
    private val currentDuration get() = dependencies.currentDuration
    private val timeDiffer get() = dependencies.timeDiffer
    private val scope get() = dependencies.coroutineScopeLogic
    private val analytics get() = dependencies.eventSender

    private object AnalyticsEvents {
        fun send(analytics: EventSenderImpl, event: String, reason: String?, reasonType: String?) =
            analytics.logEvent(event, extra1 = reason, extra2 = reasonType)
    }

    private object GsonProvider {
        fun gson() = ServiceLocator.gson
    }

    private object BidLoader {
        suspend fun load(loader: AdBannerContext, floor: Float?) = loader.load(floor, null)
    }

    private fun runTask(block: suspend () -> Unit) = scope.launch { block() }

    // The banner's Amazon bid for this controller's slot, at the banner size of this device.
    private suspend fun initAmazon(amazonAdId: String) {
        val size = dependencies.mediation.bannerFormat.value.size
        bidState.value = dependencies.amazonAdManager.loadBanner(size.width, size.height, amazonAdId)
    }

    private suspend fun <T> emitEvent(flow: MutableSharedFlow<T>, value: T) = flow.emitSafely(value)

    /**
     * Set on the first initIfNeeded call, even when that call returns early, so later calls never
     * reconfigure the loaders.
     */
    private var initStarted: Boolean = false
    /**
     * True only once a base ad unit id was prepared; loadIfNeeded and runBannerLoad do nothing
     * useful before that.
     */
    private var ready: Boolean = false
    /**
     * Guards baseBanner and biddingBanner only; the other flags are read and written without it.
     */
    private val lock = Any()
    private var baseBanner: LoadedBanner? = null
    private var biddingBanner: LoadedBanner? = null
    /**
     * Makes loadIfNeeded skip while a runBannerLoad pass is running; it is cleared on both return
     * paths of that pass.
     */
    private var loadInProgress: Boolean = false
    /**
     * Floor and coefficient for the next base load, set by loadIfNeeded and cleared after a
     * retryable floored failure so the retry runs without a floor.
     */
    private var baseFloor: Float? = null
    private var floorCoefficient: Float? = null
    /**
     * Turned on only when a bidding ad unit id exists and a non-empty floor list was present
     * during initIfNeeded.
     */
    private var biddingEnabled: Boolean = false
    private var loadJob: Job? = null
    val events = MutableSharedFlow<AdBannerEvent>()

    // Holds Unit when no Amazon ad id is configured, otherwise the bid passed to the base loader.
    private val bidState = MutableStateFlow<Any?>(null)

    val currentBaseBanner: LoadedBanner?
        get() = synchronized(lock) { baseBanner }

    val currentBiddingBanner: LoadedBanner?
        get() = synchronized(lock) { biddingBanner }

    val hasLoaded: Boolean
        get() = currentBaseBanner != null || currentBiddingBanner != null

    val hasBothLoaded: Boolean
        get() = currentBaseBanner != null && currentBiddingBanner != null

    /**
     * The remote config's floors for this controller's bidding unit: native_floor for native
     * bidding, banner_floor otherwise.
     */
    private val biddingFloors: List<Float>?
        get() = if (biddingType == BannerType.NativeBidding) {
            dependencies.remoteConfigManager.config.ads_settings.native_floor
        } else {
            dependencies.remoteConfigManager.config.ads_settings.banner_floor
        }

    fun setBiddingBanner(banner: LoadedBanner?) {
        synchronized(lock) {
            biddingBanner = banner
        }
    }

    /**
     * Clears every slot whose banner has this ad unit id, so both slots are emptied if they share
     * it.
     */
    fun clearLoadedBanner(adId: String) {
        loggerProvider.log("[AdBannerLoadController][clearLoadedBanner] adId=$adId")
        if (currentBaseBanner?.info()?.adUnitId == adId) {
            loggerProvider.log("[AdBannerLoadController][clearLoadedBanner] Cleared $baseType")
            synchronized(lock) {
                baseBanner = null
            }
        }
        if (currentBiddingBanner?.info()?.adUnitId == adId) {
            loggerProvider.log("[AdBannerLoadController][clearLoadedBanner] Cleared $biddingType")
            setBiddingBanner(null)
        }
    }

    suspend fun initIfNeeded(adUnitIds: List<String>?, amazonAdId: String?) {
        if (initStarted) return
        initStarted = true

        loggerProvider.log("[AdBannerLoadController][initIfNeeded] adIds=$adUnitIds, amazonAdId=$amazonAdId")

        // Null or empty ids leave ready false, so this controller never loads.
        if (adUnitIds.isNullOrEmpty()) {
            return
        }
        // More than two ids is reported as an sk_error whose reason is the id list as a JSON
        // array; loading still goes ahead with the first and last ids.
        if (adUnitIds.size > 2) {
            AnalyticsEvents.send(
                analytics = analytics,
                event = "sk_error",
                reason = GsonProvider.gson().toJsonTree(adUnitIds, object : TypeToken<List<String>>() {}.type).toString(),
                reasonType = baseType.value
            )
        }
        if (adUnitIds.size > 1) {
            biddingFloors
                .let {
                    if (it.isNullOrEmpty()) {
                        AnalyticsEvents.send(
                            analytics = analytics,
                            event = "sk_error",
                            reason = "floor list is empty",
                            reasonType = baseType.value
                        )
                    }
                }
        }

        // With one id, that id is the base unit and bidding is off; with ["a","b","c"], base is
        // "c", bidding is "a" and "b" is ignored.
        val baseUnitId = if (adUnitIds.size > 1) adUnitIds.lastOrNull() else adUnitIds.firstOrNull()
        val biddingUnitId = if (adUnitIds.size > 1) adUnitIds.firstOrNull() else null

        if (baseUnitId == null) {
            loggerProvider.warn("[AdBannerLoadController][initIfNeeded] baseUnitId = null")
            return
        }
        ready = true
        baseLoader.prepare(baseUnitId, baseType)

        if (biddingUnitId != null) {
            // Floors are checked now, so a floor list that arrives later does not enable bidding
            // for this controller.
            val hasFloors = biddingFloors?.isNotEmpty() == true
            if (hasFloors) {
                biddingEnabled = true
                biddingLoader.prepare(biddingUnitId, biddingType)
            }
        }

        // Unit marks that no bid is awaited; otherwise bidState stays null until a bid is stored,
        // and base loads wait for it.
        if (amazonAdId == null) {
            bidState.value = Unit
        } else {
            runTask {
                initAmazon(amazonAdId)
            }
        }
    }

    private suspend fun loadBaseBanner(): LoadedBanner? {
        // Suspends until bidState is non-null; Unit fails the BidResult cast below, so the base
        // load then runs without a bid.
        val bid = bidState.filterNotNull().first()

        val adUnitId = baseLoader.adUnitId
        // The floor is scaled by the coefficient (1 when absent) and by 1000, so baseFloor 0.5
        // with coefficient 1.2 gives 600; with no baseFloor it stays null.
        val floor = baseFloor?.times(floorCoefficient ?: 1f)?.times(1_000)
        var startTime = currentDuration.value
        trackFetchEvent(adUnitId, baseType, floor = floor, floorCoefficient = floorCoefficient)
        val loadResult = baseLoader.load(floor, bid as? BidResult)
        loggerProvider.log("[AdBannerLoadController][loadBaseBanner][$baseType] load result=$loadResult")
        when (loadResult) {
            is BannerLoadSuccess -> {
                val loaded = loadResult()
                BannerTracker.track(
                    banner = loaded,
                    floor = floor,
                    floorCoefficient = floorCoefficient,
                )
                return loaded
            }

            is BannerLoadFailure -> {
                val error = loadResult()
                val duration = timeDiffer.getDiff(startTime)
                trackLoadErrorEvent(error, duration, adUnitId, baseType, floor = floor, floorCoefficient = floorCoefficient)
                // Only a retryable failure of a floored load reaches the second attempt below;
                // every success returns before it.
                if (!error.isRetryable || baseFloor == null) {
                    return null
                }
            }
        }

        // Clearing the floor here means later passes also load without a floor until loadIfNeeded
        // supplies a new one.
        baseFloor = null
        floorCoefficient = null

        startTime = currentDuration.value
        trackFetchEvent(adUnitId, baseType)
        val retryResult = baseLoader.load(null, bid as? BidResult)
        loggerProvider.log("[AdBannerLoadController][loadBaseBanner][$baseType] load result=$retryResult")
        when (retryResult) {
            is BannerLoadSuccess -> return retryResult()
            is BannerLoadFailure -> {
                val error = retryResult()
                val duration = timeDiffer.getDiff(startTime)
                trackLoadErrorEvent(error, duration, adUnitId, baseType)
                return null
            }
        }
    }

    private suspend fun loadBiddingBanner(baseLoaded: Boolean): LoadedBanner? {
        val floors = biddingFloors
        if (floors == null) return null

        val adUnitId = biddingLoader.adUnitId
        // Without a base banner, the bidding unit gets a single unfloored try instead of the floor
        // walk.
        if (!baseLoaded) {
            val startTime = currentDuration.value
            trackFetchEvent(adUnitId, biddingType)
            val result = BidLoader.load(biddingLoader, null)
            loggerProvider.log("[AdBannerLoadController][loadBiddingBanner][$biddingType] load result=$result")
            when (result) {
                is BannerLoadSuccess -> return result()
                is BannerLoadFailure -> {
                    val error = result()
                    val duration = timeDiffer.getDiff(startTime)
                    trackLoadErrorEvent(error, duration, adUnitId, biddingType)
                    return null
                }
            }
        }

        // Floors are tried in list order and the first success is kept; an empty list or all
        // failures give null.
        floors.forEachIndexed { index, floor ->
            val startTime = currentDuration.value
            trackFetchEvent(adUnitId, biddingType, floor = floor, floorIndex = index)
            val result = BidLoader.load(biddingLoader, floor)
            loggerProvider.log("[AdBannerLoadController][loadBiddingBanner][$biddingType] load result=$result")
            when (result) {
                is BannerLoadSuccess -> {
                    val loaded = result()
                    BannerTracker.track(
                        banner = loaded,
                        floor = floor,
                        floorIndex = index
                    )
                    return loaded
                }
                is BannerLoadFailure -> {
                    val error = result()
                    val duration = timeDiffer.getDiff(startTime)
                    trackLoadErrorEvent(error, duration, adUnitId, biddingType, floor = floor, floorIndex = index)
                }
            }
        }
        return null
    }

    /**
     * Returns whether a base banner is held, so retryWithBackoff keeps repeating until the base
     * slot is filled, whatever happens to bidding.
     */
    private suspend fun runBannerLoad(): Boolean {
        loadInProgress = true
        if (ready && currentBaseBanner == null) {
            val startTime = currentDuration.value
            val loaded = loadBaseBanner()
            if (loaded != null) {
                val duration = timeDiffer.getDiff(startTime)
                emitEvent(
                    events,
                    LoadSuccessEvent(
                        loaded.info(),
                        duration,
                        loaded.type,
                        loaded.floor(),
                        loaded.floorIndex(),
                        loaded.floorCoefficient(),
                        currentBiddingBanner != null
                    )
                )
            }
            // The result is stored even when null, leaving the slot empty for the next pass.
            synchronized(lock) {
                baseBanner = loaded
            }
        }

        // Bidding is skipped when disabled or already filled, and the pass ends with the base
        // result.
        if (!biddingEnabled || currentBiddingBanner != null) {
            loadInProgress = false
            return currentBaseBanner != null
        }

        val startTime = currentDuration.value
        // Passing whether a base banner exists decides between the single unfloored try and the
        // floor walk in loadBiddingBanner.
        val loaded = loadBiddingBanner(baseLoaded = currentBaseBanner != null)
        if (loaded != null) {
            val duration = timeDiffer.getDiff(startTime)
            emitEvent(
                events,
                LoadSuccessEvent(
                    loaded.info(),
                    duration,
                    loaded.type,
                    loaded.floor(),
                    loaded.floorIndex(),
                    loaded.floorCoefficient(),
                    currentBaseBanner != null
                )
            )
        }
        // A null result clears the bidding slot, and the next pass retries it.
        setBiddingBanner(loaded)
        loadInProgress = false
        return currentBaseBanner != null
    }

    fun loadIfNeeded(baseFloor: Float?, floorCoefficient: Float?) {
        loggerProvider.log("[AdBannerLoadController][loadIfNeeded][${baseType.value}] baseFloor=$baseFloor, floorCoefficient=$floorCoefficient")
        if (!ready) {
            return
        }
        if (loadInProgress) {
            loggerProvider.log("[AdBannerLoadController][loadIfNeeded][${baseType.value}] Skip: load already in progress")
            return
        }
        // Only a full pair of banners ends loading; with one slot empty, a new pass fills it.
        if (currentBaseBanner != null && currentBiddingBanner != null) {
            loggerProvider.log("[AdBannerLoadController][loadIfNeeded][${baseType.value}] Skip: ad already loaded")
            return
        }

        // A null baseFloor keeps the floor and coefficient stored from an earlier call rather than
        // clearing them.
        if (baseFloor != null) {
            this.baseFloor = baseFloor
            this.floorCoefficient = floorCoefficient
        }

        // Any earlier load coroutine is cancelled before a new one starts, so at most one is held
        // in loadJob.
        loadJob?.cancel()
        loadJob = scope.launch {
            retryWithBackoff { runBannerLoad() }
        }
    }

    // Repeats the attempt until it succeeds, waiting 2, 4, 8, then 16 seconds between tries.
    private suspend fun retryWithBackoff(attempt: suspend () -> Boolean) {
        var delaySec = 0
        while (!attempt()) {
            // The exponent is capped at 4, so every wait after the fourth failed try stays at 16
            // seconds.
            delaySec = (delaySec + 1).coerceAtMost(4)
            val backoff = (1 shl delaySec).toDuration(DurationUnit.SECONDS)
            delay(backoff)
        }
    }

    /**
     * Logs the fetch and emits it as a FetchEvent on events; floor fields are null for unfloored
     * tries.
     */
    suspend fun trackFetchEvent(
        adUnitId: String,
        type: BannerType,
        floor: Float? = null,
        floorIndex: Int? = null,
        floorCoefficient: Float? = null,
    ) {
        loggerProvider.log(
            "[AdBannerLoadController][trackFetchEvent] adUnitId=$adUnitId, type=$type, floor=$floor, " +
                "floorIndex=$floorIndex, floorCoefficient=$floorCoefficient"
        )
        emitEvent(events, FetchEvent(adUnitId, type, floor, floorIndex, floorCoefficient))
    }

    /**
     * Logs the failure and emits a LoadErrorEvent carrying how long the failed load took, measured
     * by timeDiffer from the attempt's start time.
     */
    suspend fun trackLoadErrorEvent(
        error: AdLoadError,
        duration: Duration,
        adUnitId: String,
        type: BannerType,
        floor: Float? = null,
        floorIndex: Int? = null,
        floorCoefficient: Float? = null,
    ) {
        loggerProvider.log(
            "[AdBannerLoadController][trackLoadErrorEvent] error=$error, duration=$duration, " +
                "adUnitId=$adUnitId, type=$type, floor=$floor, floorIndex=$floorIndex, floorCoefficient=$floorCoefficient"
        )
        emitEvent(events, LoadErrorEvent(error, duration, adUnitId, type, floor, floorIndex, floorCoefficient))
    }
}
