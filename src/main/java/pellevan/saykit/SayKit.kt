/*
 * Exposes the SDK's public, static entry points to game code and Java callers. Each member gets
 * its collaborator from ServiceLocator and delegates to it. Getters read that state synchronously.
 * Most commands are either launched as fire-and-forget jobs on the logic coroutine scope or run as
 * suspend functions on the logic context.
 * attachActivity is the only place here that calls ServiceLocator.initialize, and initIfNeeded
 * starts initialization. Several getters return fallbacks such as -1 or false until the init state
 * reaches Done. Nested objects group purchases, runtime and version info, debug tools,
 * notifications, callbacks and catalogue calls.
 */
package pellevan.saykit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.lifecycle.LifecycleOwner
import com.facebook.FacebookSdk
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.time.Duration
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import pellevan.saykit.internal.AdManagerImpl
import pellevan.saykit.internal.AdsPlaceDisabled
import pellevan.saykit.internal.AttributionStore
import pellevan.saykit.internal.BillingManagerImpl
import pellevan.saykit.internal.BillingRequestHandlerImpl
import pellevan.saykit.internal.CoroutineContextsImpl
import pellevan.saykit.internal.FacebookEvents
import pellevan.saykit.internal.FullscreenAdManagerImpl
import pellevan.saykit.internal.InPlayAdManagerImpl
import pellevan.saykit.internal.InteractionTracker
import pellevan.saykit.internal.JsonSerializer
import pellevan.saykit.internal.NotificationTokenStore
import pellevan.saykit.internal.PremiumManagerImpl
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.RewardedReadyState
import pellevan.saykit.internal.SayTracker
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.internal.SharedPrefs
import pellevan.saykit.internal.StorageFlushSignal
import pellevan.saykit.internal.TutorialEvents
import pellevan.shared.util.initSharedModule
import pellevan.shared.util.isEmpty
import pellevan.shared.util.orEmpty
import pellevan.shared.util.trimOrNullIfBlank

/**
 * A stateless singleton facade: shared state lives in the locator and in static stores such as
 * RemoteConfigStore, NotificationTokenStore, StorageFlushSignal and SharedPrefs, not in this
 * object.
 */
object SayKit {
    /**
     * Each of these shortcuts is a getter, not a stored field, so every access asks ServiceLocator
     * again instead of caching an instance here.
     */
    private val adManager get() = ServiceLocator.adManager
    private val advertisingId get() = ServiceLocator.advertisingId
    private val appInfo get() = ServiceLocator.appInfo
    private val appVersionWithSegment get() = ServiceLocator.appVersionWithSegment
    private val billingManager get() = ServiceLocator.billingManager
    private val billingRequestHandler get() = ServiceLocator.billingRequestHandler
    private val consentManager get() = ServiceLocator.consentManager
    private val coroutineContexts get() = ServiceLocator.coroutineContexts
    private val coroutineScopeLogic get() = ServiceLocator.coroutineScopeLogic
    private val deepLinkHandler get() = ServiceLocator.deepLinkHandler
    private val deviceId get() = ServiceLocator.deviceId
    private val deviceInfo get() = ServiceLocator.deviceInfo
    private val initializer get() = ServiceLocator.initializer
    private val languageManager get() = ServiceLocator.languageManager
    private val offerwallManager get() = ServiceLocator.offerwallManager
    private val powerTracker get() = ServiceLocator.powerTracker
    private val premiumManager get() = ServiceLocator.premiumManager
    private val remoteConfigManager get() = ServiceLocator.remoteConfigManager
    private val sdkInfo get() = ServiceLocator.sdkInfo

    @JvmStatic
    fun initSharedModule(activity: Activity?) {
        // requireNotNull throws IllegalArgumentException with this message, so a null from Java or
        // an engine bridge fails here rather than deeper inside the shared module.
        requireNotNull(activity) { "activity is null" }
        activity.initSharedModule()
    }

    /**
     * The type bound accepts only activities that are also ActivityResultRegistryOwner and
     * LifecycleOwner, as an AndroidX ComponentActivity is. The locator is initialized with the
     * application before the activity tracker is fetched from it so the activity can be attached.
     */
    @JvmStatic
    fun <T> attachActivity(activity: T?) where T : Activity, T : ActivityResultRegistryOwner, T : LifecycleOwner {
        requireNotNull(activity) { "activity is null" }
        ServiceLocator.initialize(activity.application)
        ServiceLocator.activityTracker.attach(activity)
    }

    @JvmStatic
    fun initIfNeeded(config: SayKitConfig?, environmentParams: String? = null) {
        requireNotNull(config) { "config is null" }
        // The current duration is sampled on the calling thread before launch, so initJob receives
        // the moment of the call, not the later moment the coroutine is dispatched. The call
        // returns at once; progress shows up in initState and in the init-state callback.
        val currentDuration = ServiceLocator.currentDuration.value
        coroutineScopeLogic.launch {
            initJob(config, environmentParams, currentDuration)
        }
    }

