/*
 * The fullscreen manager's collaborators under the names its code uses, each reached through the
 * locator. Mediation serves as the ad loader, the two ad stores and the interstitial shower: it
 * holds one ad unit per format, so there are no floors to select against.
 */
package pellevan.saykit.internal

import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import pellevan.saykit.core.Flag

/**
 * Most members are getters that read the locator again on every access, so callers see whatever
 * the locator holds at that moment. The helper objects below are built once, when this instance is
 * constructed, and they too reach the locator on each call.
 */
class FullscreenAdServices(private val dependencies: ServiceLocator) {
    val currentDuration get() = dependencies.currentDuration
    val currentDateTime get() = dependencies.currentDateTime
    val timeDiffer get() = dependencies.timeDiffer
    val memoryMonitor get() = dependencies.memoryMonitor
    val configProvider get() = dependencies.localConfig
    /**
     * This is the one member not taken from the locator; it returns the RemoteConfigStore object
     * directly.
     */
    internal val remoteConfigProvider get() = RemoteConfigStore
    val adLoader get() = dependencies.mediation
    val adOverlayState get() = dependencies.adOverlayState
    val scope get() = dependencies.coroutineScopeLogic
    val analytics = Analytics()
    val crashReporter = CrashReporter()
    val firebaseAnalytics = FirebaseAnalyticsHolder()
    val sessionState = SessionState()
    val sessionTimer = SessionTimer()
    val delayReporter = DelayReporter()
    val offerwallState = OfferwallState()
    val interstitialStore = InterstitialStore()
    val rewardedStore = RewardedStore()
    val interstitialShower = InterstitialShower()

    inner class Analytics {
        // The three numbers map to int1, int2 and int3, and the two strings map to extra1 and
        // extra2; for example, trackEvent("x", 5) sends int1 = 5, int2 = 0, int3 = 0 and both
        // extras null.
        fun trackEvent(
            name: String,
            value: Long = 0,
            value2: Long = 0,
            value3: Long = 0,
            params: String? = null,
            details: String? = null,
        ) = dependencies.eventSender.logEvent(name, int1 = value, int2 = value2, int3 = value3, extra1 = params, extra2 = details)
    }

    inner class CrashReporter {
        val crashlytics get() = dependencies.crashlytics.crashlytics

        fun report(e: Throwable) = crashlytics.recordException(e)
    }

    inner class FirebaseAnalyticsHolder {
        val firebase: FirebaseAnalytics get() = dependencies.firebaseAnalytics.analytics
    }

    /** Nothing pauses the ads here; a premium player's interstitials are blocked. */
    inner class SessionState {
        /**
         * Callers get this as a read-only StateFlow, so they cannot set it through this reference;
         * it starts as false.
         */
        val adsPaused: StateFlow<Boolean> = MutableStateFlow(false)
        val showBlocked: StateFlow<Boolean> get() = dependencies.premiumManager.premiums
        val sessions get() = dependencies.storage.sessionCount
        /**
         * Reads and writes both go through firstInterstitialFlag, so assigning true calls
         * setFirstInterstitialShown(true).
         */
        var firstInterstitialShown: Boolean
            get() = dependencies.firstInterstitialFlag.firstInterstitialShown
            set(value) = dependencies.firstInterstitialFlag.setFirstInterstitialShown(value)

        /**
         * SmartInterstitialsManager.isNewUser is read on each call, so the answer can change
         * between calls.
         */
        fun isSmartAllowed(): Boolean = SmartInterstitialsManager.isNewUser
    }

    /** The session runs from the SDK's start. */
    inner class SessionTimer {
        /**
         * This is worked out fresh on every call from timeDiffer and startedAt; nothing is cached.
         */
        fun currentSessionDuration(): Duration = dependencies.timeDiffer.getDiff(dependencies.appLoadTimer.startedAt)
    }

    inner class DelayReporter {
        /**
         * The delay is only logged; for example, seconds = 12 logs "[FullscreenAdManager][close]
         * shown for 12s".
         */
        fun recordDelay(seconds: Int) = dependencies.logger.log("[FullscreenAdManager][close] shown for ${seconds}s")
    }

    inner class OfferwallState {
        val showing: Boolean get() = dependencies.offerwallManager.isShown()

        /**
         * This gives the same result as showing, which asks offerwallManager on every read.
         */
        fun isShowing(): Boolean = showing
    }

    inner class InterstitialStore {
        fun ads(): List<AdInfo> = dependencies.mediation.interstitialAds()

        /**
         * Only isRewardReplace is passed to mediation for the selection.
         */
        fun selectAds(isRewardReplace: Boolean, floorPrice: Double?) = dependencies.mediation.selectInterstitials(isRewardReplace)
    }

    inner class RewardedStore {
        fun ads(): List<AdInfo> = dependencies.mediation.rewardedAds()

        /**
         * Selection is left wholly to mediation, and no arguments are passed.
         */
        fun selectAd() = dependencies.mediation.selectRewarded()
    }

    inner class InterstitialShower {
        /**
         * Both floor values here are fixed at null.
         */
        val rewardFloorPrice: Double? = null

        fun floorPrice(): Double? = null

        /**
         * Every argument is passed unchanged to mediation, and winReason defaults to null.
         */
        fun show(ads: List<AdInfo>, selection: ShowReason, place: String, isAuto: Boolean, tags: List<String>?, winReason: WinReason? = null) =
            dependencies.mediation.showInterstitials(ads, selection, place, isAuto, tags, winReason)
    }
}

/**
 * This is only a second name for DurationValue, so values move between the two names with no
 * conversion.
 */
typealias SkipDuration = DurationValue

/**
 * flag.value and flag.enabled always read the same property.
 */
val Flag.value: Boolean get() = enabled
