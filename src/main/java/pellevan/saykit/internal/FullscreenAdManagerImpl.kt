/*
 * Runs the fullscreen ad flow for interstitials and rewarded ads: it decides whether a show is
 * allowed, picks the ads, reports analytics, and resets state when an ad closes before asking for
 * the next fetch. A show request normalizes the placement name and runs shouldSkip (place status,
 * smart skip, start skip, recent-ad skip). It then checks memory and readiness, stores per-show
 * state in the mutable fields, and hands the ads to a shower or loader. The matching close handler
 * reads that same state to work out shown time and reward, invokes and clears the caller's
 * callback, emits on the closed flow and requests an immediate refetch. A rewarded request may be
 * served by interstitials chosen in decideRewardedWinner, and isInterstitialReward then routes the
 * close through the rewarded callback.
 */
package pellevan.saykit.internal

import android.os.Bundle
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData
import pellevan.saykit.SayKitAdShownData
import pellevan.saykit.SayKitInterstitialClosedCallback
import pellevan.saykit.SayKitRewardedClosedCallback
import pellevan.saykit.core.AdType
import pellevan.shared.util.isEmpty

/**
 * Reaches its collaborators through services, a FullscreenAdServices over the container.
 */
class FullscreenAdManagerImpl(
    val dependencies: ServiceLocator
) {
    private val services = FullscreenAdServices(dependencies)

    /**
     * Reference point for isSkippedByStart, measured with timeDiffer; nothing in this class
     * assigns it, so it stays zero unless set from outside.
     */
    var startTime: Duration = Duration.ZERO
    /**
     * Set when a show is handed off and cleared on close (for interstitials only once the cross-ad
     * chain is finished); checkAdOverlap reads it to report overlapping requests.
     */
    var currentShow: ShowingAd? = null
    val interstitialPlacementTimes = LinkedHashMap<String, Duration>()
    /**
     * Updated on every interstitial close, including non-final cross ads; it feeds
     * isSkippedByRecentAd.
     */
    var lastInterstitialClose: Duration = Duration.ZERO
    var lastInterstitialFetch: Duration = Duration.ZERO
    /**
     * Used both for the minShowInterval gate and as the start point of shown time for plain
     * interstitials.
     */
    var lastInterstitialShow: Duration = Duration.ZERO
    var interstitialShowOffset: Duration = Duration.ZERO
    /**
     * Reported as one count in interstitial_click on close, then reset to zero.
     */
    var interstitialClicks: Int = 0
    /**
     * Backoff counter for fetchInterstitial: reset by an immediate fetch and raised by one per
     * delayed fetch, capped at 10.
     */
    var interstitialFetchAttempts: Int = 0
    /**
     * Snapshot of the low-memory count, taken at show and again at close.
     */
    var memoryCountAtShow: Int = 0
    var interstitialTags: List<String>? = null
    var interstitialCallback: SayKitInterstitialClosedCallback? = null
    var interstitialPlacement: String? = null

    // True while an interstitial is shown in place of a rewarded ad
    var isInterstitialReward: Boolean = false
    /**
     * Latched true by checkInterstitialReward once the timeout has passed, and cleared when the
     * next interstitial-as-reward show starts; only that method reads it.
     */
    var interstitialRewardEarned: Boolean = false
    /**
     * Why the current interstitial-as-reward show won, or null for a plain interstitial;
     * LiveReplace is passed into close analytics.
     */
    var winReason: WinReason? = null
    /**
     * Counts InterstitialWins decisions against interstitial_reward_times; every rewarded close
     * resets it to zero.
     */
    var interstitialWinsCount: Int = 0
    /**
     * The closed flows are emitted through emitSafely in the close handlers; the shown, clicked,
     * displayed and revenue flows are emitted by mediation's ad listeners.
     */
    val interstitialShownFlow = MutableSharedFlow<SayKitAdShownData>()
    val interstitialClickedFlow = MutableSharedFlow<SayKitAdShownData>()
    val interstitialClosedFlow = MutableSharedFlow<SayKitAdShownData>()
    val interstitialDisplayedFlow = MutableSharedFlow<SayKitAdDisplayedData>()
    val interstitialRevenuePaidFlow = MutableSharedFlow<SayKitAdRevenuePaidData>()
    val rewardedPlacementTimes = LinkedHashMap<String, Duration>()
    /**
     * Passed to the rewarded callback as the reward flag; both show and close set it to false
     * here.
     */
    var rewardedShown: Boolean = false
    var lastRewardedClose: Duration = Duration.ZERO
    var lastRewardedFetch: Duration = Duration.ZERO
    var lastRewardedShow: Duration = Duration.ZERO
    var rewardedClicks: Int = 0
    var rewardedFetchAttempts: Int = 0
    var rewardedCallback: SayKitRewardedClosedCallback? = null
    var rewardedPlacement: String? = null
    val rewardedShownFlow = MutableSharedFlow<SayKitAdShownData>()
    val rewardedClickedFlow = MutableSharedFlow<SayKitAdShownData>()
    val rewardedClosedFlow = MutableSharedFlow<SayKitAdShownData>()
    val rewardedDisplayedFlow = MutableSharedFlow<SayKitAdDisplayedData>()
    val rewardedRevenuePaidFlow = MutableSharedFlow<SayKitAdRevenuePaidData>()

    // Last time each "<placement>_<event>" pair was reported
    val eventThrottleTimes = LinkedHashMap<String, Duration>()

    /**
     * Suspends until adsPaused is false, then waits out the backoff. For example, the third
     * delayed call in a row waits 3 seconds, and from the tenth on every delayed call waits 10.
     */
    suspend fun fetchInterstitial(immediately: Boolean, lastLoaded: Boolean) {
        services.sessionState.adsPaused.first { !it }

        // An immediate fetch skips the delay and restarts the backoff from zero for later
        // failures.
        if (immediately) {
            interstitialFetchAttempts = 0
        } else {
            // Back off one more second per failed attempt, up to 10 seconds
            interstitialFetchAttempts = (interstitialFetchAttempts + 1).coerceAtMost(10)
            delay(interstitialFetchAttempts.seconds)
        }

        // Taken after the pause wait and delay, so it marks when the fetch actually starts.
        lastInterstitialFetch = services.currentDuration.value
        // Reports the state of the ads already in the store before the new fetch is launched.
        trackFetchEvent("interstitial_fetch", services.interstitialStore.ads(), lastLoaded)
        services.adLoader.launchInterstitialFetch()
    }

    /**
     * Same backoff as fetchInterstitial but with no wait on adsPaused: 1 second after one delayed
     * call, capped at 10 seconds.
     */
    suspend fun fetchRewarded(immediately: Boolean, lastLoaded: Boolean) {
        if (immediately) {
            rewardedFetchAttempts = 0
        } else {
            // Back off one more second per failed attempt, up to 10 seconds
            rewardedFetchAttempts = (rewardedFetchAttempts + 1).coerceAtMost(10)
            delay(rewardedFetchAttempts.seconds)
        }

        lastRewardedFetch = services.currentDuration.value
        trackFetchEvent("rewarded_fetch", services.rewardedStore.ads(), lastLoaded)
        services.adLoader.launchRewardedFetch()
    }

    /** The interstitial state at start or after a failed load: asks for an interstitial. */
    fun handleInterstitialState(immediately: Boolean, lastLoaded: Boolean) = requestInterstitialFetch(immediately, lastLoaded)

    /** The rewarded status at start or after a failed load: asks for a rewarded ad. */
    fun handleRewardedState(immediately: Boolean, lastLoaded: Boolean) = requestRewardedFetch(immediately, lastLoaded)

    /**
     * Fire-and-forget: the fetch runs in services.scope and this returns before any delay.
     */
    fun requestRewardedFetch(immediately: Boolean, lastLoaded: Boolean) {
        services.scope.launch { fetchRewarded(immediately, lastLoaded) }
    }

    /**
     * Reports the close, runs the callback, emits on the closed flow, resets per-show state and
     * refetches, in that order.
     */
    suspend fun onRewardedClosed(ad: AdInfo) {
        val params = ad.analyticsParams()
        val closeTime = services.currentDuration.value
        // Shown time counts from lastRewardedShow; a show at 100s closed at 130.7s gives 30 whole
        // seconds.
        val shownFor = closeTime - lastRewardedShow

        // Clicks are only reported when at least one happened during this show.
        if (rewardedClicks > 0) {
            services.analytics.trackEvent("rewarded_click", value = rewardedClicks.toLong(), params = params)
        }
        services.analytics.trackEvent("rewarded_close", value = shownFor.inWholeSeconds, params = params)

        services.delayReporter.recordDelay(shownFor.inWholeSeconds.toInt())

        services.adOverlayState.onAdClosed(AdType.Rewarded)

        // Runs before the reset below, so a show requested from inside the callback still sees
        // currentShow set and the old lastRewardedClose.
        callRewardedClosedCallback(rewardedShown, rewardedCallback)
        // Cleared so that a later close cannot invoke the same callback again.
        rewardedCallback = null

        rewardedClosedFlow.emitSafely(
            SayKitAdShownData(
                services.currentDateTime.value,
                ad.maxAd.networkName,
                ad.maxAd.creativeId
            )
        )

        // Starts the skipAfterRewarded window checked by isSkippedByRecentAd.
        lastRewardedClose = closeTime
        // A finished rewarded show restarts the count of interstitial wins allowed by
        // interstitial_reward_times.
        interstitialWinsCount = 0
        rewardedClicks = 0
        rewardedPlacement = null
        rewardedShown = false
        currentShow = null

        // Immediate refetch with the backoff reset; whether the closed ad was still loaded goes
        // into the fetch event.
        requestRewardedFetch(true, ad.isLoaded())
    }

    /**
     * A null callback is a no-op; any Throwable from the host callback is recorded and tracked
     * instead of escaping into the close handler.
     */
    fun callInterstitialClosedCallback(callback: SayKitInterstitialClosedCallback?) {
        if (callback != null) {
            try {
                callback.invoke()
            } catch (e: Throwable) {
                services.crashReporter.crashlytics.recordException(e)
                services.analytics.trackEvent(
                    "sk_exception",
                    params = "[AdManagerFullscreen][callInterstitialClosedCallback]",
                    details = e.message
                )
            }
        }
    }

    /**
     * Same guard as the interstitial version; the reward flag is forwarded to the callback and
     * included in the tracked params.
     */
    fun callRewardedClosedCallback(rewarded: Boolean, callback: SayKitRewardedClosedCallback?) {
        if (callback != null) {
            try {
                callback.invoke(rewarded)
            } catch (e: Throwable) {
                services.crashReporter.report(e)
                services.analytics.trackEvent(
                    "sk_exception",
                    params = "[AdManagerFullscreen][callRewardedClosedCallback] rewarded=$rewarded",
                    details = e.message
                )
            }
        }
    }

    // Decides whether an interstitial should be shown instead of the requested rewarded ad
    fun decideRewardedWinner(): RewardedDecision {
        // NoRewardedAd means no interstitial substitution, and showRewarded goes on down the
        // normal rewarded path.
        val adsSettings = services.remoteConfigProvider.config.ads_settings
        if (!isFlagEnabled(adsSettings.interstitial_reward_enabled)) {
            return RewardedDecision.NoRewardedAd
        }

        // Interstitials are selected against the reward floor price; no selection means nothing
        // can stand in for the rewarded ad.
        val floorPrice = services.interstitialShower.rewardFloorPrice
        val (interstitialAds, selection) =
            services.interstitialStore.selectAds(true, floorPrice) ?: return RewardedDecision.NoRewardedAd

        val rewardedWinner = services.rewardedStore.selectAd()?.first
        if (rewardedWinner != null) {
            val interstitialRewardTimes = adsSettings.interstitial_reward_times
            // While the win quota is open, interstitials win only on revenue. For example, with
            // times=2 and wins=1, interstitial revenues 0.004+0.003=0.007 beat a rewarded 0.005
            // and give InterstitialWins.
            if (interstitialRewardTimes > 0 && interstitialWinsCount < interstitialRewardTimes) {
                val totalInterstitialRevenue = interstitialAds.sumOf { it.maxAd.revenue }
                if (totalInterstitialRevenue > rewardedWinner.maxAd.revenue) {
                    return RewardedDecision.Winner(interstitialAds, selection, WinReason.InterstitialWins)
                }
                // Losing on revenue keeps the rewarded ad, even while the quota is still open.
                return RewardedDecision.NoRewardedAd
            }

            // Live replacement applies only when interstitial_reward_times is exactly zero; an
            // exhausted positive quota falls through to NoRewardedAd.
            if (interstitialRewardTimes == 0) {
                val liveReplace = services.adOverlayState.liveReplace
                if (liveReplace) {
                    return RewardedDecision.Winner(interstitialAds, selection, WinReason.LiveReplace)
                }
            }
            return RewardedDecision.NoRewardedAd
        }

        // No rewarded ad is available, so the selected interstitials fill the rewarded request.
        return RewardedDecision.Winner(interstitialAds, selection, WinReason.RewardedNoFill)
    }

    /**
     * Chooses the start skip window. In the first session with a positive first-start value, the
     * first-start window applies until the first interstitial has been shown; otherwise
     * skipAfterStart applies.
     */
    fun isSkippedByStart(group: AdsGroup, offset: Duration, placement: String?): Boolean {
        val sinceStart = services.timeDiffer.getDiff(startTime)
        var skipDuration = group.skipAfterFirstAppStart.value
        if (services.sessionState.sessions <= 1 && skipDuration > Duration.ZERO) {
            if (services.sessionState.firstInterstitialShown) {
                skipDuration = group.skipAfterStart.value
            }
        } else {
            skipDuration = group.skipAfterStart.value
        }

        // The offset shortens the window: a 30s window with a 5s offset skips while up to 25s have
        // passed since startTime, inclusive.
        if (sinceStart <= skipDuration - offset) {
            if (placement != null) {
                trackThrottled(placement, "ads_skip_start")
            }
            return true
        }
        return false
    }

    /**
     * When interstitials are disabled in config, no fetch is scheduled at all.
     */
    fun requestInterstitialFetch(immediately: Boolean, lastLoaded: Boolean) {
        if (services.configProvider.config.disableInterstitial) {
            return
        }
        services.scope.launch { fetchInterstitial(immediately, lastLoaded) }
    }

    /**
     * Returns true only for an interstitial-as-reward show that is completed and has earned the
     * reward. Elapsed runs from the start of this show, lastRewardedShow.
     */
    fun checkInterstitialReward(params: String, checkTimeout: Boolean, completed: Boolean): Boolean {
        if (!isInterstitialReward) {
            return false
        }

        val elapsed = services.timeDiffer.getDiff(lastRewardedShow)
        val timeout = services.remoteConfigProvider.config.ads_settings.interstitial_reward_timeout.seconds
        val timeoutReached = elapsed >= timeout

        // With a 5s timeout and 12s elapsed the reward is latched until the next
        // interstitial-as-reward show clears it.
        if (checkTimeout && timeoutReached) {
            interstitialRewardEarned = true
        }

        if (completed && interstitialRewardEarned) {
            services.analytics.trackEvent("rewarded_received", value3 = 1L, params = params)
            return true
        }
        return false
    }

    /** The facade's name for shouldSkip: true when the place may not show an ad now. */
    fun isInterstitialLocked(placement: String?, isRewarded: Boolean, offset: Duration): Boolean =
        shouldSkip(placement, isRewarded, offset)

    /** The facade's name for isMemoryGood. */
    fun isInterstitialAllowed(trackSkip: Boolean): Boolean = isMemoryGood(trackSkip)

    fun isMemoryGood(trackSkip: Boolean): Boolean {
        val runtime = services.remoteConfigProvider.config.runtime
        // When the check is off, memory never blocks a show.
        if (!isFlagEnabled(runtime.ads_free_memory_check_enabled)) {
            return true
        }

        val memory = services.memoryMonitor.lowMemoryCount()
        // Only a count from 1 up to ads_free_memory_count blocks. With a threshold of 3, a count
        // of 2 blocks, while 0 or 4 passes.
        if (memory > 0 && memory <= runtime.ads_free_memory_count) {
            if (trackSkip) {
                services.analytics.trackEvent("interstitial_memory_skip", value = memory.toLong())
            }
            return false
        }
        return true
    }

    /**
     * Repeats the gating of showInterstitial up to the readiness check without storing show state.
     * shouldSkip can still set firstInterstitialShown and emit throttled events.
     */
    fun canShowInterstitial(placement: String?, offset: Duration): Boolean {
        if (services.sessionState.adsPaused.value) {
            return false
        }

        // Null and blank placements get distinct fixed names, so they match their own config
        // places and throttle keys.
        val place = if (placement == null) {
            "ad_interstitial_null"
        } else {
            val trimmed = placement.trim()
            if (trimmed.isEmpty()) "ad_interstitial_empty" else trimmed
        }

        if (shouldSkip(place, false, offset)) {
            return false
        }
        if (!isMemoryGood(true)) {
            return false
        }
        return if (!services.configProvider.config.disableInterstitial) {
            services.adLoader.isInterstitialReady(false)
        } else {
            false
        }
    }

    suspend fun onInterstitialClosed(ad: AdInfo) {
        val closeTime = services.currentDuration.value
        // An interstitial standing in for a rewarded ad was timed from lastRewardedShow, because
        // showRewarded sets only that.
        val shownFor = closeTime - (if (isInterstitialReward) lastRewardedShow else lastInterstitialShow)
        val params = ad.analyticsParams(isInterstitialReward, winReason == WinReason.LiveReplace, interstitialTags)

        // A cross ad unit ad that is not the last one in its chain does not finish the show
        val finished = ad.crossAd == null || ad.isFinal()
        val rewarded = checkInterstitialReward(params, true, finished)

        if (interstitialClicks > 0) {
            services.analytics.trackEvent("interstitial_click", value = interstitialClicks.toLong(), params = params)
        }
        services.analytics.trackEvent("interstitial_close", value = shownFor.inWholeSeconds, params = params)

        services.delayReporter.recordDelay(shownFor.inWholeSeconds.toInt())

        services.adOverlayState.onAdClosed(AdType.Interstitial)

        interstitialClosedFlow.emitSafely(
            SayKitAdShownData(
                services.currentDateTime.value,
                ad.maxAd.networkName,
                ad.maxAd.creativeId
            )
        )

        // Recorded even for non-final cross ads, so each ad in a chain restarts the
        // skipAfterInterstitial window.
        lastInterstitialClose = closeTime
        interstitialClicks = 0
        memoryCountAtShow = services.memoryMonitor.lowMemoryCount()
        if (finished) {
            interstitialPlacement = null
            currentShow = null
        }
        // A non-final cross ad stops here; the callback and the refetch wait for the last ad in
        // the chain.
        if (!finished) {
            return
        }

        // isInterstitialReward, set at show time, decides which caller callback receives the
        // close. It stays set until the next showInterstitial clears it.
        if (isInterstitialReward) {
            callRewardedClosedCallback(rewarded, rewardedCallback)
            rewardedCallback = null
        } else {
            callInterstitialClosedCallback(interstitialCallback)
            interstitialCallback = null
        }

        // Immediate refetch with the backoff reset, like the rewarded close.
        requestInterstitialFetch(true, ad.isLoaded())
    }

    /**
     * True means do not show. An unknown place falls back to the default group: always enabled for
     * rewarded, grouped (and so subject to skip rules) for interstitials.
     */
    fun shouldSkip(placement: String?, isRewarded: Boolean, offset: Duration): Boolean {
        var adsPlace = services.remoteConfigProvider.config.findAdsPlace(placement)
        if (adsPlace == null) {
            trackThrottled(placement, "ads_place_not_found")
            adsPlace = if (isRewarded) {
                AdsPlace(placement, "default", AdsPlaceEnabled())
            } else {
                AdsPlace(placement, "default", AdsPlaceGrouped())
            }
        }

        val status = adsPlace.status
        if (status is AdsPlaceEnabled) {
            return false
        }
        if (status is AdsPlaceDisabled) {
            trackThrottled(placement, "ads_off")
            return true
        }
        // Grouped places are skipped unless every group rule lets the ad through.
        if (status is AdsPlaceGrouped) {
            val groupName = adsPlace.group
            var group = services.remoteConfigProvider.config.findAdsGroup(groupName)

            // Locally set skip durations replace the remote ones
            val overrides = services.adOverlayState.skipOverrides
            // Any single override replaces all four durations, and the unset ones become zero.
            // Setting only interstitialSeconds=30 therefore also drops skipAfterStart to zero.
            if (overrides.startSeconds != null || overrides.firstAppStartSeconds != null ||
                overrides.interstitialSeconds != null || overrides.rewardedSeconds != null
            ) {
                group = if (group == null) {
                    AdsGroup(
                        skipAfterStart = SkipDuration(overrides.startSeconds?.seconds ?: Duration.ZERO),
                        skipAfterInterstitial = SkipDuration(overrides.interstitialSeconds?.seconds ?: Duration.ZERO),
                        skipAfterRewarded = SkipDuration(overrides.rewardedSeconds?.seconds ?: Duration.ZERO),
                        skipAfterFirstAppStart = SkipDuration(overrides.firstAppStartSeconds?.seconds ?: Duration.ZERO)
                    )
                } else {
                    group.copy(
                        skipAfterStart = SkipDuration(overrides.startSeconds?.seconds ?: Duration.ZERO),
                        skipAfterInterstitial = SkipDuration(overrides.interstitialSeconds?.seconds ?: Duration.ZERO),
                        skipAfterRewarded = SkipDuration(overrides.rewardedSeconds?.seconds ?: Duration.ZERO),
                        skipAfterFirstAppStart = SkipDuration(overrides.firstAppStartSeconds?.seconds ?: Duration.ZERO)
                    )
                }
            }

            // Starts as skip, so a grouped place whose group cannot be found never shows.
            var skip = true
            if (group == null) {
                if (groupName != null) {
                    trackThrottled(groupName, "ads_group_not_found")
                }
            } else if (!shouldSmartSkip(group, placement) && !isSkippedByStart(group, offset, placement)) {
                val sessionState = services.sessionState
                // The flag is set on the first request that passes the smart and start checks,
                // even if the recent-ad check below still skips it.
                if (!sessionState.firstInterstitialShown) {
                    sessionState.firstInterstitialShown = true
                    val sessions = sessionState.sessions
                    val firstStartSkip = group.skipAfterFirstAppStart.value
                    if (sessions <= 1 && firstStartSkip > Duration.ZERO && placement != null) {
                        services.analytics.trackEvent(
                            "sk_first_inter_shown",
                            value = firstStartSkip.inWholeSeconds,
                            value2 = sessions.toLong()
                        )
                    }
                }
                skip = isSkippedByRecentAd(group, offset, placement)
            }
            return skip
        }
        // A status of any other type is treated as skip.
        return true
    }

    fun showInterstitial(
        placement: String?,
        offset: Duration,
        isAuto: Boolean,
        callback: SayKitInterstitialClosedCallback?
    ): Boolean {
        // Only reports an overlap; it never blocks the request.
        checkAdOverlap("Interstitial")
        if (services.configProvider.config.disableInterstitial) {
            return false
        }
        if (services.sessionState.showBlocked.value) {
            return false
        }

        val place = if (placement == null) {
            "ad_interstitial_null"
        } else {
            val trimmed = placement.trim()
            if (trimmed.isEmpty()) "ad_interstitial_empty" else trimmed
        }

        if (shouldSkip(place, false, offset)) {
            return false
        }
        if (!isMemoryGood(true)) {
            return false
        }
        if (!services.adLoader.isInterstitialReady(false)) {
            trackThrottled(place, "interstitial_not_loaded")
            return false
        }
        if (services.offerwallState.isShowing()) {
            trackOfferwallShowing(AdType.Interstitial)
            return false
        }

        val now = services.currentDuration.value
        // A request within minShowInterval of the last interstitial show, inclusive, is dropped
        // without analytics.
        if (now - lastInterstitialShow <= minShowInterval) {
            return false
        }

        // State is stored before selection, so a failed selectAds below still counts toward
        // minShowInterval.
        interstitialCallback = callback
        interstitialClicks = 0
        memoryCountAtShow = services.memoryMonitor.lowMemoryCount()
        interstitialPlacement = place
        lastInterstitialShow = now
        interstitialShowOffset = offset
        // Marks this as a plain interstitial so the close goes to interstitialCallback.
        isInterstitialReward = false
        winReason = null

        val floorPrice = services.interstitialShower.floorPrice()
        val pair = services.interstitialStore.selectAds(false, floorPrice)
        if (pair == null) {
            services.analytics.trackEvent(
                "sk_error",
                params = "[AdManagerFullscreen][showInterstitial] Can't find interstitial to show for placement=$place"
            )
            return false
        }
        val (ads, selection) = pair
        // The overlap record names only the first selected ad's network.
        currentShow = ShowingInterstitial(ads.first().maxAd.networkName)
        services.interstitialShower.show(ads, selection, place, isAuto, interstitialTags)
        return true
    }

    fun showRewarded(placement: String?, isAuto: Boolean, callback: SayKitRewardedClosedCallback?): Boolean {
        checkAdOverlap("Rewarded")

        val place = if (placement == null) {
            "ad_rewarded_null"
        } else {
            val trimmed = placement.trim()
            if (trimmed.isEmpty()) "ad_rewarded_empty" else trimmed
        }

        // Rewarded places use no offset, so the skip windows apply in full.
        if (shouldSkip(place, true, Duration.ZERO)) {
            return false
        }

        val decision = decideRewardedWinner()
        if (decision is RewardedDecision.Winner) {
            if (decision.reason == WinReason.InterstitialWins) {
                // The win is counted as soon as it is decided, even if the offerwall or the swap
                // interval stops the show below.
                interstitialWinsCount++
            }
            val ads = decision.ads
            val selection = decision.selection
            val reason = decision.reason

            // With the offerwall up, the block is reported under the interstitial type and the
            // request fails.
            if (services.offerwallState.showing) {
                trackOfferwallShowing(AdType.Interstitial)
            } else {
                val now = services.currentDuration.value
                // Strictly more than rewardedSwapInterval must have passed since the last rewarded
                // show.
                if (now - lastRewardedShow > rewardedSwapInterval) {
                    interstitialClicks = 0
                    memoryCountAtShow = services.memoryMonitor.lowMemoryCount()
                    interstitialPlacement = place
                    // Routes the later interstitial close through the rewarded callback and reward
                    // check.
                    isInterstitialReward = true
                    interstitialRewardEarned = false
                    winReason = reason
                    rewardedCallback = callback
                    // Sets lastRewardedShow, not lastInterstitialShow, so onInterstitialClosed
                    // times this show from here.
                    lastRewardedShow = now

                    val rewarded = services.rewardedStore.selectAd()?.first
                    currentShow = ShowingInterstitial(ads.first().maxAd.networkName)

                    val analytics = services.analytics
                    // Compares the combined interstitial value in micros with the rewarded ad it
                    // replaced, or 0 when there was none.
                    val interstitialValue = ads.sumOf { it.maxAd.revenueMicros() }
                    val rewardedValue = rewarded?.maxAd?.revenueMicros() ?: 0L
                    val winsCount = interstitialWinsCount.toLong()
                    val interstitialParams = listAnalyticsParams(ads)
                    val rewardedParams = rewarded?.let { listAnalyticsParams(listOf(it)) }
                    analytics.trackEvent(
                        "sk_interstitial_reward",
                        value = interstitialValue,
                        value2 = rewardedValue,
                        value3 = winsCount,
                        params = interstitialParams,
                        details = rewardedParams
                    )

                    services.interstitialShower.show(ads, selection, place, isAuto, interstitialTags, winReason)
                    return true
                }
            }
            // A winning interstitial that cannot be shown fails the request instead of falling
            // back to the rewarded ad.
            return false
        }

        // Normal rewarded path, reached only when no interstitial won.
        if (!services.adLoader.isRewardedReady()) {
            trackThrottled(place, "rewarded_not_loaded")
            return false
        }
        if (services.offerwallState.isShowing()) {
            trackOfferwallShowing(AdType.Rewarded)
            return false
        }

        val now = services.currentDuration.value
        if (now - lastRewardedShow <= minShowInterval) {
            return false
        }

        // As with interstitials, state is stored before selection, so a failed selectAd still
        // counts toward minShowInterval.
        rewardedCallback = callback
        rewardedClicks = 0
        rewardedPlacement = place
        rewardedShown = false
        lastRewardedShow = now

        val pair = services.rewardedStore.selectAd()
        if (pair == null) {
            services.analytics.trackEvent(
                "sk_error",
                params = "[AdManagerFullscreen][showRewarded] Can't find rewarded to show for placement=$place"
            )
            return false
        }
        val (ad, selection) = pair
        currentShow = ShowingRewarded(ad.maxAd.networkName)
        services.analytics.trackEvent("rewarded_tag", params = place, details = ad.analyticsParams())
        services.adLoader.showRewarded(ad, selection, place, isAuto)
        return true
    }

    /**
     * Answers isRewardedAvailable as showRewarded would decide, without showing: a skipped place,
     * an interstitial that would stand in, a loaded rewarded ad, or nothing to show.
     */
    fun rewardedState(placement: String?): RewardedState {
        val place = if (placement == null) {
            "ad_rewarded_null"
        } else {
            val trimmed = placement.trim()
            if (trimmed.isEmpty()) "ad_rewarded_empty" else trimmed
        }
        if (shouldSkip(place, true, Duration.ZERO)) {
            return RewardedSkippedState
        }
        if (decideRewardedWinner() is RewardedDecision.Winner || services.adLoader.isRewardedReady()) {
            return RewardedReadyState
        }
        return RewardedNotLoadedState
    }

    /**
     * An ad may show only if both windows have passed. With skipAfterInterstitial 30s and offset
     * 5s, more than 25s must have passed since the last interstitial close.
     */
    fun isSkippedByRecentAd(group: AdsGroup, offset: Duration, placement: String?): Boolean {
        val now = services.currentDuration.value
        if (now - lastInterstitialClose > group.skipAfterInterstitial.value - offset &&
            now - lastRewardedClose > group.skipAfterRewarded.value - offset
        ) {
            return false
        }
        if (placement != null) {
            trackThrottled(placement, "ads_skip")
        }
        return true
    }

    /**
     * Smart skip applies only early in a session and in early sessions. Any disabling flag or
     * config returns false, which means no smart skip.
     */
    fun shouldSmartSkip(group: AdsGroup, placement: String?): Boolean {
        if (!group.smartEnabled.value) return false
        if (!services.configProvider.config.enableSmartInterstitials) return false

        val config = services.remoteConfigProvider.config
        if (isFlagEnabled(config.runtime.disable_smart)) return false

        if (!services.sessionState.isSmartAllowed()) return false

        val adsSettings = config.ads_settings
        val elapsed = services.sessionTimer.currentSessionDuration()
        // With a 60s delay and max sessions 2, session 2 at 40s is skipped, but at 61s it is not.
        if (elapsed > adsSettings.smart_interstitial_delay.seconds) {
            return false
        }

        if (services.sessionState.sessions > adsSettings.smart_interstitial_max_sessions) {
            return false
        }

        if (placement != null) {
            trackThrottled(placement, "ads_skip_smart")
        }
        return true
    }

    /**
     * value is 1 when any ad in the store is not loaded; value2 carries whether the ad just closed
     * was loaded.
     */
    fun trackFetchEvent(name: String, ads: List<AdInfo>, lastLoaded: Boolean) {
        val analytics = services.analytics
        val hasNotLoaded = ads.any { !it.isLoaded() }
        analytics.trackEvent(
            name,
            value = if (hasNotLoaded) 1L else 0L,
            value2 = if (lastLoaded) 1L else 0L,
            params = listAnalyticsParams(ads)
        )
    }

    fun logFirebaseImpression(revenue: Double, adUnitName: String?, networkName: String?, adFormat: String?) {
        val runtime = services.remoteConfigProvider.config.runtime
        // Impressions are not logged when disabled, and zero or negative revenue is never logged.
        if (isFlagEnabled(runtime.disable_firebase_ad_impression)) {
            return
        }
        if (revenue <= 0.0) {
            return
        }

        val bundle = Bundle()
        bundle.putDouble("value", revenue)
        bundle.putString("currency", "USD")
        // Without the full-data flag only value and currency are sent.
        if (isFlagEnabled(runtime.firebase_ad_impression_full_data)) {
            bundle.putString("ad_format", adFormat)
            bundle.putString("ad_platform", "appLovin")
            bundle.putString("ad_source", networkName)
            bundle.putString("ad_unit_name", adUnitName)
        }
        services.firebaseAnalytics.firebase.logEvent("ad_impression", bundle)
    }

    fun trackOfferwallShowing(type: AdType) {
        services.analytics.trackEvent("sk_exception", params = "Offerwall is showing", details = type.asText())
    }

    /**
     * Only reports an overlap with the ad in currentShow; it returns nothing and never stops the
     * caller.
     */
    fun checkAdOverlap(requested: String) {
        if (isFlagEnabled(services.remoteConfigProvider.config.runtime.disable_ad_overlap_check)) {
            return
        }
        val showing = currentShow ?: return
        when (showing) {
            is ShowingInterstitial ->
                services.analytics.trackEvent("sk_error", params = "Interstitial ad is showing now", details = requested)
            is ShowingRewarded ->
                services.analytics.trackEvent("sk_error", params = "Rewarded ad is showing now", details = requested)
        }
    }

    // Reports the event at most once per throttle interval for each placement
    fun trackThrottled(placement: String?, event: String) {
        // A null placement becomes the text "null" in the key, so "main_menu" with "ads_off"
        // becomes "main_menu_ads_off".
        val key = "${placement}_$event"
        val now = services.currentDuration.value

        val last = eventThrottleTimes[key]
        // The first time a key is seen it is always reported.
        if (last == null) {
            eventThrottleTimes[key] = now
        } else {
            // Repeats within eventThrottleInterval of the last report are dropped without updating
            // the stored time.
            if (now - last < eventThrottleInterval) {
                return
            }
            eventThrottleTimes[key] = now
        }

        services.analytics.trackEvent(event, params = placement)
    }

    companion object {
        val minShowInterval = 1.seconds
        val rewardedSwapInterval = 1.seconds
        val eventThrottleInterval = 10.seconds
    }
}

/** Remote flags are ints: 1 turns a feature on. */
fun isFlagEnabled(value: Int): Boolean = value == 1

/** A failed emit is logged and tracked, so that it never breaks the ad flow that emits. */
suspend fun <T> MutableSharedFlow<T>.emitSafely(value: T) {
    try {
        emit(value)
    } catch (e: Exception) {
        ServiceLocator.logger.exception("[FullscreenAdManager][emitSafely]", e)
        ServiceLocator.eventSender.logEvent("sk_exception", extra1 = "[FullscreenAdManager][emitSafely]", extra2 = e.message)
    }
}