    /**
     * Read straight from the initializer on every access; many members below compare it with
     * SayKitInitState.Done before touching consent or config state.
     */
    @JvmStatic
    val initState: SayKitInitState get() = initializer.state
    @JvmStatic
    val systemLanguage: String
        get() = languageManager.dependencies.systemLanguageProvider.current().tag
    @JvmStatic
    val sessionId: String get() = ServiceLocator.sessionId.get()
    @JvmStatic
    val currentLanguage: String get() = languageManager.currentLanguage.tag
    @JvmStatic
    val prioritizedLanguages: Set<String> get() = ServiceLocator.localizationManager.prioritizedLanguages
    @JvmStatic
    val localizationPaths: Flow<Set<String>> get() = ServiceLocator.localizationManager.localizationPaths
    @JvmStatic
    val premiums: StateFlow<Boolean> get() = (premiumManager as PremiumManagerImpl).premiums
    @JvmStatic
    val requestConfigTimestamp: Int
        get() {
            // Returns -1 until initialization is Done; after that it is the timestamp of the
            // runtime section of the cached remote config.
            if (initializer.state != SayKitInitState.Done) {
                return -1
            }
            // The remote config manager is created before its shared config is read.
            remoteConfigManager
            return RemoteConfigStore.config.runtime.timestamp
        }
    @JvmStatic
    val gdprStatus: Boolean
        get() {
            // True only when init is Done, consent is stored as accepted, and the GDPR settings
            // timestamp is not newer than the acceptance time. Example: settings timestamp 200
            // with acceptedAt 150 gives false because acceptance came first; acceptedAt 200 or
            // later gives true. Before Done the answer is always false.
            if (initializer.state == SayKitInitState.Done) {
                if (consentManager.dependencies.consentStorage.accepted &&
                    consentManager.gdprSettings().gdprTimestamp <= consentManager.dependencies.consentStorage.acceptedAt
                ) {
                    return true
                }
            }
            return false
        }
    @JvmStatic
    val isGdprApplicable: Boolean
        get() {
            // Needs init Done plus three conditions: the store's gdprApplicable flag, published
            // settings, and a positive settings timestamp. A timestamp of 0 gives false even when
            // the settings are published.
            if (initializer.state == SayKitInitState.Done) {
                // The remote config manager is read before RemoteConfigStore.gdprApplicable, the
                // same ordering the timestamp getter relies on.
                consentManager.dependencies.remoteConfigManager
                if (RemoteConfigStore.gdprApplicable && consentManager.gdprSettings().published && consentManager.gdprSettings().gdprTimestamp > 0) {
                    return true
                }
            }
            return false
        }
    /**
     * Until a token is stored, callers get an empty string rather than null.
     */
    @JvmStatic
    val notificationToken: String get() = NotificationTokenStore.token ?: ""
    /**
     * Mirrors the shown flag that both rate-app popups set; once true, both popups refuse to show
     * again.
     */
    @JvmStatic
    val rateAppStatus: Boolean get() = ServiceLocator.rateAppManager.shown.value
    @JvmStatic
    val interstitialShownFlow: Flow<SayKitAdShownData>
        get() = adManager.dependencies.fullscreenAdManager.interstitialShownFlow
    @JvmStatic
    val interstitialDisplayedFlow: Flow<SayKitAdDisplayedData>
        get() = adManager.dependencies.fullscreenAdManager.interstitialDisplayedFlow
    @JvmStatic
    val interstitialRevenuePaidFlow: Flow<SayKitAdRevenuePaidData>
        get() = adManager.dependencies.fullscreenAdManager.interstitialRevenuePaidFlow
    @JvmStatic
    val rewardedShownFlow: Flow<SayKitAdShownData>
        get() = adManager.dependencies.fullscreenAdManager.rewardedShownFlow
    @JvmStatic
    val rewardedDisplayedFlow: Flow<SayKitAdDisplayedData>
        get() = adManager.dependencies.fullscreenAdManager.rewardedDisplayedFlow
    @JvmStatic
    val rewardedRevenuePaidFlow: Flow<SayKitAdRevenuePaidData>
        get() = adManager.dependencies.fullscreenAdManager.rewardedRevenuePaidFlow
    @JvmStatic
    val bannerShownFlow: Flow<SayKitAdShownData>
        get() = adManager.dependencies.bannerAdManager.shownFlow
    @JvmStatic
    val bannerDisplayedFlow: Flow<SayKitAdDisplayedData>
        get() = adManager.dependencies.bannerAdManager.displayedFlow
    @JvmStatic
    val bannerRevenuePaidFlow: Flow<SayKitAdRevenuePaidData>
        get() = adManager.dependencies.bannerAdManager.revenuePaidFlow
    @JvmStatic
    val totalMemory: Int
        get() = (ServiceLocator.memoryInfo.dependencies.systemInfo.calculateRam().total / 1048576).toInt()
    @JvmStatic
    val freeMemory: Int get() = ServiceLocator.memoryInfo.freeMemory()
    @JvmStatic
    val gameSettingsJson: String
        get() {
            remoteConfigManager
            return RemoteConfigStore.config.gameSettingsJson
        }
    @JvmStatic
    val remoteConfigPath: String
        get() {
            remoteConfigManager
            val configFileName = RemoteConfigStore.configFileName(
                ServiceLocator.appKey.value,
                ServiceLocator.appInfo.version.name
            )
            return File(ServiceLocator.remoteConfigDirectory.directory.value, configFileName).absolutePath
        }
    @JvmStatic
    val playingTime: Int
        get() {
            val tracker = ServiceLocator.playingTimeTracker
            // The tracker is updated and read under its own monitor, so no other update can land
            // between the two steps; level start marks below use the same pattern.
            val playingTime = synchronized(tracker) {
                tracker.update()
                tracker.playingTime
            }
            // Truncated to whole seconds, so 90.9 seconds of play reports 90.
            return playingTime.inWholeSeconds.toInt()
        }
    @JvmStatic
    val backgroundBannerSize: Int
        get() {
            val ads = adManager
            // Returns -1 while the ad manager is not ready. Otherwise the configured background
            // padding and the banner format height, each clamped at 0, are added in dp and
            // converted to pixels as dpi * dp / 160 in integer math. Example: padding 10, height
            // 50, dpi 480 gives 480 * 60 / 160 = 180.
            if (ads.isReady("bannerHeightPx")) {
                val layout = ads.dependencies.bannerAdManager.dependencies.bannerLayout
                layout.dependencies.remoteConfigManager
                val bannerBgPadding = RemoteConfigStore.config.ads_settings.banner_bg_padding
                val bannerHeight = max(layout.dependencies.mediation.bannerFormat.value.size.height, 0)
                val defaultBannerHeight = max(0, bannerBgPadding) + bannerHeight
                val appDpi = layout.dependencies.systemInfo.calculateScreen().dpi
                return appDpi * defaultBannerHeight / DisplayMetrics.DENSITY_DEFAULT
            }
            return -1
        }
    @JvmStatic
    val isFacebookSdkInitialized: Boolean
        get() {
            // The Facebook manager is obtained from the locator first; then the SDK's own
            // isInitialized flag is returned.
            ServiceLocator.facebookManager
            return FacebookSdk.isInitialized()
        }
    @JvmStatic
    fun getLocalization(
        key: String?,
        val1: String? = null,
        val2: String? = null,
        val3: String? = null,
        val4: String? = null,
        val5: String? = null
    ): SayKitLocalization =
        ServiceLocator.localizationManager.get(key.orEmpty, val1, val2, val3, val4, val5)
    @JvmStatic
    fun hasLocalization(key: String?): Boolean {
        val localization = ServiceLocator.localizationManager
        val localizationKey = key.orEmpty
        // Looks in the primary, secondary and fallback dictionaries in that order and stops at the
        // first hit. A dictionary that is not loaded counts as lacking the key, so before any load
        // the answer is false.
        return localization.primaryDictionary?.entries()?.containsKey(localizationKey) == true ||
            localization.secondaryDictionary?.entries()?.containsKey(localizationKey) == true ||
            localization.fallbackDictionary?.entries()?.containsKey(localizationKey) == true
    }
    @JvmStatic
    fun overrideLanguage(language: String?): Boolean {
        // Null, empty or whitespace-only input returns false without reaching the language
        // manager; otherwise the trimmed tag is passed on and the manager's result is returned.
        val trimmedLanguage = language.trimOrNullIfBlank ?: return false
        return languageManager.override(trimmedLanguage)
    }
    @JvmStatic
    fun getPrivacyPolicyLink(): String {
        val privacyPolicy = ServiceLocator.privacyPolicy
        // Chooses the Chinese-language path when the current language code equals Locale.CHINA's
        // language, and the default path otherwise. Both URLs are built over HTTPS with OkHttp's
        // HttpUrl.Builder on the same host.
        if (privacyPolicy.dependencies.languageManager.currentLanguage.code == Locale.CHINA.language) {
            return HttpUrl.Builder().scheme("https").host("studio.example").addPathSegment("privacy-policy-cn").build().toString()
        }
        return HttpUrl.Builder().scheme("https").host("studio.example").addPathSegment("privacy-policy").build().toString()
    }
    @JvmStatic
    fun requestConfigMigration(sourceVersion: String?) {
        // Fire-and-forget: the source version reaches the job exactly as given, null included, and
        // the caller gets no result.
        coroutineScopeLogic.launch {
            configMigrationJob(sourceVersion)
        }
    }
    @JvmStatic
    fun requestLiveServer(name: String?, json: String?, callback: SayKitRequestLiveServerCallback?) {
        // The callback is handed to the job as is, and liveServerRequestJob alone decides whether
        // and when it fires.
        coroutineScopeLogic.launch {
            liveServerRequestJob(name, json, callback)
        }
    }
    @JvmStatic
    fun revokeGdprConsent() {
        // Before initialization is Done this does nothing at all; the revocation is not queued to
        // run later.
        if (initializer.state == SayKitInitState.Done) {
            coroutineScopeLogic.launch {
                revokeGdprConsentJob()
            }
        }
    }
    @JvmStatic
    fun setGameContext(context: String?) {
        // A null context is ignored, so whatever context was set earlier stays in place.
        context ?: return
        ServiceLocator.gameContext.set(context)
    }
    @JvmStatic
    fun setFirebaseUID(value: String?) {
        // Both ID setters launch jobs on the logic scope and return immediately, passing null
        // values through to the job.
        coroutineScopeLogic.launch {
            firebaseUidJob(value)
        }
    }
    @JvmStatic
    fun setExperimentDeviceId(value: String?) {
        coroutineScopeLogic.launch {
            experimentDeviceIdJob(value)
        }
    }
    @JvmStatic
    fun handleActivityIntent(intent: Intent?, isActivityStarting: Boolean) {
        // Runs on the logic scope, so the intent may be handled after the activity callback that
        // passed it has already returned.
        coroutineScopeLogic.launch {
            handleIntentJob(intent, isActivityStarting)
        }
    }
    @JvmStatic
    fun logFacebookEvent(name: String?, valueToSum: Float = 0f, params: Bundle? = null) {
        // A null event name is sent as an empty string; valueToSum and params go through
        // unchanged.
        FacebookEvents.logEvent(name.orEmpty, valueToSum, params)
    }
    @JvmStatic
    fun logFirebaseEvent(name: String?, valueToSum: Float = 0f, params: Bundle? = null) {
        val eventName = name.orEmpty
        // valueToSum is added under the "value" key only when it is non-zero. A caller-supplied
        // Bundle is changed in place, so the caller sees the added entry afterwards; with null, a
        // fresh Bundle is used.
        val finalParams = (params ?: Bundle()).apply {
            if (valueToSum != 0f) {
                putFloat("value", valueToSum)
            }
        }
        ServiceLocator.firebaseAnalytics.analytics.logEvent(eventName, finalParams)
    }
    /**
     * A null key and a null value both become empty strings before reaching Firebase Analytics.
     */
    @JvmStatic
    fun setFirebaseUserProperty(key: String?, value: String? = null) {
        ServiceLocator.firebaseAnalytics.analytics.setUserProperty(
            key.orEmpty,
            value.orEmpty
        )
    }
    /**
     * A null message is logged as an empty string.
     */
    @JvmStatic
    fun logCrashlytics(message: String?) {
        ServiceLocator.crashlytics.crashlytics.log(message.orEmpty)
    }
    @JvmStatic
    fun setCrashlyticsParam(key: String?, value: String? = null) {
        ServiceLocator.crashlytics.crashlytics.setCustomKey(
            key.orEmpty,
            value.orEmpty
        )
    }
    @JvmStatic
    fun logCrashlyticsException(throwable: Throwable?) {
        // A null throwable is dropped instead of recorded.
        throwable ?: return
        ServiceLocator.crashlytics.crashlytics.recordException(throwable)
    }
    @JvmStatic
    fun trackApplicationLoaded() {
        val appLoadTimer = ServiceLocator.appLoadTimer
        // Reports the milliseconds since the app load timer started, truncated to Int, together
        // with the stored session count; each call sends another event.
        SayTracker.track(
            "app_loaded",
            appLoadTimer.dependencies.timeDiffer.getDiff(appLoadTimer.startedAt).inWholeMilliseconds.toInt(),
            ServiceLocator.storage.sessionCount
        )
    }
    @JvmStatic
    fun requestNotificationToken() {
        // Both notificationToken and the token callback registered in Callbacks go through
        // NotificationTokenStore.
        coroutineScopeLogic.launch {
            notificationTokenJob()
        }
    }
    @JvmStatic
    fun requestRemoteConfigUpdate(): Boolean {
        remoteConfigManager
        // Update requests are throttled to one per 15 seconds.
        if (ServiceLocator.currentDuration.value.inWholeSeconds.toInt() - RemoteConfigStore.lastUpdateRequestSec > 15) {
            RemoteConfigStore.lastUpdateRequestSec = ServiceLocator.currentDuration.value.inWholeSeconds.toInt()

            coroutineScopeLogic.launch {
                remoteConfigJob()
            }
            return true
        }
        return false
    }
    @JvmStatic
    fun showInterstitial(place: String?, callback: SayKitInterstitialClosedCallback? = null): Boolean {
        val ads = adManager
        // Returns false while the ad manager is not ready; otherwise delegates with a zero
        // countdown and returns the manager's answer.
        if (!ads.isReady("showInterstitial")) {
            return false
        }
        return ads.dependencies.fullscreenAdManager.showInterstitial(place, Duration.ZERO, false, callback)
    }
    @JvmStatic
    fun showInterstitial(place: String?, countdown: Duration, callback: SayKitInterstitialClosedCallback? = null): Boolean {
        val ads = adManager
        // Same as the overload above, but forwards the caller's countdown to the fullscreen
        // manager.
        if (!ads.isReady("showInterstitial")) {
            return false
        }
        return ads.dependencies.fullscreenAdManager.showInterstitial(place, countdown, false, callback)
    }
    @JvmStatic
    fun isInterstitialAvailable(place: String?): Boolean {
        val ads = adManager as AdManagerImpl
        // Any failed check returns false. The checks run in order: readiness, premium status, a
        // lock on the placement, whether interstitials are allowed, the local disable switch, and
        // finally whether mediation has an interstitial ready.
        if (!ads.isReady("isInterstitialAvailable")) {
            return false
        }
        val fullscreenAds = ads.dependencies.fullscreenAdManager as FullscreenAdManagerImpl
        if ((fullscreenAds.dependencies.premiumManager as PremiumManagerImpl).premiums.value) {
            return false
        }
        // Normalizes the placement: null becomes "ad_interstitial_null", text that is blank after
        // trimming becomes "ad_interstitial_empty", and " menu " becomes "menu". Null and blank
        // placements are therefore locked under their own fixed names.
        val finalPlace = if (place == null) {
            "ad_interstitial_null"
        } else {
            place.trim().let { if (it.isEmpty) "ad_interstitial_empty" else it }
        }
        if (fullscreenAds.isInterstitialLocked(finalPlace, false, Duration.ZERO)) {
            return false
        }
        if (!fullscreenAds.isInterstitialAllowed(true)) {
            return false
        }
        if (fullscreenAds.dependencies.localConfig.config.disableInterstitial) {
            return false
        }
        return fullscreenAds.dependencies.mediation.isInterstitialReady()
    }
    @JvmStatic
    fun isInterstitialAvailable(place: String?, countdown: Duration): Boolean {
        val ads = adManager as AdManagerImpl
        // Same checks in the same order as the overload above, except that the caller's countdown
        // goes to the lock check instead of zero.
        if (!ads.isReady("isInterstitialAvailable")) {
            return false
        }
        val fullscreenAds = ads.dependencies.fullscreenAdManager as FullscreenAdManagerImpl
        if ((fullscreenAds.dependencies.premiumManager as PremiumManagerImpl).premiums.value) {
            return false
        }
        val finalPlace = if (place == null) {
            "ad_interstitial_null"
        } else {
            place.trim().let { if (it.isEmpty) "ad_interstitial_empty" else it }
        }
        if (fullscreenAds.isInterstitialLocked(finalPlace, false, countdown)) {
            return false
        }
        if (!fullscreenAds.isInterstitialAllowed(true)) {
            return false
        }
        if (fullscreenAds.dependencies.localConfig.config.disableInterstitial) {
            return false
        }
        return fullscreenAds.dependencies.mediation.isInterstitialReady()
    }
    @JvmStatic
    fun showRewarded(place: String?, callback: SayKitRewardedClosedCallback? = null): Boolean {
        val ads = adManager
        // Returns false while not ready; otherwise the fullscreen manager's answer is returned.
        if (!ads.isReady("showRewarded")) {
            return false
        }
        return ads.dependencies.fullscreenAdManager.showRewarded(place, false, callback)
    }
    @JvmStatic
    fun isRewardedAvailable(place: String?): Boolean {
        val ads = adManager
        if (!ads.isReady("isRewardedAvailable")) {
            return false
        }
        // True only when the rewarded state for the placement is RewardedReadyState; any other
        // state gives false.
        return ads.dependencies.fullscreenAdManager.rewardedState(place) is RewardedReadyState
    }
    @JvmStatic
    fun isRewardedPlacementAvailable(place: String?): Boolean {
        val ads = adManager
        // Only asks whether the placement is enabled in the remote config; whether an ad is loaded
        // is not checked.
        if (!ads.isReady("isRewardedPlacementAvailable")) {
            return false
        }
        ads.dependencies.fullscreenAdManager.dependencies.remoteConfigManager
        val config = RemoteConfigStore.config
        // Uses the same normalization as interstitials, with "ad_rewarded_null" and
        // "ad_rewarded_empty" as the fixed names.
        val finalPlace = if (place == null) {
            "ad_rewarded_null"
        } else {
            place.trim().let { if (it.isEmpty) "ad_rewarded_empty" else it }
        }
        val adsPlaceEntity = config.findAdsPlace(finalPlace)

        // A placement missing from the config has a null status, and null is not AdsPlaceDisabled,
        // so unknown placements count as available. Only an explicit disabled status yields false.
        return adsPlaceEntity?.status !is AdsPlaceDisabled
    }
    @JvmStatic
    suspend fun showBanner() {
        // Runs on the logic context under NonCancellable, so cancelling the caller's coroutine
        // does not stop the banner job partway; the caller still suspends until the job ends.
        withContext(coroutineContexts.logic.value + NonCancellable) {
            showBannerJob()
        }
    }
    @JvmStatic
    suspend fun hideBanner() {
        withContext(coroutineContexts.logic.value + NonCancellable) {
            hideBannerJob()
        }
    }
    @JvmStatic
    fun isInPlayAvailable(): Boolean {
        val ads = adManager
        // True when the in-play controller holds at least one ad. Unlike showInPlay, neither
        // premium status nor the enabled flag is checked.
        if (!ads.isReady("isInPlayAdAvailable")) {
            return false
        }
        val inPlayAds = ads.dependencies.inPlayAdManager
        val inPlayController = inPlayAds.dependencies.mediation.dependencies.inPlayController
        return !inPlayController.ads.value.isEmpty()
    }
    @JvmStatic
    fun showInPlay(x: Int, y: Int, width: Int, height: Int): Boolean {
        val ads = adManager as AdManagerImpl
        if (!ads.isReady("showInPlay")) {
            return false
        }
        val ad = ads.dependencies.inPlayAdManager as InPlayAdManagerImpl
        // Visibility is switched on only after premium status, the enabled flag and setFrame all
        // pass. A rejected frame returns false and leaves visibility unchanged.
        if ((ad.dependencies.premiumManager as PremiumManagerImpl).premiums.value) {
            return false
        }
        val inPlayController = ad.dependencies.mediation.dependencies.inPlayController
        if (!inPlayController.enabled) {
            return false
        }
        if (!inPlayController.setFrame(x, y, width, height)) {
            return false
        }
        inPlayController.visible.value = true
        return true
    }
    @JvmStatic
    fun hideInPlay() {
        val ads = adManager
        // Returns quietly when not ready or disabled. Premium status is not checked, so hiding
        // works for premium users too.
        if (!ads.isReady("hideInPlay")) {
            return
        }
        val ad = ads.dependencies.inPlayAdManager
        val inPlayController = ad.dependencies.mediation.dependencies.inPlayController
        if (!inPlayController.enabled) {
            return
        }
        inPlayController.visible.value = false
    }

