/*
 * The SDK's init, as InitializerImpl: initialize runs from ServiceLocator.initialize, before the
 * game's config arrives; initializeWithConfig runs from initJob with that config, and reports
 * each state to the init-state callback on the main thread. The names at the end of the class
 * are the ones its steps give the locator's services.
 */
package pellevan.saykit.ads

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.webkit.WebViewCompat
import com.facebook.FacebookSdk
import com.google.gson.JsonObject
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import pellevan.saykit.SayKitConfig
import pellevan.saykit.SayKitInitState
import pellevan.saykit.SayKitInitStateChangedCallback
import pellevan.saykit.core.DebugFlags
import pellevan.saykit.core.FacebookConstants
import pellevan.saykit.core.ForegroundCollector
import pellevan.saykit.internal.AttributionStore
import pellevan.saykit.internal.FacebookEvents
import pellevan.saykit.internal.NotificationTokenStore
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.internal.SharedPrefs
import pellevan.saypromo.SayPromo
import pellevan.shared.util.asString
import pellevan.shared.util.orEmpty
import pellevan.shared.util.trimOrNullIfBlank

/**
 * Runs the SDK's start-up in two phases that share startedFlow: initialize sets up logging,
 * trackers and the remote config, then marks itself started, while initializeWithConfig waits for
 * that mark, applies the game's config and consent, and starts ads, purchases and the other
 * services. Each phase runs at most once.
 */
class SayKitInitializer(val dependencies: ServiceLocator) {
    var initStateChangedCallback: SayKitInitStateChangedCallback? = null

    /**
     * Tri-state guard for initialize: null means not begun, false means running, true means
     * finished. compareAndSet(null, false) lets only the first caller through.
     */
    private val startedFlow = MutableStateFlow<Boolean?>(null)
    /**
     * Same tri-state guard as startedFlow, but for initializeWithConfig; only its own
     * compareAndSet reads it here.
     */
    private val loadedFlow = MutableStateFlow<Boolean?>(null)
    private var initState: SayKitInitState = SayKitInitState.None
    val state: SayKitInitState get() = initState
    /**
     * Is true only after initialize has joined the remote config job and logged sk_initialized,
     * not while it is still running.
     */
    internal val started: Boolean get() = startedFlow.value == true

    /**
     * Logs sk_initialized with the stored event count as JSON details and the load time in whole
     * milliseconds, truncated to Int, as its value; for example 12 stored events after 850 ms give
     * value 850 and details {"eventsCount":12}.
     */
    suspend fun logInitialized() {
        val params = JsonObject()
        params.addProperty("eventsCount", this.eventStorage.count())

        this.eventTracker.track(
            "sk_initialized",
            value = this.sessionClock.elapsed().inWholeMilliseconds.toInt(),
            details = params.toString(),
        )
    }

