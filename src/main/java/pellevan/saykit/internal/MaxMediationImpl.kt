/*
 * The SDK's side of AppLovin MAX. ensureReady initializes the MAX SDK and creates one interstitial
 * and one rewarded ad for the ad units that the remote config names. Each loaded ad is kept as an
 * AdInfo until it is shown; a failed load is announced on interstitialLoadFailed or
 * rewardedLoadFailed, so that the fullscreen manager schedules a later fetch. The ads' callbacks
 * arrive on the main thread and are passed on to the fullscreen manager: displayed, clicked and
 * paid revenue go to its flows, a reward marks the rewarded show, and a hidden ad (or one that
 * failed to display) runs the matching close handler on the logic scope. bannerFormat is the
 * banner size this device uses: a leaderboard on tablets, else a phone banner. When the remote
 * config names an in-play ad unit, ensureReady also loads an ad view for it, which the in-play
 * controller holds in its ads while the view has an ad loaded.
 */
package pellevan.saykit.internal

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData
import pellevan.saykit.SayKitAdShownData
import pellevan.saykit.ads.BannerLoadFailedEvent
import pellevan.saykit.ads.BannerLoadedEvent
import pellevan.saykit.core.AdViewListenerAdapter

/**
 * Holds at most one loaded AdInfo for each fullscreen format. A listener's onAdLoaded fills the
 * slot, a load failure clears it, and a show clears it before the ad is displayed. ensureReady
 * must finish first, because until then interstitialAd and rewardedAd are null and the fetch and
 * show coroutines do nothing. An ad counts as ready only when its slot holds an AdInfo and the MAX
 * object itself reports isReady. Each listener is fixed to one format by isRewarded, which sends
 * every callback to that format's slot and flows.
 */
class MaxMediationImpl(val dependencies: ServiceLocator) {
    /**
     * Chosen once, when the object is built; this class never writes it again, and the StateFlow
     * type keeps callers from setting it.
     */
    val bannerFormat: StateFlow<MaxAdFormat> = MutableStateFlow(
        if (AppLovinSdkUtils.isTablet(dependencies.application)) MaxAdFormat.LEADER else MaxAdFormat.BANNER
    )

    fun isLeader() = bannerFormat.value == MaxAdFormat.LEADER

    /**
     * Looked up on each read rather than cached; ensureReady reads it once into a local and uses
     * that throughout.
     */
    val sdk: AppLovinSdk get() = AppLovinSdk.getInstance(dependencies.application)
    /**
     * ensureReady completes this after initialization. If ensureReady runs again, complete does
     * nothing and the first value stays.
     */
    private val initializedSdk = CompletableDeferred<AppLovinSdk>()

    /**
     * extraBufferCapacity 1 lets tryEmit in the load-failed callback succeed without suspending.
     * If a failure is already buffered for a slow collector, tryEmit drops the new one, and with
     * no collector the signal is lost.
     */
    val interstitialLoadFailed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val rewardedLoadFailed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private var interstitialAd: MaxInterstitialAd? = null
    private var rewardedAd: MaxRewardedAd? = null
    /**
     * The main-thread callbacks write these slots, while the readiness and selection checks may
     * read them from whatever thread calls them.
     */
    @Volatile private var interstitial: AdInfo? = null
    @Volatile private var rewarded: AdInfo? = null

    private val fullscreen get() = dependencies.fullscreenAdManager

    /** Suspends until ensureReady has initialized the MAX SDK. */
    suspend fun awaitSdk(): AppLovinSdk = initializedSdk.await()