    @JvmStatic
    fun getAttributionData(): SayKitAttributionData {
        // Status is Ready once AttributionStore holds data and InProgress before that; campaign
        // and creative are empty strings while absent.
        val attributionData = AttributionStore.current()
        val status = if (attributionData != null) SayKitAttributionStatus.Ready else SayKitAttributionStatus.InProgress
        val attribution = SayKitAttributionData(
            status,
            attributionData?.campaign.orEmpty,
            attributionData?.creative.orEmpty
        )

        // Every call logs an sk_attribution_data event holding the returned values as JSON, so
        // polling sends one event per poll.
        with(ServiceLocator.eventSender) {
            val additionalData = JsonObject().apply {
                addProperty("status", attribution.status.text)
                addProperty("campaign", attribution.campaign)
                addProperty("creative", attribution.creative)
            }
            logEvent("sk_attribution_data", extra1 = additionalData.toString())
        }

        return attribution
    }

    @JvmStatic
    suspend fun enablePremium() {
        // Equivalent to enablePremium(false).
        enablePremium(false)
    }

    @JvmStatic
    suspend fun enablePremium(offerwall: Boolean) {
        // NonCancellable here, as with the banner calls, keeps a cancelled caller from
        // interrupting the premium change partway.
        withContext((coroutineContexts as CoroutineContextsImpl).logic.value + NonCancellable) {
            enablePremiumJob(offerwall)
        }
    }