    suspend fun initialize() {
        // A second call returns at once, even while the first is still running, so callers cannot
        // rely on initialize having finished when it returns.
        if(!startedFlow.compareAndSet(null, false))
            return

        this.initState = SayKitInitState.Platform

        // Any nonzero stored debug flag turns SayKit logging on.
        LogSettings.isLoggingEnabled = PrefsStorage.getInt(LogSettings.prefsKey) != 0
        // The logger is enabled only when debug is allowed and the flag is on; either being false
        // silences it.
        LogSettings.logger().enabled = LogSettings.isLoggingAllowed && LogSettings.isLoggingEnabled

        this.eventTracker.track("sk_start")
        // The load timer that sessionClock reads counts from its first use.
        this.sessionClock
        // The callback runs on the main context, and this coroutine waits for it to return before
        // going on.
        withContext(this.coroutineContexts.main) {
            initStateChangedCallback?.onInitStateChanged(this@SayKitInitializer.initState)
        }

        val lifecycleTracker = this.lifecycleTracker
        // The foreground collector runs in its own scope on the io context, not on the logic
        // scope, so it keeps collecting apart from the launchTask jobs.
        CoroutineScope(this.coroutineContexts.io).launch {
            lifecycleTracker.events.collect(ForegroundCollector(dependencies))
        }
        this.analyticsManager.runSteps()

        // Lifecycle callbacks are registered on the main context.
        launchTask(this.coroutineContexts.main) {
            activityTracker.registerLifecycleCallbacks()
        }
        launchTask {
            installReferrer.fetch()
        }

        this.facebookLogger

        // Crash reports get the device model, start time and both SDK versions as custom keys.
        this.crashReporter.crashlytics.setCustomKey("device", this.deviceInfo.model)
        this.crashReporter.crashlytics.setCustomKey("start_time", this.currentDateTime.value)

        this.crashReporter.crashlytics.setCustomKey("saykit_version", this.sayKitInfo.name)

        this.crashReporter.crashlytics.setCustomKey("saypromo_version", SayPromo.Version.name)

        // The device id is fixed when it is first read.
        this.deviceId

        this.initState = SayKitInitState.RemoteConfig
        withContext(this.coroutineContexts.main) {
            initStateChangedCallback?.onInitStateChanged(this@SayKitInitializer.initState)
        }

        // launchTask returns the Job, so the remote config load can be joined below while the
        // other tasks run on.
        val remoteConfigJob = launchTask {
            RemoteConfigStore.initConfig(dependencies.appKey.value, this.appInfo.version.name)
        }
        // The remote config must be loaded before sk_initialized is logged and startedFlow is set
        // to true.
        joinAll(remoteConfigJob)

        logInitialized()

        // Releases the wait at the start of initializeWithConfig.
        startedFlow.value = true
    }

