package pellevan.saykit.ads

import androidx.webkit.WebViewCompat
import com.facebook.FacebookSdk
import com.google.gson.JsonObject
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pellevan.saykit.SayKitConfig
import pellevan.saykit.SayKitInitState
import pellevan.saykit.SayKitInitStateChangedCallback
import pellevan.saypromo.SayPromo
import pellevan.shared.util.asString
import pellevan.shared.util.orEmpty

internal class SayKitInitializer(dependencies: DependencyContainer) :
        Initializer,
        Dependencies by dependencies
{
    internal var initStateCallback: SayKitInitStateChangedCallback? = null

    // The flow holds null before the start, false while running and true once finished. The
    // null-to-false compare-and-set lets only one caller in.
    private val startedFlow = MutableStateFlow<Boolean?>(null)
    private val loadedFlow = MutableStateFlow<Boolean?>(null)
    private var initState: SayKitInitState = SayKitInitState.None

    suspend fun logInitialized() {
        val params = JsonObject()
        params.addProperty("eventsCount", this.eventStorage.count())

        val data = params.toString()
        this.eventTracker.track(
            "sk_initialized",
            value = this.sessionClock.elapsed().inWholeMilliseconds.toInt(),
            details = data,
        )
    }

    suspend fun initialize() {
        // A second call returns at once, even while the first is still running, so it does not
        // wait for initialization to finish.
        if(!startedFlow.compareAndSet(null, false))
            return

        this.initState = SayKitInitState.Platform

        // Any non-zero stored value turns logging on. The logger is active only when logging is
        // both allowed and enabled.
        LogSettings.isLoggingEnabled = PrefsStorage.getInt(LogSettings.prefsKey) != 0
        LogSettings.logger().isEnabled = LogSettings.isLoggingAllowed && LogSettings.isLoggingEnabled

        this.eventTracker.track("sk_start")
        this.launchObserver.start()
        // State callbacks are always invoked on the main context.
        withContext(this.coroutineContexts.main) {
            initStateCallback?.onInitStateChanged(this@SayKitInitializer.initState)
        }

        val lifecycleTracker = this.lifecycleTracker
        lifecycleTracker.dependencies.ioScope.launch {
            lifecycleTracker.observe()
        }
        this.analyticsManager.start()
        this.identityManager.load()

        launchTask(this.coroutineContexts.main) {
            activityTracker.register()
        }
        launchTask {
            installReferrer.fetch()
        }

        // These values are read and then discarded; any effect comes only from obtaining them.
        this.facebookLogger
        this.revenueTracker

        this.crashReporter.crashlytics.setCustomKey("device", this.deviceInfo.deviceName)
        this.crashReporter.crashlytics.setCustomKey("start_time", this.currentDateTime.value)

        this.crashReporter.crashlytics.setCustomKey("saykit_version", this.sayKitInfo.version)

        this.crashReporter.crashlytics.setCustomKey("saypromo_version", SayPromo.Version.name)

        this.deviceIdManager.load()

        this.webViewManager.init()

        LaunchTasks.run()

        this.initState = SayKitInitState.RemoteConfig
        withContext(this.coroutineContexts.main) {
            initStateCallback?.onInitStateChanged(this@SayKitInitializer.initState)
        }

        val remoteConfigJob = launchTask {
            remoteConfig.fetch()
        }
        val userPropertiesJob = launchTask {
            userProperties.load()
        }
        // Remote config and user properties load concurrently; both must complete before
        // sk_initialized is logged and startedFlow is set to true.
        joinAll(remoteConfigJob, userPropertiesJob)

        logInitialized()

        startedFlow.value = true
    }

    suspend fun initializeWithConfig(config: SayKitConfig, gms: String?, gmst: Long) {
        // The config phase runs at most once; later or concurrent calls return without waiting for
        // loadedFlow to become true.
        if(!loadedFlow.compareAndSet(null, false))
            return

        // secondValue is 1 when initialize() had already finished before the config arrived, and 0
        // when the wait below will actually suspend.
        this.eventTracker.track(
            "sk_start_init",
            value = this.sessionClock.elapsed().inWholeMilliseconds.toInt(),
            secondValue = if (startedFlow.value == true) 1 else 0,
        )

        // Waits until initialize() has finished
        startedFlow.first { it == true }

        this.configHolder.config = config

        // This repeats the state initialize() left behind (RemoteConfig) to a callback that may
        // have been set after that first notification.
        withContext(this.coroutineContexts.main) {
            initStateCallback?.onInitStateChanged(this@SayKitInitializer.initState)
        }

        this.configFetcher.fetch()

        // RemoteConfigHolder.config is read by the update, consent and feature checks below, so it
        // must be loaded first.
        withContext(RemoteConfigHolder.coroutineContexts().main) {
            RemoteConfigHolder.load()
        }

        val webViewInfo = this.webViewInfo
        val versionName = WebViewCompat.getCurrentWebViewPackage(webViewInfo.dependencies.context)?.versionName
        webViewInfo.dependencies.eventTracker.track("sk_webview_version", details = versionName)
        webViewInfo.dependencies.crashReporter.crashlytics.setCustomKey("webview_version", versionName.orEmpty)

        val appUpdateManager = this.appUpdateManager
        appUpdateManager.dependencies.logger.log("[AppUpdateManager][init]")
        if (RemoteConfigHolder.config.runtime.showAppUpdatePopup)
            appUpdateManager.checkForUpdate()

        initState = SayKitInitState.Consent
        withContext(this.coroutineContexts.main) {
            initStateCallback?.onInitStateChanged(this@SayKitInitializer.initState)
        }

        val consentManager = this.consentManager
        consentManager.dependencies.logger.log("[ConsentManager][init]")
        // Consent is handled only when GDPR applies and the consent config is published. A
        // non-positive timestamp applies defaults without asking.
        if (RemoteConfigHolder.isGdprApplicable && consentManager.consentConfig().published) {
            if (consentManager.consentConfig().gdprTimestamp <= 0) {
                consentManager.dependencies.consentApplier.applyDefault()
            } else if (consentManager.dependencies.savedConsent.isSaved
                && consentManager.consentConfig().gdprTimestamp <= consentManager.dependencies.savedConsent.timestamp) {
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
            initStateCallback?.onInitStateChanged(this@SayKitInitializer.initState)
        }

        launchTask {
            advertisingId.load()
        }

        val code = this.appInfo.version.code
        this.eventTracker.track(
            "android_build",
            value = code,
            details = code.asString,
        )

        this.sessionHistory.saveStartTime(this.currentDateTime.value)

        this.eventTracker.track(
            "app_start",
            value = this.sayKitInfo.versionCode,
            secondValue = if (RemoteConfigHolder.isGdprApplicable) 1 else 0,
            details = "attributionConfigUpdate=${config.attributionConfigUpdate}, customNotificationRequest=${config.customNotificationRequest}, disableAutoBanner=${config.disableAutoBanner}, disableAutoBannerTimeouts=${config.disableAutoBannerTimeouts}, disableBanner=${config.disableBanner}, disableInterstitial=${config.disableInterstitial}, enableSmartInterstitials=${config.enableSmartInterstitials}, overrideAnalyticSegment=${config.overrideAnalyticSegment}",
            secondDetails = gms ?: "",
        )

        val languageManager = this.languageManager
        languageManager.dependencies.eventTracker.track(
            "language",
            details = languageManager.currentLocale().tag,
            secondDetails = languageManager.dependencies.sessionInfo.savedLanguage(),
        )

        val notificationStart = this.notificationStart
        if (notificationStart.isFromNotification)
            notificationStart.dependencies.eventTracker.track("notification_start", details = notificationStart.payload)

        AppTracker.prepare()
        AppTracker.start()

        if(!config.customNotificationRequest)
            launchTask {
                NotificationPermission.request()
            }

        initState = SayKitInitState.Gdpr
        withContext(this.coroutineContexts.main) {
            initStateCallback?.onInitStateChanged(this@SayKitInitializer.initState)
        }

        // Done is not reported until the GDPR state is non-null; if it never becomes non-null,
        // this call stays suspended here.
        this.gdprManager.state.first { it != null }

        initState = SayKitInitState.Done
        withContext(this.coroutineContexts.main) {
            initStateCallback?.onInitStateChanged(this@SayKitInitializer.initState)
        }

        launchTask {
            userTracker.start()
        }

        launchTask {
            facebookManager.init()
        }

        // A zero first-start time means none was recorded. The timestamp is stored as whole
        // seconds, so it is written only on that first run.
        if(this.sessionInfo.firstStartTime() == Duration.ZERO)
            PrefsStorage.putInt("SAYKIT_FIRST_START_TIMESTAMP", this.currentDuration.value.inWholeSeconds.toInt())

        // Having both flags on is only reported as an error; startup continues with both settings
        // unchanged.
        if(ConfigStore.current().runtime.fb_purchase_iap_revenue == 1 && ConfigStore.current().runtime.fb_purchase_ads_revenue == 1) {
            AppTracker.sendEvent(
                "em_error",
                details = "Facebook is trying to send inapp and ad revenue in purchase event."
            )
        }
        LogSettings.logger().log("Pinging Facebook")
        ServiceLocator.facebookManager.value
        FacebookSdk.fullyInitialize()
        FacebookEvents.logger().logEvent(null, "fb_mobile_activate_app")
        FacebookEvents.isAppActivated = true
        if (ServiceLocator.sessionInfo.value.isFirstLaunch)
            FacebookEvents.logger().logEvent(null, "fb_mobile_first_app_launch")

        this.sessionReporter.report()

        // A serialization failure is logged and yields null, so no device_info event is sent; an
        // empty snapshot is skipped as well.
        val snapshot = try {
            ServiceLocator.jsonManager.value.serializeSystemInfoToString()
        } catch (e: Throwable) {
            LogSettings.logger().log(e.message ?: "")
            null
        }
        if (snapshot != null && snapshot.isNotEmpty())
            ServiceLocator.eventTracker.value.track("device_info", details = snapshot)

        if (ConfigStore.current().settings.anr_service_enabled == 1) {
            // An anr_service_type outside 1..6 passes a null mode to the watchdog. The timeout is
            // in seconds, for example 5 becomes 5 seconds.
            val type = when (ConfigStore.current().settings.anr_service_type) {
                1 -> AnrMode.GameBackground
                2 -> AnrMode.AdsBackground
                3 -> AnrMode.AdsBackgroundAndGameBackground
                4 -> AnrMode.AdsAll
                5 -> AnrMode.AdsAllOrGameBackground
                6 -> AnrMode.All
                else -> null
            }
            ServiceLocator.anrWatchdog.value.start(ConfigStore.current().settings.anr_service_timeout.toDuration(DurationUnit.SECONDS), type)
        }

        launchTask {
            AdsPreloader.start()
        }

        if (ConfigStore.current().runtime.disable_fb_purchase_manager != 1
            && (ConfigStore.current().runtime.fb_purchase_ads_revenue == 1 && ConfigStore.current().runtime.fb_purchase_ads_revenue_session > 0)) {
            val storageKey = AdRevenueAccumulator.storageKey
            // The stored sum is read under the PrefsStorage lock; a missing key starts the sum at
            // 0.
            val storedSum = synchronized(PrefsStorage) {
                (PrefsStorage.cache[storageKey] as Float?) ?: 0.0f
            }
            AdRevenueAccumulator.sum = storedSum
            // Sends the accumulated ad revenue once every configured number of sessions
            if (ServiceLocator.sessionInfo.value.sessionCount % ConfigStore.current().runtime.fb_purchase_ads_revenue_session == 0
                && AdRevenueAccumulator.sum > 0.0f) {
                FacebookEvents.logPurchase(AdRevenueAccumulator.sum, "USD")
                AppTracker.sendEvent("fb_cpm_sum", details = AdRevenueAccumulator.sum.toString().replace(",", "."))
                AdRevenueAccumulator.sum = 0.0f
                PrefsStorage.putFloat(0.0f, storageKey)
            }
        }

        this.sessionCounter.start()
        this.adManager.start()

        val installSourceReporter = this.installSourceReporter
        val installSource = installSourceReporter.dependencies.installSource.packageName()
        // An unknown installer is reported as value 0 with no details; a known one is reported as
        // 1 with its package name.
        if (installSource == null)
            installSourceReporter.dependencies.eventTracker.track("play_store", value = 0, details = null)
        else
            installSourceReporter.dependencies.eventTracker.track("play_store", value = 1, details = installSource)

        val appExitReporter = this.appExitReporter
        val lastSessionId = appExitReporter.dependencies.sessionHistory.lastSessionId
        // An exit is reported only when the previous session left both an id and an end time.
        if (lastSessionId != null) {
            val lastEndTime = appExitReporter.dependencies.sessionHistory.lastEndTime
            if (lastEndTime != null) {
                val lastStartTime = appExitReporter.dependencies.sessionHistory.lastStartTime
                val exitReason = appExitReporter.dependencies.exitReasonProvider.reason()
                appExitReporter.dependencies.eventTracker.track(
                    "sk_app_exit",
                    label = lastSessionId,
                    secondLabel = lastStartTime,
                    thirdLabel = lastEndTime,
                    details = exitReason,
                )
            }
        }

        val eventMinimizer = this.eventMinimizer
        if (FeatureFlag.isEnabled(RemoteConfigHolder.config.runtime.minimize_events_enabled))
            eventMinimizer.dependencies.scope.launch {
                eventMinimizer.run()
            }

        val soundManager = this.soundManager
        if (!FeatureFlag.isEnabled(RemoteConfigHolder.config.runtime.disable_sound_manager))
            soundManager.dependencies.scope.launch {
                soundManager.observe()
            }

        val appStateReporter = this.appStateReporter
        appStateReporter.dependencies.scope.launch { appStateReporter.observeForeground() }
        appStateReporter.dependencies.scope.launch { appStateReporter.observeBackground() }
        appStateReporter.dependencies.scope.launch { appStateReporter.observeNetwork() }
        appStateReporter.dependencies.scope.launch { appStateReporter.observeBattery() }
        appStateReporter.dependencies.scope.launch { appStateReporter.observeMemory() }

        this.purchaseManager.start()
        StartupChecks.run()

        // A negative overrideAnalyticSegment means no override, so no event is sent.
        if (config.overrideAnalyticSegment >= 0)
            this.eventTracker.track("override_segment", value = config.overrideAnalyticSegment)

        val runtime = RemoteConfigHolder.config.runtime
        if (runtime.debugMode)
            this.eventTracker.track("debug")
        // A value of 0 means the power manager is enabled.
        if (runtime.device_power_manager_disabled == 0)
            this.powerManager.start()

        launchTask {
            eventStorage.flush()
        }

        this.initTimer.stop()
        // The loading time is measured from the gmst timestamp supplied by the caller.
        val loadingTime = this.timeDiffer.getDiff(gmst)
        AppTracker.sendEvent(
            "saykit_loaded",
            value = loadingTime.inWholeMilliseconds.toInt(),
            secondValue = ServiceLocator.sessionInfo.value.sessionCount,
            thirdValue = ServiceLocator.sessionClock.value.elapsed().inWholeMilliseconds.toInt(),
        )
        // Set only at the very end, so true means every step above has run.
        loadedFlow.value = true
    }
}