    suspend fun disablePremium() {
        // Delegates with offerwall set to false.
        disablePremium(false)
    }

    @JvmStatic
    suspend fun disablePremium(offerwall: Boolean) {
        withContext((coroutineContexts as CoroutineContextsImpl).logic.value + NonCancellable) {
            disablePremiumJob(offerwall)
        }
    }

    /**
     * Groups billing calls. All but the subscription-center and offer-tracking calls go through
     * BillingRequestHandlerImpl.launchRequest, which takes the request block and, where given, a
     * callback typed to receive a String.
     */
    object Purchases {
        /**
         * Replaces any earlier listener; passing null clears it.
         */
        @JvmStatic
        fun setOnNonConfirmedPurchaseReceived(callback: (() -> Unit)?) {
            (SayKit.billingManager as BillingManagerImpl).onNonConfirmedPurchaseReceived = callback
        }

        @JvmStatic
        fun purchaseProduct(
            productInfoJson: String?,
            optionsJson: String?,
            offer: String?,
            placement: String?,
            callback: ((String) -> Unit)?
        ) {
            val handler = SayKit.billingRequestHandler as BillingRequestHandlerImpl
            handler.launchRequest(callback) {
                // The handler takes the arguments in a different order from this method: options,
                // offer and placement come first, then product info.
                handler.purchaseProduct(optionsJson, offer, placement, productInfoJson)
            }
        }