    /**
     * gms is sent as the second text of app_start; gmst is the start point that saykit_loaded
     * measures its loading time from.
     */
    suspend fun initializeWithConfig(config: SayKitConfig, gms: String?, gmst: Duration) {
        if(!loadedFlow.compareAndSet(null, false))
            return

        // secondValue is 1 when initialize had already finished as the config arrived and 0 when
        // this call will have to wait for it.
        this.eventTracker.track(
            "sk_start_init",
            value = this.sessionClock.elapsed().inWholeMilliseconds.toInt(),
            secondValue = if (startedFlow.value == true) 1 else 0,
        )

        // Waits until initialize() has finished
        startedFlow.first { it == true }

        // The game's config is stored only after initialize finished, so nothing set up there sees
        // it.
        this.localConfig.config = config

        // Reports the state initialize left, RemoteConfig, once more before the config-based steps
        // begin.
        withContext(this.coroutineContexts.main) {
            initStateChangedCallback?.onInitStateChanged(this@SayKitInitializer.initState)
        }

        // Without a stored or shipped localization the loading throws; it is logged and init goes
        // on.
        runCatching { this.localizationManager.refreshLocalizations() }
            .onFailure { dependencies.logger.exception("[SayKitInitializer][localizations]", it) }

        // The remote config is loaded on the main context of the locator's coroutine contexts.
        withContext(RemoteConfigHolder.coroutineContexts().main) {
            RemoteConfigHolder.load()
        }
        // The uploads' timer starts at the interval of the config now in place, unless one runs.
        dependencies.analyticsHandler.startTimer()

        // With no current WebView package the version is null: the event then carries null details
        // and the crash key an empty string.
        val versionName = WebViewCompat.getCurrentWebViewPackage(dependencies.application)?.versionName
        this.eventTracker.track("sk_webview_version", details = versionName)
        this.crashReporter.crashlytics.setCustomKey("webview_version", versionName.orEmpty)

        val appUpdateManager = this.appUpdateManager
        appUpdateManager.dependencies.logger.log("[AppUpdateManager][init]")
        // The update check runs only when the remote config turns on the update popup.
        if (RemoteConfigHolder.config.runtime.showAppUpdatePopup)
            appUpdateManager.checkForUpdate()

        initState = SayKitInitState.Consent
        withContext(this.coroutineContexts.main) {
            initStateChangedCallback?.onInitStateChanged(this@SayKitInitializer.initState)
        }

        val consentManager = this.consentManager
        consentManager.dependencies.logger.log("[ConsentManager][init]")
        // Consent is handled only when GDPR applies and the consent config is published. A
        // gdprTimestamp of 0 or less applies the default consent; a saved consent at least as new
        // as the config's timestamp shows nothing; otherwise a dialog is shown. For example,
        // config timestamp 100 with a consent saved at 150 shows no dialog, but saved at 90 it
        // does.
        if (RemoteConfigHolder.isGdprApplicable && consentManager.consentConfig().published) {
            if (consentManager.consentConfig().gdprTimestamp <= 0) {
                consentManager.dependencies.consentApplier.applyDefault()
            } else if (consentManager.dependencies.savedConsent.isSaved
                && consentManager.consentConfig().gdprTimestamp <= consentManager.dependencies.savedConsent.timestamp) {
                // With a current saved consent, defaults are applied only when Google consent is
                // off.
                if (!consentManager.consentConfig().googleConsentEnabled)
                    consentManager.dependencies.consentApplier.applyDefault()
            } else if (consentManager.consentConfig().googleConsentEnabled) {
                consentManager.showGoogleConsent()
            } else {
                consentManager.showConsent()
            }
        }

        initState = SayKitInitState.Idfa
        withContext(this.coroutineContexts.main) {
            initStateChangedCallback?.onInitStateChanged(this@SayKitInitializer.initState)
        }

        launchTask {
            advertisingId.loadAdvertisingId()
        }

        // The app's version code is sent both as a number and as text.
        val code = this.appInfo.version.code
        this.eventTracker.track(
            "android_build",
            value = code,
            details = code.asString,
        )

        // The start time and session id are saved here, before the sk_app_exit check further down
        // reads sessionHistory.
        this.sessionHistory.saveStartTime(this.currentDateTime.value)
        this.sessionHistory.saveLastSession(dependencies.sessionId.get())

        // value is the SDK code and secondValue is 1 when GDPR applies; details list the game's
        // config flags, and a null gms becomes an empty string.
        this.eventTracker.track(
            "app_start",
            value = this.sayKitInfo.code,
            secondValue = if (RemoteConfigHolder.isGdprApplicable) 1 else 0,
            details = "attributionConfigUpdate=${config.attributionConfigUpdate}, customNotificationRequest=${config.customNotificationRequest}, disableAutoBanner=${config.disableAutoBanner}, disableAutoBannerTimeouts=${config.disableAutoBannerTimeouts}, disableBanner=${config.disableBanner}, disableInterstitial=${config.disableInterstitial}, enableSmartInterstitials=${config.enableSmartInterstitials}, overrideAnalyticSegment=${config.overrideAnalyticSegment}",
            secondDetails = gms ?: "",
        )

        val languageManager = this.languageManager
        this.eventTracker.track(
            "language",
            details = languageManager.currentLanguage.tag,
            secondDetails = languageManager.dependencies.storage.overriddenLanguage,
        )

        // The notification permission is asked for here only when the game does not request it
        // itself.
        if(!config.customNotificationRequest)
            launchTask {
                NotificationPermission.requestPermission()
            }

        // Gdpr and Done are reported straight after one another, each callback finishing before
        // the next.
        initState = SayKitInitState.Gdpr
        withContext(this.coroutineContexts.main) {
            initStateChangedCallback?.onInitStateChanged(this@SayKitInitializer.initState)
        }

        initState = SayKitInitState.Done
        withContext(this.coroutineContexts.main) {
            initStateChangedCallback?.onInitStateChanged(this@SayKitInitializer.initState)
        }

        launchTask {
            userTracker.trackAppInstanceId()
        }

        launchTask {
            facebookManager.init()
        }

        // The first start time is stored once, in whole seconds; a stored 0 counts as not yet set.
        if(PrefsStorage.getInt("SAYKIT_FIRST_START_TIMESTAMP") == 0)
            PrefsStorage.putInt("SAYKIT_FIRST_START_TIMESTAMP", this.currentDuration.value.inWholeSeconds.toInt())

        // When both in-app and ad revenue are set to go into the purchase event, only an em_error
        // event is sent; init goes on.
        if(ConfigStore.current().runtime.fb_purchase_iap_revenue == 1 && ConfigStore.current().runtime.fb_purchase_ads_revenue == 1) {
            AppTracker.sendEvent(
                "em_error",
                details = "Facebook is trying to send inapp and ad revenue in purchase event."
            )
        }
        LogSettings.logger().log("Pinging Facebook")
        ServiceLocator.facebookManager
        // The Facebook SDK is fully initialized before the activate and first-launch events are
        // logged and isAppActivated is set.
        FacebookSdk.fullyInitialize()
        FacebookEvents.logger().logEvent("fb_mobile_activate_app", null)
        FacebookEvents.isAppActivated = true
        if (ServiceLocator.storage.isFirstStart)
            FacebookEvents.logger().logEvent("fb_mobile_first_app_launch", null)

        // Any Throwable while building the system info is logged, and no device_info event is sent
        // for it.
        val snapshot = try {
            ServiceLocator.jsonConverter.serializeSystemInfoToString()
        } catch (e: Throwable) {
            LogSettings.logger().log(e.message ?: "")
            null
        }
        if (snapshot != null && snapshot.isNotEmpty())
            this.eventTracker.track("device_info", details = snapshot)

        // Ad revenue is handled only when the purchase manager is not disabled, ad revenue goes
        // into purchases and the session interval is positive, which also keeps the modulo below
        // from dividing by zero.
        if (ConfigStore.current().runtime.disable_fb_purchase_manager != 1
            && (ConfigStore.current().runtime.fb_purchase_ads_revenue == 1 && ConfigStore.current().runtime.fb_purchase_ads_revenue_session > 0)) {
            val storageKey = AdRevenueAccumulator.storageKey
            // The stored sum is read under the SharedPrefs lock; a missing key starts the sum at
            // 0.
            val storedSum = synchronized(SharedPrefs::class.java) {
                (PrefsStorage.cache[storageKey] as Float?) ?: 0.0f
            }
            // The stored sum is loaded before the interval check so that sessions add on to it.
            AdRevenueAccumulator.sum = storedSum
            // Sends the accumulated ad revenue once every configured number of sessions
            if (ServiceLocator.storage.sessionCount % ConfigStore.current().runtime.fb_purchase_ads_revenue_session == 0
                && AdRevenueAccumulator.sum > 0.0f) {
                FacebookEvents.logPurchase(AdRevenueAccumulator.sum, "USD")
                // The sum is sent as text with any comma replaced by a dot, for example "1.25".
                AppTracker.sendEvent("fb_cpm_sum", details = AdRevenueAccumulator.sum.toString().replace(",", "."))
                AdRevenueAccumulator.sum = 0.0f
                // Resetting both the field and the stored value keeps a sent sum from being sent
                // again.
                PrefsStorage.putFloat(0.0f, storageKey)
            }
        }

        // Incremented after the revenue check, so saykit_loaded below reports the new count.
        ServiceLocator.storage.sessionCount++
        this.adManager.start()
        launchTask {
            AttributionStore.runAttribution()
        }

        // play_store has value 0 with no details when no installer is known, else value 1 with the
        // installer package name.
        val installSource = this.installSource.getInstallerPackageName()
        if (installSource == null)
            this.eventTracker.track("play_store", value = 0, details = null)
        else
            this.eventTracker.track("play_store", value = 1, details = installSource)

        val lastSessionId = this.sessionHistory.lastSession
        // sk_app_exit is sent only when both a session id and an end time are stored; its labels
        // go to placement, reward and productsIds.
        if (lastSessionId != null) {
            val lastEndTime = this.sessionHistory.lastTime
            if (lastEndTime != null) {
                val lastStartTime = this.sessionHistory.lastAppSession
                this.eventTracker.track(
                    "sk_app_exit",
                    label = lastSessionId,
                    secondLabel = lastStartTime,
                    thirdLabel = lastEndTime,
                    details = exitReason(),
                )
            }
        }

        this.purchaseManager.start()
        launchTask {
            ServiceLocator.offerwallManager.initOfferwall()
        }
        // The catalogue is loaded only when catalogue_url parses as an HTTP URL.
        RemoteConfigHolder.config.runtime.catalogue_url.toHttpUrlOrNull()?.let { ServiceLocator.catalogueLoader.load(it) }
        this.playerPrefsTracker.trackPlayerPrefsSize()

        // A negative segment means no override and sends nothing.
        if (config.overrideAnalyticSegment >= 0)
            this.eventTracker.track("override_segment", value = config.overrideAnalyticSegment)

        val runtime = RemoteConfigHolder.config.runtime
        if (runtime.debugMode)
            this.eventTracker.track("debug")
        // The power tracker starts only when the remote flag is exactly 0.
        if (runtime.device_power_manager_disabled == 0)
            this.powerManager.start()

        // Queued events are uploaded with the priority trigger.
        launchTask {
            eventStorage.flush()
        }

        // value is the time since gmst, secondValue the session count after this session's
        // increment, thirdValue the time on the load timer.
        val loadingTime = this.timeDiffer.getDiff(gmst)
        AppTracker.sendEvent(
            "saykit_loaded",
            value = loadingTime.inWholeMilliseconds.toInt(),
            secondValue = ServiceLocator.storage.sessionCount,
            thirdValue = this.sessionClock.elapsed().inWholeMilliseconds.toInt(),
        )
        // Marks the second phase done; a later call still returns at once.
        loadedFlow.value = true
    }