    /**
     * Runs on the main context. The coroutine resumes when initializeSdk reports completion, and
     * an SDK that is already initialized skips the wait.
     */
    suspend fun ensureReady() = withContext(dependencies.coroutineContexts.main) {
        val sdk = sdk
        if (!sdk.isInitialized) {
            suspendCancellableCoroutine { continuation -> sdk.initializeSdk { continuation.resume(Unit) } }
        }
        initializedSdk.complete(sdk)
        val settings = RemoteConfigStore.config.ads_settings
        val activity = dependencies.activityTracker.currentActivity.value
        dependencies.logger.log(
            "[MaxMediation][ensureReady] interstitial=${settings.interstitial_ad_unit_id} rewarded=${settings.rewarded_ad_unit_id}"
        )
        // Creating the ads does not load them; a load starts only when launchInterstitialFetch or
        // launchRewardedFetch runs.
        interstitialAd = MaxInterstitialAd(settings.interstitial_ad_unit_id, sdk, activity).apply {
            val listener = AdListener(false)
            setListener(listener)
            setRevenueListener(listener)
        }
        rewardedAd = MaxRewardedAd.getInstance(settings.rewarded_ad_unit_id, sdk, activity).apply {
            val listener = AdListener(true)
            setListener(listener)
            setRevenueListener(listener)
        }
        // An empty id skips the in-play ad entirely and leaves the controller's ads list as it
        // was.
        if (settings.in_play_ad_unit_id.isNotEmpty()) {
            val inPlayAd = MaxAdView(settings.in_play_ad_unit_id, MaxAdFormat.MREC, sdk, dependencies.application)
            dependencies.coroutineScopeLogic.launch { loadInPlay(inPlayAd) }
        }
    }

    /**
     * Collects for as long as the logic scope lives, so each later load or failure of the view
     * replaces the controller's list. onSubscription starts the load only after the collector has
     * subscribed, because this flow has no replay and would drop an event emitted before that.
     */
    private suspend fun loadInPlay(adView: MaxAdView) {
        val events = MutableSharedFlow<Any>()
        adView.setListener(AdViewListenerAdapter(dependencies.coroutineScopeLogic, events))
        events.onSubscription { adView.loadAd() }.collect {
            when (it) {
                is BannerLoadedEvent -> dependencies.inPlayController.ads.value = listOf(adView)
                is BannerLoadFailedEvent -> dependencies.inPlayController.ads.value = emptyList()
            }
        }
    }

    fun isInterstitialReady(isRewardReplace: Boolean = false): Boolean =
        interstitial != null && interstitialAd?.isReady == true

    fun isRewardedReady(): Boolean = rewarded != null && rewardedAd?.isReady == true

    fun interstitialAds(): List<AdInfo> = listOfNotNull(interstitial)

    fun rewardedAds(): List<AdInfo> = listOfNotNull(rewarded)

    /** One ad unit per format, so the loaded ad is the only choice. */
    fun selectInterstitials(isRewardReplace: Boolean): Pair<List<AdInfo>, ShowReason>? =
        interstitial?.takeIf { isInterstitialReady(isRewardReplace) }?.let { listOf(it) to ShowReason.NothingElse }

    /**
     * Returns null when no ad is stored or the MAX object is not ready. Otherwise it returns the
     * single stored ad with NothingElse as the reason.
     */
    fun selectRewarded(): Pair<AdInfo, ShowReason>? =
        rewarded?.takeIf { isRewardedReady() }?.let { it to ShowReason.NothingElse }

    fun launchInterstitialFetch() {
        // Started on the logic scope but switched to the main context for loadAd. The outcome
        // arrives later through AdListener, not as a return value.
        dependencies.coroutineScopeLogic.launch(dependencies.coroutineContexts.main) { interstitialAd?.loadAd() }
    }

    fun launchRewardedFetch() {
        dependencies.coroutineScopeLogic.launch(dependencies.coroutineContexts.main) { rewardedAd?.loadAd() }
    }

    fun showInterstitials(
        ads: List<AdInfo>,
        selection: ShowReason,
        place: String,
        isAuto: Boolean,
        tags: List<String>?,
        winReason: WinReason? = null,
    ) {
        dependencies.logger.log("[MaxMediation][showInterstitials] place=$place selection=$selection isAuto=$isAuto winReason=$winReason")
        // The slot is cleared before the show is launched, so a second request in the meantime
        // finds nothing ready through isInterstitialReady.
        ads.forEach { it.loaded = false }
        interstitial = null
        dependencies.coroutineScopeLogic.launch(dependencies.coroutineContexts.main) {
            // The activity is whatever the tracker holds when the launched coroutine runs, not
            // when showInterstitials was called.
            interstitialAd?.showAd(place, null, dependencies.activityTracker.currentActivity.value)
        }
    }

    fun showRewarded(ad: AdInfo, selection: ShowReason, place: String, isAuto: Boolean) {
        dependencies.logger.log("[MaxMediation][showRewarded] place=$place selection=$selection isAuto=$isAuto")
        // Same order as for interstitials: the ad is marked unloaded and the slot cleared before
        // the show is launched.
        ad.loaded = false
        rewarded = null
        dependencies.coroutineScopeLogic.launch(dependencies.coroutineContexts.main) {
            rewardedAd?.showAd(place, null, dependencies.activityTracker.currentActivity.value)
        }
    }