        @JvmStatic
        fun acceptProduct(productDetailsJson: String?) {
            val handler = SayKit.billingRequestHandler as BillingRequestHandlerImpl
            // The only purchase call launched without a callback.
            handler.launchRequest {
                handler.acceptProduct(productDetailsJson)
            }
        }

        @JvmStatic
        fun getNonConfirmedProducts(callback: ((String) -> Unit)?) {
            val handler = SayKit.billingRequestHandler as BillingRequestHandlerImpl
            handler.launchRequest(callback) {
                handler.getNonConfirmedProducts()
            }
        }

        @JvmStatic
        fun getPurchasedProducts(callback: ((String) -> Unit)?) {
            val handler = SayKit.billingRequestHandler as BillingRequestHandlerImpl
            handler.launchRequest(callback) {
                handler.getPurchasedProducts()
            }
        }

        @JvmStatic
        fun fetchProducts(productInfosJson: String?, callback: ((String) -> Unit)?) {
            val handler = SayKit.billingRequestHandler as BillingRequestHandlerImpl
            handler.launchRequest(callback) {
                handler.fetchProducts(productInfosJson)
            }
        }

        @JvmStatic
        fun checkInAppProduct(json: String?, callback: ((String) -> Unit)?) {
            // Blank or whitespace-only JSON becomes null before reaching the handler; the other
            // purchase calls pass their strings through untouched.
            val finalProductInfoJson = json.trimOrNullIfBlank
            val handler = SayKit.billingRequestHandler as BillingRequestHandlerImpl
            handler.launchRequest(callback) {
                handler.checkInAppProduct(finalProductInfoJson)
            }
        }

        @JvmStatic
        fun restoreProducts(callback: ((String) -> Unit)?) {
            val handler = SayKit.billingRequestHandler as BillingRequestHandlerImpl
            handler.launchRequest(callback) {
                handler.restoreProducts()
            }
        }

        @JvmStatic
        fun openGooglePlaySubscriptionCenter(productId: String?) {
            // Launched directly on the logic scope with the product id as given, null included.
            SayKit.coroutineScopeLogic.launch {
                openSubscriptionCenterJob(productId)
            }
        }

        @JvmStatic
        fun getSubscriptionExpirationTimestamp(): Int {
            (SayKit.billingManager as BillingManagerImpl).dependencies.remoteConfigManager

            // Read from the runtime section of the cached remote config, after the billing
            // manager's config manager dependency has been obtained.
            return RemoteConfigStore.config.runtime.vip_expire_at
        }

        @JvmStatic
        fun trackInAppOffer(place: String?, extra: String?) {
            SayKit.coroutineScopeLogic.launch {
                inAppOfferJob(place, extra)
            }
        }
    }

    /**
     * Synchronous reads of device and app identity; language gives the same value as the outer
     * systemLanguage.
     */
    object RuntimeInfo {
        @JvmStatic
        val deviceModel: String get() = SayKit.deviceInfo.model
        @JvmStatic
        val deviceOs: String get() = SayKit.deviceInfo.os
        @JvmStatic
        val deviceId: String get() = SayKit.deviceId.value
        @JvmStatic
        val advertisingId: String get() = SayKit.advertisingId.value
        @JvmStatic
        val appVersion: String get() = SayKit.appInfo.version.name
        @JvmStatic
        val language: String
            get() = SayKit.languageManager.dependencies.systemLanguageProvider.current().tag
    }

    /**
     * Sdk reports the SDK's own name and code. App.Name.original is the plain version name from
     * app info, and full comes from AppVersionWithSegmentImpl.
     */
    object Version {
        object Sdk {
            @JvmStatic
            val name: String get() = SayKit.sdkInfo.name
            @JvmStatic
            val code: Int get() = SayKit.sdkInfo.code
        }

        object App {
            @JvmStatic
            val code: Int get() = SayKit.appInfo.version.code

            object Name {
                @JvmStatic
                val original: String get() = SayKit.appInfo.version.name
                @JvmStatic
                val full: String get() = SayKit.appVersionWithSegment.get()
            }
        }
    }

    object Debug {
        @JvmStatic
        fun setLogsEnabled(enabled: Boolean) {
            // Both debug setters launch jobs and return at once, so the change takes effect only
            // once the job has run.
            SayKit.coroutineScopeLogic.launch {
                setLogsEnabledJob(enabled)
            }
        }

        @JvmStatic
        fun overrideTrackLevel(level: Int) {
            SayKit.coroutineScopeLogic.launch {
                overrideTrackLevelJob(level)
            }
        }

        @JvmStatic
        suspend fun showMediationDebugger() {
            // NonCancellable, so the debugger job is not abandoned partway if the caller is
            // cancelled.
            withContext(SayKit.coroutineContexts.logic.value + NonCancellable) {
                mediationDebuggerJob()
            }
        }

        @JvmStatic
        fun getThermalState(): String = SayKit.powerTracker.thermalState
    }

    /**
     * Each call launches its own job on the logic scope, and nothing here waits for one job before
     * launching the next. Ids and request JSON reach the jobs as given, nulls included.
     */
    object Notifications {
        @JvmStatic
        fun scheduleNotification(requestJson: String?) {
            SayKit.coroutineScopeLogic.launch {
                scheduleNotificationJob(requestJson)
            }
        }

        @JvmStatic
        fun removeScheduledNotification(notificationId: String?) {
            SayKit.coroutineScopeLogic.launch {
                removeScheduledJob(notificationId)
            }
        }

        @JvmStatic
        fun removeAllScheduledNotifications() {
            SayKit.coroutineScopeLogic.launch {
                removeAllScheduledJob()
            }
        }

        @JvmStatic
        fun removeAllDeliveredNotifications() {
            SayKit.coroutineScopeLogic.launch {
                removeAllDeliveredJob()
            }
        }

        @JvmStatic
        fun removeDeliveredNotification(notificationId: String?) {
            SayKit.coroutineScopeLogic.launch {
                removeDeliveredJob(notificationId)
            }
        }
    }

    object NonPublic {
        object SayCatalogue {
            /**
             * Both catalogue calls launch jobs on the logic scope; the shown callback is handed to
             * the job unchanged.
             */
            @JvmStatic
            fun show(placement: String?, params: String?, callback: SayKitSayCatalogShownCallback?) {
                SayKit.coroutineScopeLogic.launch {
                    sayCatalogueShowJob(placement, params, callback)
                }
            }

            @JvmStatic
            fun trackOffer(source: String?) {
                SayKit.coroutineScopeLogic.launch {
                    sayCatalogueTrackJob(source)
                }
            }
        }
    }