    /**
     * Runs block on the logic scope, in context when one is given; its failure stays its own.
     */
    private fun launchTask(context: CoroutineContext = EmptyCoroutineContext, block: suspend () -> Unit): Job =
        dependencies.coroutineScopeLogic.launch(context) { block() }

    /**
     * Why the app's previous process ended, as the system recorded it (from Android 11 on): its
     * reason code, then its description where there is one.
     */
    private fun exitReason(): String? {
        // Exit reasons exist only from Android 11; older systems give null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return null
        val activityManager = dependencies.application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // pid 0 matches any process of the package, and at most one record is read; with none the
        // result is null.
        val info = activityManager.getHistoricalProcessExitReasons(dependencies.application.packageName, 0, 1)
            .firstOrNull() ?: return null
        // A blank description is dropped, so the result is either the reason code alone or the
        // code and description joined with ": ".
        return listOfNotNull(info.reason.toString(), info.description.trimOrNullIfBlank).joinToString(": ")
    }

    /**
     * The events of the steps above: value, secondValue and thirdValue are the event's numbers,
     * details and secondDetails its texts, and the labels its placement, reward and products.
     */
    private val eventTracker = object {
        // The Int numbers are widened to Long, and texts and labels pass through unchanged.
        fun track(
            eventName: String,
            value: Int = 0,
            secondValue: Int = 0,
            thirdValue: Int = 0,
            details: String? = null,
            secondDetails: String? = null,
            label: String? = null,
            secondLabel: String? = null,
            thirdLabel: String? = null,
        ) = dependencies.eventSender.logEvent(
            eventName,
            placement = label,
            reward = secondLabel,
            productsIds = thirdLabel,
            int1 = value.toLong(),
            int2 = secondValue.toLong(),
            int3 = thirdValue.toLong(),
            extra1 = details,
            extra2 = secondDetails,
        )

        // Same as track without labels or second text.
        fun sendEvent(eventName: String, value: Int = 0, secondValue: Int = 0, thirdValue: Int = 0, details: String? = null) =
            track(eventName, value, secondValue, thirdValue, details)
    }
    /**
     * The same object as eventTracker under another name.
     */
    private val AppTracker get() = eventTracker

