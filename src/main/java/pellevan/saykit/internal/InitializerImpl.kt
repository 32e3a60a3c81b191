package pellevan.saykit.internal

import android.app.ActivityManager
import android.content.Context
import android.os.Build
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
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import pellevan.saykit.SayKitConfig
import pellevan.saykit.SayKitInitState
import pellevan.saykit.SayKitInitStateChangedCallback
import pellevan.saykit.core.DebugFlags
import pellevan.saykit.core.FacebookConstants
import pellevan.saykit.core.ForegroundCollector
import pellevan.saypromo.SayPromo
import pellevan.shared.util.asString
import pellevan.shared.util.orEmpty
import pellevan.shared.util.trimOrNullIfBlank

class InitializerImpl(val dependencies: ServiceLocator) {
    var initStateChangedCallback: SayKitInitStateChangedCallback? = null

    // The flow holds null before the start, false while running and true once finished. The
    // null-to-false compare-and-set lets only one caller in.
    internal val startedFlow = MutableStateFlow<Boolean?>(null)
    private val loadedFlow = MutableStateFlow<Boolean?>(null)
    var state: SayKitInitState = SayKitInitState.None
        private set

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
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return null
        val activityManager = dependencies.application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = activityManager.getHistoricalProcessExitReasons(dependencies.application.packageName, 0, 1)
            .firstOrNull() ?: return null
        return listOfNotNull(info.reason.toString(), info.description.trimOrNullIfBlank).joinToString(": ")
    }

    suspend fun logInitialized() {
        val params = JsonObject()
        params.addProperty("eventsCount", dependencies.analyticsDatabase.eventsDao().getEventsCount())

        val data = params.toString()
        dependencies.eventSender.logEvent(
            "sk_initialized",
            int1 = dependencies.appLoadTimer.elapsed().inWholeMilliseconds,
            extra1 = data,
        )
    }

    suspend fun initialize() {
        // A second call returns at once, even while the first is still running, so it does not
        // wait for initialization to finish.
        if(!startedFlow.compareAndSet(null, false))
            return

        this.state = SayKitInitState.Platform

        // Any non-zero stored value turns logging on. The logger is active only when logging is
        // both allowed and enabled.
        DebugFlags.sayKitDebug = SharedPrefs.getInt(DebugFlags.DEBUG_FLAG_KEY) != 0
        dependencies.logger.enabled = DebugFlags.debugEnabled && DebugFlags.sayKitDebug

        dependencies.eventSender.logEvent("sk_start")
        // The load timer counts from its first use.
        dependencies.appLoadTimer
        // State callbacks are always invoked on the main context.
        withContext(dependencies.coroutineContexts.main) {
            initStateChangedCallback?.onInitStateChanged(this@InitializerImpl.state)
        }

        val lifecycleTracker = dependencies.activityTracker
        CoroutineScope(dependencies.coroutineContexts.io).launch {
            lifecycleTracker.events.collect(ForegroundCollector(dependencies))
        }
        dependencies.analyticsManager.runSteps()

        launchTask(dependencies.coroutineContexts.main) {
            lifecycleTracker.registerLifecycleCallbacks()
        }
        launchTask {
            dependencies.installReferrer.fetch()
        }

        // These values are read and then discarded; any effect comes only from obtaining them.
        dependencies.facebookLogger

        dependencies.crashlytics.crashlytics.setCustomKey("device", dependencies.deviceInfo.model)
        dependencies.crashlytics.crashlytics.setCustomKey("start_time", dependencies.currentDateTime.value)

        dependencies.crashlytics.crashlytics.setCustomKey("saykit_version", dependencies.sdkInfo.name)

        dependencies.crashlytics.crashlytics.setCustomKey("saypromo_version", SayPromo.Version.name)

        // The device id is fixed when it is first read.
        dependencies.deviceId

        this.state = SayKitInitState.RemoteConfig
        withContext(dependencies.coroutineContexts.main) {
            initStateChangedCallback?.onInitStateChanged(this@InitializerImpl.state)
        }

        val remoteConfigJob = launchTask {
            RemoteConfigStore.initConfig(dependencies.appKey.value, dependencies.appInfo.version.name)
        }
        // The remote config must be loaded before sk_initialized is logged and startedFlow is set
        // to true.
        joinAll(remoteConfigJob)

        logInitialized()

        startedFlow.value = true
    }

    suspend fun initializeWithConfig(config: SayKitConfig, gms: String?, gmst: Duration) {
        // The config phase runs at most once; later or concurrent calls return without waiting for
        // loadedFlow to become true.
        if(!loadedFlow.compareAndSet(null, false))
            return

        // secondValue is 1 when initialize() had already finished before the config arrived, and 0
        // when the wait below will actually suspend.
        dependencies.eventSender.logEvent(
            "sk_start_init",
            int1 = dependencies.appLoadTimer.elapsed().inWholeMilliseconds,
            int2 = if (startedFlow.value == true) 1 else 0,
        )

        // Waits until initialize() has finished
        startedFlow.first { it == true }

        dependencies.localConfig.config = config

        // This repeats the state initialize() left behind (RemoteConfig) to a callback that may
        // have been set after that first notification.
        withContext(dependencies.coroutineContexts.main) {
            initStateChangedCallback?.onInitStateChanged(this@InitializerImpl.state)
        }

        // Without a stored or shipped localization the loading throws; it is logged and init goes
        // on.
        runCatching { dependencies.localizationManager.refreshLocalizations() }
            .onFailure { dependencies.logger.exception("[InitializerImpl][localizations]", it) }

        // RemoteConfigStore.config is read by the update, consent and feature checks below, so it
        // must be loaded first.
        withContext(dependencies.coroutineContexts.main) {
            RemoteConfigStore.ensureInitialized()
        }

        val versionName = WebViewCompat.getCurrentWebViewPackage(dependencies.application)?.versionName
        dependencies.eventSender.logEvent("sk_webview_version", extra1 = versionName)
        dependencies.crashlytics.crashlytics.setCustomKey("webview_version", versionName.orEmpty)

        state = SayKitInitState.Consent
        withContext(dependencies.coroutineContexts.main) {
            initStateChangedCallback?.onInitStateChanged(this@InitializerImpl.state)
        }

        val consentManager = dependencies.consentManager
        consentManager.dependencies.logger.log("[ConsentManager][init]")
        // Consent is handled only when GDPR applies and the consent config is published. A
        // non-positive timestamp applies defaults without asking.
        if (RemoteConfigStore.gdprApplicable && consentManager.gdprSettings().published) {
            if (consentManager.gdprSettings().gdprTimestamp <= 0) {
                consentManager.dependencies.mediationController.applyDefault()
            } else if (consentManager.dependencies.consentStorage.accepted
                && consentManager.gdprSettings().gdprTimestamp <= consentManager.dependencies.consentStorage.acceptedAt) {
                if (!consentManager.gdprSettings().googleConsentEnabled)
                    consentManager.dependencies.mediationController.applyDefault()
            } else if (consentManager.gdprSettings().googleConsentEnabled) {
                consentManager.showGoogleConsent()
            } else {
                consentManager.showConsent()
            }
        }

        state = SayKitInitState.Idfa
        withContext(dependencies.coroutineContexts.main) {
            initStateChangedCallback?.onInitStateChanged(this@InitializerImpl.state)
        }

        launchTask {
            dependencies.advertisingId.loadAdvertisingId()
        }

        val code = dependencies.appInfo.version.code
        dependencies.eventSender.logEvent(
            "android_build",
            int1 = code.toLong(),
            extra1 = code.asString,
        )

        dependencies.sessionHistory.saveStartTime(dependencies.currentDateTime.value)
        dependencies.sessionHistory.saveLastSession(dependencies.sessionId.get())

        dependencies.eventSender.logEvent(
            "app_start",
            int1 = dependencies.sdkInfo.code.toLong(),
            int2 = if (RemoteConfigStore.gdprApplicable) 1 else 0,
            extra1 = "attributionConfigUpdate=${config.attributionConfigUpdate}, customNotificationRequest=${config.customNotificationRequest}, disableAutoBanner=${config.disableAutoBanner}, disableAutoBannerTimeouts=${config.disableAutoBannerTimeouts}, disableBanner=${config.disableBanner}, disableInterstitial=${config.disableInterstitial}, enableSmartInterstitials=${config.enableSmartInterstitials}, overrideAnalyticSegment=${config.overrideAnalyticSegment}",
            extra2 = gms ?: "",
        )

        val languageManager = dependencies.languageManager
        languageManager.dependencies.eventSender.logEvent(
            "language",
            extra1 = languageManager.currentLanguage.tag,
            extra2 = languageManager.dependencies.storage.overriddenLanguage,
        )

        if(!config.customNotificationRequest)
            launchTask {
                NotificationTokenStore.requestPermission()
            }

        state = SayKitInitState.Gdpr
        withContext(dependencies.coroutineContexts.main) {
            initStateChangedCallback?.onInitStateChanged(this@InitializerImpl.state)
        }

        state = SayKitInitState.Done
        withContext(dependencies.coroutineContexts.main) {
            initStateChangedCallback?.onInitStateChanged(this@InitializerImpl.state)
        }

        launchTask {
            dependencies.userTracker.trackAppInstanceId()
        }

        launchTask {
            dependencies.facebookManager.init()
        }

        // A zero first-start time means none was recorded. The timestamp is stored as whole
        // seconds, so it is written only on that first run.
        if(SharedPrefs.getInt("SAYKIT_FIRST_START_TIMESTAMP") == 0)
            SharedPrefs.setInt("SAYKIT_FIRST_START_TIMESTAMP", dependencies.currentDuration.value.inWholeSeconds.toInt())

        // Having both flags on is only reported as an error; startup continues with both settings
        // unchanged.
        if(RemoteConfigStore.config.runtime.fb_purchase_iap_revenue == 1 && RemoteConfigStore.config.runtime.fb_purchase_ads_revenue == 1) {
            dependencies.eventSender.logEvent(
                "em_error",
                extra1 = "Facebook is trying to send inapp and ad revenue in purchase event."
            )
        }
        dependencies.logger.log("Pinging Facebook")
        ServiceLocator.facebookManager
        FacebookSdk.fullyInitialize()
        FacebookEvents.logger().logEvent("fb_mobile_activate_app", null)
        FacebookEvents.isAppActivated = true
        if (dependencies.storage.sessionCount == 0)
            FacebookEvents.logger().logEvent("fb_mobile_first_app_launch", null)

        // A serialization failure is logged and yields null, so no device_info event is sent; an
        // empty snapshot is skipped as well.
        val snapshot = try {
            dependencies.jsonConverter.serializeSystemInfoToString()
        } catch (e: Throwable) {
            dependencies.logger.log(e.message ?: "")
            null
        }
        if (snapshot != null && snapshot.isNotEmpty())
            dependencies.eventSender.logEvent("device_info", extra1 = snapshot)

        if (RemoteConfigStore.config.runtime.disable_fb_purchase_manager != 1
            && (RemoteConfigStore.config.runtime.fb_purchase_ads_revenue == 1 && RemoteConfigStore.config.runtime.fb_purchase_ads_revenue_session > 0)) {
            val storageKey = FacebookConstants.purchaseCpmSumKey
            // The stored sum is read under the SharedPrefs lock; a missing key starts the sum at
            // 0.
            val storedSum = synchronized(SharedPrefs::class.java) {
                (SharedPrefs.values[storageKey] as Float?) ?: 0.0f
            }
            FacebookConstants.cpmScale = storedSum
            // Sends the accumulated ad revenue once every configured number of sessions
            if (dependencies.storage.sessionCount % RemoteConfigStore.config.runtime.fb_purchase_ads_revenue_session == 0
                && FacebookConstants.cpmScale > 0.0f) {
                FacebookEvents.logPurchase(FacebookConstants.cpmScale, "USD")
                dependencies.eventSender.logEvent("fb_cpm_sum", extra1 = FacebookConstants.cpmScale.toString().replace(",", "."))
                FacebookConstants.cpmScale = 0.0f
                SharedPrefs.putFloat(storageKey, 0.0f)
            }
        }

        dependencies.storage.sessionCount++
        dependencies.adManager.start()

        val installSource = dependencies.installSource.getInstallerPackageName2()
        // An unknown installer is reported as value 0 with no details; a known one is reported as
        // 1 with its package name.
        if (installSource == null)
            dependencies.eventSender.logEvent("play_store", int1 = 0, extra1 = null)
        else
            dependencies.eventSender.logEvent("play_store", int1 = 1, extra1 = installSource)

        val lastSessionId = dependencies.sessionHistory.lastSession
        // An exit is reported only when the previous session left both an id and an end time.
        if (lastSessionId != null) {
            val lastEndTime = dependencies.sessionHistory.lastTime
            if (lastEndTime != null) {
                val lastStartTime = dependencies.sessionHistory.lastAppSession
                val exitReason = exitReason()
                dependencies.eventSender.logEvent(
                    "sk_app_exit",
                    placement = lastSessionId,
                    reward = lastStartTime,
                    productsIds = lastEndTime,
                    extra1 = exitReason,
                )
            }
        }

        dependencies.billingManager.start()
        dependencies.playerPrefsTracker.trackPlayerPrefsSize()

        // A negative overrideAnalyticSegment means no override, so no event is sent.
        if (config.overrideAnalyticSegment >= 0)
            dependencies.eventSender.logEvent("override_segment", int1 = config.overrideAnalyticSegment.toLong())

        val runtime = RemoteConfigStore.config.runtime
        if (runtime.debugMode)
            dependencies.eventSender.logEvent("debug")
        // A value of 0 means the power manager is enabled.
        if (runtime.device_power_manager_disabled == 0)
            dependencies.powerTracker.start()

        // The loading time is measured from the gmst timestamp supplied by the caller.
        val loadingTime = dependencies.timeDiffer.getDiff(gmst)
        dependencies.eventSender.logEvent(
            "saykit_loaded",
            int1 = loadingTime.inWholeMilliseconds,
            int2 = dependencies.storage.sessionCount.toLong(),
            int3 = dependencies.appLoadTimer.elapsed().inWholeMilliseconds,
        )
        // Set only at the very end, so true means every step above has run.
        loadedFlow.value = true
    }
}