    /**
     * Each setter overwrites a single slot, so only the most recent callback is kept and null
     * removes it.
     */
    object Callbacks {
        @JvmStatic
        fun setInitStateChangedCallback(callback: SayKitInitStateChangedCallback?) {
            SayKit.initializer.initStateChangedCallback = callback
        }

        @JvmStatic
        fun setDeepLinkReceivedCallback(callback: SayKitDeepLinkReceivedCallback?) {
            SayKit.deepLinkHandler.deepLinkReceivedCallback = callback
        }

        @JvmStatic
        fun setOfferwallRewardReceivedCallback(callback: SayKitOfferwallRewardReceivedCallback?) {
            SayKit.offerwallManager.rewardReceivedCallback = callback
        }

        @JvmStatic
        fun setNotificationTokenReceivedCallback(callback: SayKitNotificationTokenReceivedCallback?) {
            NotificationTokenStore.callback = callback
        }

        @JvmStatic
        fun setRemoteConfigUpdatedCallback(callback: SayKitRemoteConfigUpdatedCallback?) {
            // The remote config manager is obtained before the callback is stored in
            // RemoteConfigStore, matching the other config reads.
            SayKit.remoteConfigManager
            RemoteConfigStore.updatedCallback = callback
        }
    }

    @JvmStatic
    fun showRateAppPopup(): Boolean {
        val rateApp = ServiceLocator.rateAppManager
        // One-shot: returns false once shown is true. Otherwise it raises a storage flush request,
        // marks shown, logs "rate_app" and launches the in-app rating request. It returns true
        // before the rating flow has run.
        if (rateApp.shown.value) {
            return false
        }
        rateApp.dependencies.storage
        // The pending flag and the emission change together under the shared lock. tryEmit never
        // suspends, so this works from a plain caller thread, and the pending flag records the
        // request even when the emission is not buffered.
        synchronized(StorageFlushSignal.lock) {
            StorageFlushSignal.pending = true
            StorageFlushSignal.requests.tryEmit(Unit)
        }
        rateApp.shown.value = true
        rateApp.dependencies.eventSender.logEvent("rate_app")
        rateApp.dependencies.coroutineScope.launch {
            rateApp.requestReview()
        }
        return true
    }

    @JvmStatic
    fun showCustomRateAppPopup(rate: Int = 0): Boolean {
        val rateApp = ServiceLocator.rateAppManager
        // Same one-shot rule and flush request as showRateAppPopup, but no in-app rating is
        // requested; the rating is logged as int1 with extra1 "custom".
        if (rateApp.shown.value) {
            return false
        }
        rateApp.dependencies.storage
        synchronized(StorageFlushSignal.lock) {
            StorageFlushSignal.pending = true
            StorageFlushSignal.requests.tryEmit(Unit)
        }
        rateApp.shown.value = true
        rateApp.dependencies.eventSender.logEvent("rate_app", int1 = rate.toLong(), extra1 = "custom")
        return true
    }

    @JvmStatic
    fun openSupportPage(extra: String? = null, callback: SayKitSupportCallback?): String {
        val support = ServiceLocator.supportManager
        support.dependencies.idGenerator
        // A random UUID is returned at once and also passed to openSupport, so the caller can
        // match the later callback to this call.
        val requestId = UUID.randomUUID().toString()
        support.dependencies.coroutineScope.launch {
            support.openSupport(callback, requestId, extra)
        }
        return requestId
    }

    @JvmStatic
    suspend fun showOfferwall(placement: String?) {
        // Unlike the other suspend wrappers, this has no NonCancellable, so cancelling the caller
        // can cancel the offerwall job.
        withContext(coroutineContexts.logic.value) {
            showOfferwallJob(placement)
        }
    }

    @JvmStatic
    suspend fun showOfferwall(placement: String?, noAds: Boolean) {
        withContext(coroutineContexts.logic.value) {
            showOfferwallJob(placement, noAds)
        }
    }

    @JvmStatic
    fun trackItem(name: String?, ownedItems: Int = 0, itemSourceType: SayKitItemSourceType, params: String? = null) {
        // A null name and null params become empty strings, and the source type is sent as its
        // code.
        SayTracker.track("item", ownedItems, itemSourceType.code, name = name.orEmpty, params = params.orEmpty)
    }
    @JvmStatic
    fun trackItem(name: String?, ownedItems: Int = 0, itemSourceType: SayKitItemSourceType, params: Map<String, Any?>? = null) {
        val itemName = name.orEmpty
        val paramsJson = if (params != null) {
            // Serialized with an explicit Map<String, Any?> type token, so the declared generic
            // type is used rather than the map's runtime class; a null map is sent as an empty
            // string.
            JsonSerializer.toJson(params, object : TypeToken<Map<String, Any?>>() {}.type)
        } else {
            ""
        }

        SayTracker.track("item", ownedItems, itemSourceType.code, name = itemName, params = paramsJson)
    }
    @JvmStatic
    fun trackItemLoss(name: String?, ownedItems: Int = 0, itemSourceType: SayKitItemSourceType, params: String? = null) {
        // Mirrors trackItem with the "item_loss" event name and the same null handling.
        SayTracker.track("item_loss", ownedItems, itemSourceType.code, name = name.orEmpty, params = params.orEmpty)
    }
    @JvmStatic
    fun trackItemLoss(name: String?, ownedItems: Int = 0, itemSourceType: SayKitItemSourceType, params: Map<String, Any?>? = null) {
        val itemName = name.orEmpty
        val paramsJson = if (params != null) {
            // Same serialization as the map overload of trackItem, with a null map again sent as
            // an empty string.
            JsonSerializer.toJson(params, object : TypeToken<Map<String, Any?>>() {}.type)
        } else {
            ""
        }

        SayTracker.track("item_loss", ownedItems, itemSourceType.code, name = itemName, params = paramsJson)
    }
    @JvmStatic
    fun trackLevelStarted(
        level: Int,
        score: Long = 0L,
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null) {
        // Blank extras and tag become null, so they are left out of the event rather than sent as
        // whitespace.
        val finalExtra1 = extra1.trimOrNullIfBlank
        val finalExtra2 = extra2.trimOrNullIfBlank
        val segment = tag.trimOrNullIfBlank
        val tracker = ServiceLocator.levelTracker
        val timer = tracker.dependencies.levelTimer
        timer.dependencies.storage.level = level
        // The level is recorded both in StorageImpl and in SharedPrefs under
        // SAYKIT_ANALYTIC_LEVEL.
        SharedPrefs.setInt("SAYKIT_ANALYTIC_LEVEL", level)
        val storage = timer.dependencies.storage
        val playingTimeTracker = timer.dependencies.playingTimeTracker
        val playingTime = synchronized(playingTimeTracker) {
            playingTimeTracker.update()
            playingTimeTracker.playingTime
        }
        storage.levelStartedAt = playingTime
        tracker.dependencies.eventSender.logEvent(
            "level_started",
            int2 = score,
            int3 = number.toLong(),
            extra1 = finalExtra1,
            extra2 = finalExtra2,
            segmentName = segment,
        )
        val lostTracker = tracker.dependencies.adInterstitialLostTracker
        lostTracker.dependencies.logger.log("[AdInterstitialLostTracker][levelStarted]")
        // Starting a level resets the interstitial-lost tracker; after that the tutorial events
        // are told that a level started.
        lostTracker.reset()
        tracker.dependencies.tutorialHandler
        TutorialEvents.onLevelStarted()
    }