    /** The analytics event store: its count, and an upload of what it holds. */
    private val eventStorage = object {
        // Reads the count from the analytics database.
        suspend fun count() = dependencies.analyticsDatabase.eventsDao().getEventsCount()
        suspend fun flush() = dependencies.analyticsHandler.handleEvents(SyncTrigger.NewPriorityEvent)
    }

    /**
     * Each getter reads RemoteConfigStore again, so values loaded later are seen.
     */
    private object RemoteConfigHolder {
        val config get() = RemoteConfigStore.config
        val isGdprApplicable get() = RemoteConfigStore.gdprApplicable
        fun coroutineContexts() = ServiceLocator.coroutineContexts
        suspend fun load() = RemoteConfigStore.ensureInitialized()
    }

    private object ConfigStore {
        /**
         * Reads the same config as RemoteConfigHolder.config.
         */
        fun current() = RemoteConfigStore.config
    }

    private object LogSettings {
        /**
         * Reads and writes go through DebugFlags.sayKitDebug.
         */
        var isLoggingEnabled by DebugFlags::sayKitDebug
        val prefsKey: String = DebugFlags.DEBUG_FLAG_KEY
        val isLoggingAllowed get() = DebugFlags.debugEnabled
        fun logger() = ServiceLocator.logger
    }