    private inner class AdListener(private val isRewarded: Boolean) : MaxRewardedAdListener, MaxAdRevenueListener {
        override fun onAdLoaded(ad: MaxAd) {
            dependencies.logger.log("[MaxMediation][onAdLoaded] ${ad.adUnitId} ${ad.networkName}")
            // Each load replaces the previous AdInfo. Because the flag is fixed per listener, a
            // load never touches the other format's slot.
            if (isRewarded) rewarded = AdInfo(ad) else interstitial = AdInfo(ad)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            dependencies.logger.log("[MaxMediation][onAdLoadFailed] $adUnitId ${error.code} ${error.message}")
            if (isRewarded) {
                rewarded = null
                // The slot is cleared before the signal, so a fetch scheduled from it sees the ad
                // as not ready.
                rewardedLoadFailed.tryEmit(Unit)
            } else {
                interstitial = null
                interstitialLoadFailed.tryEmit(Unit)
            }
        }

        override fun onAdDisplayed(ad: MaxAd) {
            // Both payloads are built on the main thread before the launch, so the time is the
            // moment of the callback, not of the emit.
            val shown = SayKitAdShownData(dependencies.currentDateTime.value, ad.networkName, ad.creativeId)
            val displayed = SayKitAdDisplayedData(ad.revenue, ad.adUnitId, ad.networkName, ad.creativeId)
            dependencies.coroutineScopeLogic.launch {
                if (isRewarded) {
                    fullscreen.rewardedShownFlow.emitSafely(shown)
                    fullscreen.rewardedDisplayedFlow.emitSafely(displayed)
                } else {
                    fullscreen.interstitialShownFlow.emitSafely(shown)
                    fullscreen.interstitialDisplayedFlow.emitSafely(displayed)
                }
            }
        }

        override fun onAdClicked(ad: MaxAd) {
            val clicked = SayKitAdShownData(dependencies.currentDateTime.value, ad.networkName, ad.creativeId)
            dependencies.coroutineScopeLogic.launch {
                if (isRewarded) {
                    // The counter is raised before the emit in the same coroutine, so a collector
                    // of the clicked flow sees the new count.
                    fullscreen.rewardedClicks++
                    fullscreen.rewardedClickedFlow.emitSafely(clicked)
                } else {
                    fullscreen.interstitialClicks++
                    fullscreen.interstitialClickedFlow.emitSafely(clicked)
                }
            }
        }

        override fun onAdRevenuePaid(ad: MaxAd) {
            val paid = SayKitAdRevenuePaidData(ad.revenue, ad.adUnitId, ad.networkPlacement)
            dependencies.coroutineScopeLogic.launch {
                // Every paid impression, of either format, is logged to Firebase before the
                // format's own revenue flow receives it.
                fullscreen.logFirebaseImpression(ad.revenue, ad.adUnitId, ad.networkName, ad.format.label)
                if (isRewarded) {
                    fullscreen.rewardedRevenuePaidFlow.emitSafely(paid)
                } else {
                    fullscreen.interstitialRevenuePaidFlow.emitSafely(paid)
                }
            }
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            // Only the flag is set here; the close handler is reached separately through
            // onAdHidden.
            dependencies.coroutineScopeLogic.launch { fullscreen.rewardedShown = true }
        }

        override fun onAdHidden(ad: MaxAd) {
            close(ad)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            dependencies.logger.log("[MaxMediation][onAdDisplayFailed] ${ad.adUnitId} ${error.code} ${error.message}")
            // A display failure takes the same close path as a hidden ad, so the fullscreen
            // manager sees one close in either case.
            close(ad)
        }

        /**
         * The AdInfo is rebuilt from the callback's ad with loaded set to false. It is not taken
         * from the slot, which the show already cleared.
         */
        private fun close(ad: MaxAd) {
            dependencies.coroutineScopeLogic.launch {
                if (isRewarded) fullscreen.onRewardedClosed(AdInfo(ad, loaded = false))
                else fullscreen.onInterstitialClosed(AdInfo(ad, loaded = false))
            }
        }
    }
}