    @JvmStatic
    fun trackLevelFailed(
        level: Int,
        score: Long = 0L,
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null) {
        val finalExtra1 = extra1.trimOrNullIfBlank
        val finalExtra2 = extra2.trimOrNullIfBlank
        val segment = tag.trimOrNullIfBlank
        val tracker = ServiceLocator.levelTracker
        // The duration comes from the level timer for this level and is sent as int1 in whole
        // seconds, with score as int2 and number as int3.
        val duration = tracker.dependencies.levelTimer.levelDuration(level)
        tracker.dependencies.eventSender.logEvent(
            "level_failed",
            int1 = duration.inWholeSeconds,
            int2 = score,
            int3 = number.toLong(),
            extra1 = finalExtra1,
            extra2 = finalExtra2,
            segmentName = segment,
        )
        // Also reports a chunk failure carrying no params and no tag.
        tracker.chunkFailed(null, null)
    }

    @JvmStatic
    fun trackLevelCompleted(
        level: Int,
        score: Long = 0L,
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null) {
        val finalExtra1 = extra1.trimOrNullIfBlank
        val finalExtra2 = extra2.trimOrNullIfBlank
        val segment = tag.trimOrNullIfBlank
        val tracker = ServiceLocator.levelTracker
        val duration = tracker.dependencies.levelTimer.levelDuration(level)
        tracker.dependencies.eventSender.logEvent(
            "level_completed",
            int1 = duration.inWholeSeconds,
            int2 = score,
            int3 = number.toLong(),
            extra1 = finalExtra1,
            extra2 = finalExtra2,
            segmentName = segment,
        )
        // Also reports a chunk completion with no params and no tag, then passes the level to the
        // tutorial completion hook.
        tracker.chunkCompleted(null, null)
        tracker.dependencies.tutorialHandler
        TutorialEvents.onLevelCompleted(level)
    }

    @JvmStatic
    fun trackLevelExtraStarted(
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null) {
        val finalExtra1 = extra1.trimOrNullIfBlank
        val finalExtra2 = extra2.trimOrNullIfBlank
        // The trimmed tag serves as the extra's id: it is stored as levelExtraTag, used as the
        // segment name, and later passed to extraDuration by the failed and completed calls.
        val id = tag.trimOrNullIfBlank
        val tracker = ServiceLocator.levelTracker
        val timer = tracker.dependencies.levelTimer
        timer.dependencies.storage.levelExtraTag = id
        val storage = timer.dependencies.storage
        val playingTimeTracker = timer.dependencies.playingTimeTracker
        val playingTime = synchronized(playingTimeTracker) {
            playingTimeTracker.update()
            playingTimeTracker.playingTime
        }
        storage.levelExtraStartedAt = playingTime
        tracker.dependencies.eventSender.logEvent(
            "level_extra_started",
            int3 = number.toLong(),
            extra1 = finalExtra1,
            extra2 = finalExtra2,
            segmentName = id,
        )
        val lostTracker = tracker.dependencies.adInterstitialLostTracker
        lostTracker.dependencies.logger.log("[AdInterstitialLostTracker][levelExtraStarted]")
        lostTracker.reset()
    }

    @JvmStatic
    fun trackLevelExtraFailed(
        score: Long = 0L,
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null) {
        val finalExtra1 = extra1.trimOrNullIfBlank
        val finalExtra2 = extra2.trimOrNullIfBlank
        val id = tag.trimOrNullIfBlank
        val tracker = ServiceLocator.levelTracker
        // The tag must be trimmed the same way as in trackLevelExtraStarted, because extraDuration
        // receives the same id.
        val duration = tracker.dependencies.levelTimer.extraDuration(id)
        tracker.dependencies.eventSender.logEvent(
            "level_extra_failed",
            int1 = duration.inWholeSeconds,
            int2 = score,
            int3 = number.toLong(),
            extra1 = finalExtra1,
            extra2 = finalExtra2,
            segmentName = id,
        )
        tracker.chunkFailed(null, null)
    }

    @JvmStatic
    fun trackLevelExtraCompleted(
        score: Long = 0L,
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null) {
        val finalExtra1 = extra1.trimOrNullIfBlank
        val finalExtra2 = extra2.trimOrNullIfBlank
        val id = tag.trimOrNullIfBlank
        val tracker = ServiceLocator.levelTracker
        val duration = tracker.dependencies.levelTimer.extraDuration(id)
        tracker.dependencies.eventSender.logEvent(
            "level_extra_completed",
            int1 = duration.inWholeSeconds,
            int2 = score,
            int3 = number.toLong(),
            extra1 = finalExtra1,
            extra2 = finalExtra2,
            segmentName = id,
        )
        tracker.chunkCompleted(null, null)
    }

    @JvmStatic
    fun trackLevelStageStarted(
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null) {
        val finalExtra1 = extra1.trimOrNullIfBlank
        val finalExtra2 = extra2.trimOrNullIfBlank
        val id = tag.trimOrNullIfBlank
        val tracker = ServiceLocator.levelTracker
        val timer = tracker.dependencies.levelTimer
        timer.dependencies.storage.levelStageNumber = number
        val storage = timer.dependencies.storage
        val playingTimeTracker = timer.dependencies.playingTimeTracker
        val playingTime = synchronized(playingTimeTracker) {
            playingTimeTracker.update()
            playingTimeTracker.playingTime
        }
        storage.levelStageStartedAt = playingTime
        tracker.dependencies.eventSender.logEvent(
            "level_stage_started",
            int3 = number.toLong(),
            extra1 = finalExtra1,
            extra2 = finalExtra2,
            segmentName = id,
        )
        val lostTracker = tracker.dependencies.adInterstitialLostTracker
        lostTracker.dependencies.logger.log("[AdInterstitialLostTracker][levelStageStarted]")
        lostTracker.reset()
    }

    @JvmStatic
    fun trackLevelStageFailed(
        score: Long = 0L,
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null) {
        val finalExtra1 = extra1.trimOrNullIfBlank
        val finalExtra2 = extra2.trimOrNullIfBlank
        val id = tag.trimOrNullIfBlank
        val tracker = ServiceLocator.levelTracker
        // The duration is looked up by stage number, so passing a number different from the one
        // given at start asks the timer about another stage.
        val duration = tracker.dependencies.levelTimer.stageDuration(number)
        tracker.dependencies.eventSender.logEvent(
            "level_stage_failed",
            int1 = duration.inWholeSeconds,
            int2 = score,
            int3 = number.toLong(),
            extra1 = finalExtra1,
            extra2 = finalExtra2,
            segmentName = id,
        )
        tracker.chunkFailed(null, null)
    }