    private object PrefsStorage {
        /**
         * A live view of every stored preference, read by key without type conversion.
         */
        val cache: Map<String, Any> get() = SharedPrefs.values
        fun getInt(key: String) = SharedPrefs.getInt(key)
        fun putInt(key: String, value: Int) = SharedPrefs.setInt(key, value)
        /**
         * Takes the value before the key and passes them on in SharedPrefs' own order.
         */
        fun putFloat(value: Float, key: String) = SharedPrefs.putFloat(key, value)
    }

    /** The Facebook ad revenue summed over the sessions until it is sent. */
    private object AdRevenueAccumulator {
        val storageKey: String = FacebookConstants.purchaseCpmSumKey
        /**
         * The sum is held in FacebookConstants.cpmScale, so both read and write go there.
         */
        var sum by FacebookConstants::cpmScale
    }

    /**
     * Each of these getters reads the dependency again on every access.
     */
    private val NotificationPermission get() = NotificationTokenStore
    private val coroutineContexts get() = dependencies.coroutineContexts
    private val sessionClock get() = dependencies.appLoadTimer
    /**
     * lifecycleTracker and activityTracker both return dependencies.activityTracker.
     */
    private val lifecycleTracker get() = dependencies.activityTracker
    private val activityTracker get() = dependencies.activityTracker
    private val analyticsManager get() = dependencies.analyticsManager
    private val installReferrer get() = dependencies.installReferrer
    private val facebookLogger get() = dependencies.facebookLogger
    private val facebookManager get() = dependencies.facebookManager
    private val crashReporter get() = dependencies.crashlytics
    private val deviceInfo get() = dependencies.deviceInfo
    private val deviceId get() = dependencies.deviceId
    private val currentDateTime get() = dependencies.currentDateTime
    private val currentDuration get() = dependencies.currentDuration
    private val timeDiffer get() = dependencies.timeDiffer
    private val sayKitInfo get() = dependencies.sdkInfo
    private val appInfo get() = dependencies.appInfo
    private val localConfig get() = dependencies.localConfig
    private val localizationManager get() = dependencies.localizationManager
    private val consentManager get() = dependencies.consentManager
    private val advertisingId get() = dependencies.advertisingId
    private val sessionHistory get() = dependencies.sessionHistory
    private val languageManager get() = dependencies.languageManager
    private val userTracker get() = dependencies.userTracker
    private val adManager get() = dependencies.adManager
    private val installSource get() = dependencies.installSource
    private val purchaseManager get() = dependencies.billingManager
    private val playerPrefsTracker get() = dependencies.playerPrefsTracker
    private val powerManager get() = dependencies.powerTracker
    private val appUpdateManager get() = dependencies.appUpdateManager
}