    @JvmStatic
    fun trackLevelStageCompleted(
        score: Long = 0L,
        number: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null) {
        val finalExtra1 = extra1.trimOrNullIfBlank
        val finalExtra2 = extra2.trimOrNullIfBlank
        val id = tag.trimOrNullIfBlank
        val tracker = ServiceLocator.levelTracker
        // Same lookup by number as trackLevelStageFailed, followed by a chunk completion with no
        // params and no tag.
        val duration = tracker.dependencies.levelTimer.stageDuration(number)
        tracker.dependencies.eventSender.logEvent(
            "level_stage_completed",
            int1 = duration.inWholeSeconds,
            int2 = score,
            int3 = number.toLong(),
            extra1 = finalExtra1,
            extra2 = finalExtra2,
            segmentName = id,
        )
        tracker.chunkCompleted(null, null)
    }

    @JvmStatic
    fun trackChunkStarted(name: String?, number: Int, params: String? = null, tag: String? = null) {
        // Name, params and tag that are blank after trimming become null before reaching the level
        // tracker.
        val chunkName = name.trimOrNullIfBlank
        val finalParams = params.trimOrNullIfBlank
        val segment = tag.trimOrNullIfBlank
        ServiceLocator.levelTracker.chunkStarted(chunkName, number, finalParams, segment)
    }

    @JvmStatic
    fun trackChunkStarted(name: String?, number: Int, params: Map<String, Any?>? = null, tag: String? = null) {
        val chunkName = name.trimOrNullIfBlank
        val segment = tag.trimOrNullIfBlank
        val tracker = ServiceLocator.levelTracker
        // The map is serialized with the Gson instance from the JSON converter; a null map stays
        // null here, while trackItem sends an empty string.
        val finalParams = if (params != null) {
            val converter = tracker.dependencies.jsonConverter
            converter.dependencies.gson.toJson(params, object : TypeToken<Map<String, Any?>>() {}.type)
        } else {
            null
        }
        tracker.chunkStarted(chunkName, number, finalParams, segment)
    }

    @JvmStatic
    fun trackChunkFailed(params: String? = null, tag: String? = null) {
        // Blank params and tag become null.
        val finalParams = params.trimOrNullIfBlank
        val segment = tag.trimOrNullIfBlank
        ServiceLocator.levelTracker.chunkFailed(finalParams, segment)
    }

    @JvmStatic
    fun trackChunkFailed(params: Map<String, Any?>? = null, tag: String? = null) {
        val segment = tag.trimOrNullIfBlank
        val tracker = ServiceLocator.levelTracker
        // The same Gson serialization as trackChunkStarted, with null kept as null.
        val finalParams = if (params != null) {
            val converter = tracker.dependencies.jsonConverter
            converter.dependencies.gson.toJson(params, object : TypeToken<Map<String, Any?>>() {}.type)
        } else {
            null
        }
        tracker.chunkFailed(finalParams, segment)
    }

    @JvmStatic
    fun trackChunkCompleted(params: String? = null, tag: String? = null) {
        // Blank params and tag become null.
        val finalParams = params.trimOrNullIfBlank
        val segment = tag.trimOrNullIfBlank
        ServiceLocator.levelTracker.chunkCompleted(finalParams, segment)
    }

    @JvmStatic
    fun trackChunkCompleted(params: Map<String, Any?>? = null, tag: String? = null) {
        val segment = tag.trimOrNullIfBlank
        val tracker = ServiceLocator.levelTracker
        // The same Gson serialization, with null kept as null.
        val finalParams = if (params != null) {
            val converter = tracker.dependencies.jsonConverter
            converter.dependencies.gson.toJson(params, object : TypeToken<Map<String, Any?>>() {}.type)
        } else {
            null
        }
        tracker.chunkCompleted(finalParams, segment)
    }
    @JvmStatic
    fun trackTutorialStep(name: String?, step: String?) {
        // A null name or step is sent as an empty string.
        SayTracker.trackTutorialStep(name.orEmpty, step.orEmpty)
    }
    @JvmStatic
    fun trackTutorialCompleted() {
        // Sends nothing while tutorial events are disabled.
        if (TutorialEvents.enabled) {
            val completedKey = TutorialEvents.completedKey
            // The completion event is sent only once.
            if (SharedPrefs.getInt(completedKey) == 0) {
                // The flag is written only after send returns, so if send throws, the flag stays 0
                // and a later call tries again.
                TutorialEvents.send("tutorial_completed")
                SharedPrefs.setInt(completedKey, 1)
            }
        }
    }
    @JvmStatic
    fun trackClick(screen: String?, element: String?) {
        // Screen and element are passed through as given, nulls included.
        InteractionTracker.trackClick(screen, element)
    }
    @JvmStatic
    fun trackScreen(screen: String?) {
        // A null screen is sent as an empty string.
        SayTracker.track("screen", name = screen.orEmpty)
    }

    @JvmStatic
    fun trackEvent(
        name: String?,
        param1: Long = 0L,
        param2: Long = 0L,
        param3: Long = 0L,
        param4: Long = 0L,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null
    ) {
        // All fields go to the event sender unchanged; unlike the level calls, extras and tag are
        // not trimmed or turned into null when blank.
        ServiceLocator.eventSender.logEvent(
            eventName = name,
            int1 = param1,
            int2 = param2,
            int3 = param3,
            int4 = param4,
            extra1 = extra1,
            extra2 = extra2,
            segmentName = tag,
        )
    }
    @JvmStatic
    fun trackSoftIncome(amount: Long, total: Long, place: String? = null, extra: String? = null) {
        ServiceLocator.currencyTracker.trackSoftIncome(amount, total, place.trimOrNullIfBlank, extra.trimOrNullIfBlank)
    }
    @JvmStatic
    fun trackSoftOutcome(amount: Long, total: Long, place: String? = null, extra: String? = null) {
        ServiceLocator.currencyTracker.trackSoftOutcome(amount, total, place.trimOrNullIfBlank, extra.trimOrNullIfBlank)
    }
    @JvmStatic
    fun trackHardIncome(amount: Long, total: Long, place: String? = null, extra: String? = null) {
        ServiceLocator.currencyTracker.trackHardIncome(amount, total, place.trimOrNullIfBlank, extra.trimOrNullIfBlank)
    }
    @JvmStatic
    fun trackHardOutcome(amount: Long, total: Long, place: String? = null, extra: String? = null) {
        ServiceLocator.currencyTracker.trackHardOutcome(amount, total, place.trimOrNullIfBlank, extra.trimOrNullIfBlank)
    }
    @JvmStatic
    suspend fun trackInterstitialOffer(place: String?, extra: String? = null) {
        // NonCancellable, so the offer event job runs to the end even if the caller is cancelled;
        // the rewarded variant below works the same way.
        withContext(coroutineContexts.logic.value + NonCancellable) {
            interstitialOfferJob(place, extra)
        }
    }
    @JvmStatic
    suspend fun trackRewardedOffer(place: String?, extra: String? = null) {
        withContext(coroutineContexts.logic.value + NonCancellable) {
            rewardedOfferJob(place, extra)
        }
    }
    @JvmStatic
    fun trackAvailableMemory() {
        // Fire-and-forget on the logic scope; no result reaches the caller.
        coroutineScopeLogic.launch {
            availableMemoryJob()
        }
    }
    @JvmStatic
    fun setPlayerId(value: String?) {
        // The id is passed to the job as given, null included, and the call returns immediately.
        coroutineScopeLogic.launch {
            playerIdJob(value)
        }
    }
}
