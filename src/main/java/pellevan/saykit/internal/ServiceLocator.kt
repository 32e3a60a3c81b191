/*
 * Creates each of the SDK's services on first use after initialize and hands out the same
 * instance from then on. The facade and the services read one another as plain properties here.
 * What the game reached before the first initialize stays; given another application (a new
 * process, or a new test), initialize starts a new graph.
 */
package pellevan.saykit.internal

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import pellevan.saykit.ads.ChromeTabsOpener
import pellevan.saykit.ads.ConsentDialog
import pellevan.saykit.ads.ConsentLoader
import pellevan.saykit.ads.ConsentPopup
import pellevan.saykit.ads.GoogleConsentController
import pellevan.saykit.ads.UnityConsentController
import pellevan.saykit.core.FirebaseTokenProvider
import pellevan.saykit.core.NotificationCenter
import pellevan.saykit.core.NotificationPresenter
import pellevan.saykit.core.NotificationStore
import pellevan.saykit.core.PermissionManager
import pellevan.saykit.core.ScheduleCalculator
import pellevan.saykit.core.SchedulerImpl
import pellevan.saykit.feature.notification.db.NotificationDatabase
import pellevan.saykit.ads.ExperimentDeviceId
import pellevan.saykit.ads.OfferwallRewardRepository
import pellevan.saykit.ads.PurchaseChecker
import pellevan.saykit.core.OfferwallManagerImpl
import pellevan.saykit.core.CatalogueLoader
import pellevan.saykit.core.CatalogueServiceImpl
import pellevan.saykit.core.OfferwallRewardLoader
import pellevan.saykit.core.FacebookSdkInitializer
import pellevan.saykit.core.FacebookEventLogger
import pellevan.saykit.core.FirebaseUidLogger
import pellevan.saykit.ads.AnalyticsDatabaseMigrator
import pellevan.saykit.ads.AnalyticsEventsHandler
import pellevan.saykit.ads.AnalyticsStorage
import pellevan.saykit.ads.AnalyticsUploader
import pellevan.saykit.ads.StepRunner
import pellevan.saykit.ads.AttributionPayloadBuilder
import pellevan.saykit.ads.InstallReferrerFetcher
import pellevan.saykit.ads.LiveRequestsManager
import pellevan.saykit.core.AdBannerNoFillTracker
import pellevan.saykit.ads.AmazonAdManager
import pellevan.saykit.core.AdjustInitializer
import pellevan.saykit.core.AnalyticsCipher
import pellevan.saykit.feature.analytics.database.AnalyticsDatabase
import pellevan.saykit.feature.analytics.database.old.OldAnalyticsDatabase
import pellevan.saykit.core.AnalyticsDatabaseProvider
import pellevan.saykit.core.BooleanIntJsonAdapter
import pellevan.saykit.core.DurationAdapter
import pellevan.saykit.core.FirstInterstitialFlag
import pellevan.saykit.core.Flag
import pellevan.saykit.core.InterceptorInitLambda
import pellevan.saykit.core.AppInstanceIdTracker
import pellevan.saykit.ads.AppUpdateManager
import pellevan.saykit.ads.AppUpdatePopup
import pellevan.saykit.core.InstallerInfoProvider
import pellevan.saykit.core.LastDataStorage
import pellevan.saykit.core.PlayerPrefsConfig
import pellevan.saykit.core.PlayerPrefsTracker
import pellevan.saykit.core.PolicyJsonAdapter
import pellevan.saykit.core.SupportPageJsonFactory
import pellevan.saykit.core.SupportPageUrlFactory
import pellevan.shared.common.AppInfo
import pellevan.shared.common.CurrentDateTime
import pellevan.shared.common.IdGenerator
import pellevan.shared.common.TimeDiffer
import pellevan.shared.manager.AdvertisingIdManager
import pellevan.shared.manager.DeviceIdManager
import pellevan.shared.platform.CurrentDuration
import pellevan.shared.platform.SystemInfo

/**
 * Every service below is a property delegated to single, so nothing is built until it is first
 * read. Constructors that take this pull their own dependencies through the same properties, in
 * whatever order those reads happen. A property whose create reads application throws before
 * initialize has run, because application is lateinit.
 */
object ServiceLocator {
    /**
     * Written only inside initialize while the services lock is held; the private setter leaves no
     * other way to replace it.
     */
    lateinit var application: Application
        private set

    /**
     * Keyed by the Kotlin property name, so each delegated property owns one entry. Clearing it
     * makes every delegated service be built again on its next read, while instances callers
     * already hold stay as they are.
     */
    private val services = HashMap<String, Any>()

    /**
     * Creation runs inside the lock through getOrPut, which calls get and then put rather than
     * computeIfAbsent. Two threads reading one property therefore get one instance, and a create
     * that reads other services on the same thread can nest, since the monitor is reentrant. A
     * create that throws stores nothing, so the next read tries again. A create that reads its own
     * property, directly or through a cycle, recurses without end. While one create runs, reads of
     * every other service on other threads wait.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> single(create: () -> T) = ReadOnlyProperty<ServiceLocator, T> { _, property ->
        synchronized(services) { services.getOrPut(property.name, create) as T }
    }

    /**
     * Calling it again with the same Application returns at once. A different Application clears
     * the cache first, so later reads build services against the new one.
     */
    fun initialize(application: Application) {
        synchronized(services) {
            if (this::application.isInitialized) {
                if (this.application === application) {
                    return
                }
                // Only the cache is cleared; coroutines, listeners or databases opened by the old
                // services are not closed or cancelled here.
                services.clear()
            }
            // Order matters: preferences is created on the load call below, and its create reads
            // application, so application must be set first.
            this.application = application
            // Fills SharedPrefs.values from the same preferences file, so SharedPrefs reads see
            // stored values only after this line; on a new Application the map is replaced with
            // that application's values.
            SharedPrefs.load(preferences)
        }
        // The start runs before the game's config arrives; initJob waits for it.
        coroutineScopeLogic.launch {
            // Built and invoked inside the coroutine, so initialize returns before it runs; a
            // failure there does not cancel the scope or its other coroutines, because the scope's
            // job is a SupervisorJob.
            InterceptorInitLambda()()
        }
    }

    val coroutineContexts by single { CoroutineContextsImpl() }
    /**
     * After a new Application clears the cache, a new scope is built here, while coroutines
     * launched in the old one keep running because nothing cancels it.
     */
    val coroutineScopeLogic by single { CoroutineScope(SupervisorJob() + coroutineContexts.logic.value) }
    val currentDuration by single { CurrentDuration() }
    val currentDateTime by single { CurrentDateTime() }
    val timeDiffer by single { TimeDiffer(currentDuration) }
    val idGenerator by single { IdGenerator() }
    val appInfo by single { AppInfo(application) }
    val systemInfo by single { SystemInfo(application) }
    val activityTracker by single { ActivityTrackerImpl(this) }
    /**
     * A new logger starts with enabled false, so after a clear logging stays off until a caller
     * sets the flag again on the new instance.
     */
    val logger by single { SdkLoggerImpl() }
    val preferences: SharedPreferences by single {
        // For a package named com.example.game the file is com.example.game_preferences, the same
        // name androidx PreferenceManager gives the default preferences file.
        application.getSharedPreferences(application.packageName + "_preferences", Context.MODE_PRIVATE)
    }
    /**
     * Creating storage starts its flush collector; until something reads this property, flush
     * requests are only remembered through StorageFlushSignal.pending.
     */
    val storage by single { StorageImpl(this) }
    val gson: Gson by single {
        // registerTypeHierarchyAdapter also covers subclasses of AdsPlaceStatus, while
        // registerTypeAdapter matches only the exact DurationValue and Flag classes.
        GsonBuilder()
            .registerTypeHierarchyAdapter(AdsPlaceStatus::class.java, PolicyJsonAdapter())
            .registerTypeAdapter(DurationValue::class.java, DurationAdapter())
            .registerTypeAdapter(Flag::class.java, BooleanIntJsonAdapter())
            .create()
    }
    val jsonConverter by single { JsonConverterImpl(this) }
    val interceptorHolder by single { InterceptorHolder() }
    val networkClient by single { NetworkClient(this) }
    /**
     * SayTracker and SupportManagerImpl send their events through this one instance.
     */
    val eventSender by single { EventSenderImpl(this) }

    // Device, app and platform
    val coroutineScope get() = coroutineScopeLogic
    val deviceIdManager by single { DeviceIdManager(idGenerator) }
    val deviceId by single { DeviceIdImpl(this) }
    val deviceInfo by single { DeviceInfoImpl(this) }
    /**
     * SdkInfoImpl throws when the manifest lacks a positive version or an app key. Since single
     * caches nothing on failure, every read of sdkInfo repeats the lookup and throws again.
     */
    val sdkInfo by single { SdkInfoImpl(this) }
    val appKey by single { AppKeyImpl(this) }
    val sessionId by single { SessionIdImpl(this) }
    val advertisingIdManager by single { AdvertisingIdManager(application) }
    val advertisingId by single { AdvertisingIdImpl(this) }
    val powerTracker by single { PowerTrackerImpl(this) }
    val rateAppManager by single { RateAppManagerImpl(this) }
    val chromeTabsOpener by single { ChromeTabsOpener(this) }
    val supportPageJsonFactory by single { SupportPageJsonFactory(this) }
    val supportPageUrlFactory by single { SupportPageUrlFactory(this) }
    val supportManager by single { SupportManagerImpl(this) }
    val privacyPolicy by single { PrivacyPolicyImpl(this) }
    val appVersionWithSegment by single { AppVersionWithSegmentImpl(this) }
    val crashlytics by single { CrashlyticsProviderImpl(this) }
    val firebaseAnalytics by single { FirebaseAnalyticsProviderImpl(this) }
    val facebookManager by single { FacebookSdkInitializer(this) }
    val facebookLogger by single { FacebookEventLogger(this) }
    val experimentDeviceId by single { ExperimentDeviceId(this) }
    val firebaseUserState by single { FirebaseUidLogger(this) }

    // Analytics
    internal val analyticsDatabase: AnalyticsDatabase by single {
        // Room opens the database file lazily on first use, so building it here does not yet touch
        // saykit_analytics.db.
        Room.databaseBuilder(application, AnalyticsDatabase::class.java, "saykit_analytics.db").build()
    }
    internal val oldAnalyticsDatabase: OldAnalyticsDatabase by single {
        // A separate file from saykit_analytics.db; the migrator below is handed both.
        Room.databaseBuilder(application, OldAnalyticsDatabase::class.java, "${OldAnalyticsDatabase.databaseName}.db").build()
    }
    internal val analyticsDatabaseMigrator by single {
        // Each getter reads the ServiceLocator property at call time instead of capturing an
        // instance. Creating the migrator therefore builds neither database, and a migrator still
        // held after a clear gets the new graph's services.
        AnalyticsDatabaseMigrator(object : AnalyticsDatabaseProvider {
            override fun getOldAnalyticsDatabase() = ServiceLocator.oldAnalyticsDatabase
            override fun getAnalyticsStorage() = ServiceLocator.analyticsStorage
            override fun getAnalyticsDatabase() = ServiceLocator.analyticsDatabase
            override fun getLogger() = ServiceLocator.logger
            override fun getExceptionHandler() = ServiceLocator.crashlytics
            override fun getCoroutineHolder() = ServiceLocator.coroutineContexts
            override fun getContext() = ServiceLocator.context
        })
    }
    internal val analyticsCipher by single { AnalyticsCipher(this) }
    internal val analyticsStorage by single { AnalyticsStorage(this) }
    internal val analyticsUploader by single { AnalyticsUploader(this) }
    internal val analyticsHandler by single { AnalyticsEventsHandler(this) }
    val connectivity by single { ConnectivityMonitor(this) }
    val analyticsManager by single { StepRunner(this) }
    val levelTracker by single { LevelTrackerImpl(this) }
    val levelTimer by single { LevelTimerImpl(this) }
    val playingTimeTracker by single { PlayingTimeTrackerImpl(this) }
    val currencyTracker by single { CurrencyTrackerImpl(this) }
    val gameContext by single { GameContextImpl(this) }
    val appLoadTimer by single { AppLoadTimerImpl(this) }
    val memoryInfo by single { MemoryInfoImpl(this) }
    val adInterstitialLostTracker by single { AdInterstitialLostTrackerImpl(this) }
    /**
     * TutorialEvents is an object, so the cache only records that same instance; a clear brings
     * back the same object with whatever it holds.
     */
    val tutorialHandler by single { TutorialEvents }
    val playerId by single { PlayerIdImpl(this) }
    val userId by single { UserIdImpl(this) }

    // Remote and local config
    val localConfig by single { LocalConfigImpl() }
    val remoteConfigDirectory by single { RemoteConfigDirectoryImpl(this) }
    /**
     * Like tutorialHandler, this returns the one RemoteConfigStore object, which no clear
     * replaces.
     */
    internal val remoteConfigManager by single { RemoteConfigStore }

    // Localization and language
    val systemLanguageProvider by single { SystemLanguageProviderImpl(this) }
    val languageManager by single { LanguageManagerImpl(this) }
    val localizationManager by single { LocalizationManagerImpl(this) }

    // Purchases
    val premiumState by single { PremiumState() }
    val premiumManager by single { PremiumManagerImpl(this) }
    val billingManager by single { BillingManagerImpl(this) }
    val billingRequestHandler by single { BillingRequestHandlerImpl(this) }
    internal val purchaseChecker by single { PurchaseChecker(this) }
    val offerwallManager by single { OfferwallManagerImpl(this) }
    internal val rewardLoader by single { OfferwallRewardLoader(this) }
    internal val offerwallRewardSource by single { OfferwallRewardRepository(this) }
    val catalogueLoader by single { CatalogueLoader(this) }
    val catalogueService by single { CatalogueServiceImpl(this) }

    // Ads
    val adManager by single { AdManagerImpl(this) }
    val fullscreenAdManager by single { FullscreenAdManagerImpl(this) }
    val mediation by single { MaxMediationImpl(this) }
    val inPlayAdManager by single { InPlayAdManagerImpl(this) }
    val inPlayController by single { InPlayController(this) }
    /**
     * Takes preferences itself rather than this, so its value lives in the same file the other
     * services use.
     */
    val firstInterstitialFlag by single { FirstInterstitialFlag(preferences) }
    val memoryMonitor by single { MemoryMonitorImpl(this) }
    val adOverlayState by single { AdOverlayState() }

    // Consent
    val context: Context get() = application
    val consentManager by single { ConsentManagerImpl(this) }
    val consentStorage by single { ConsentStorageImpl(this) }
    val mediationController by single { ConsentMediationImpl(this) }
    val consentController by single { GoogleConsentController(this) }
    internal val googleConsentPopup by single { ConsentPopup(this) }
    val consentLoader by single { ConsentLoader(this) }
    internal val unityConsentController by single { UnityConsentController(this) }
    val consentDialog by single { ConsentDialog(this) }
    val notificationTokenProvider by single { FirebaseTokenProvider(this) }
    val deepLinkHandler by single { DeepLinkHandlerImpl(this) }
    /**
     * Aliases, not new entries: consentApplier is the same instance as mediationController, and
     * savedConsent the same as consentStorage.
     */
    val consentApplier get() = mediationController
    val savedConsent get() = consentStorage

    // Notifications
    internal val notificationDatabase: NotificationDatabase by single {
        Room.databaseBuilder(application, NotificationDatabase::class.java, "saykit_notifications.db").build()
    }
    /**
     * Reading this builds notificationDatabase first if needed; the DAO is cached, so every reader
     * shares one.
     */
    val notificationDao by single { notificationDatabase.notificationDao() }
    val store by single { NotificationStore(this) }
    val scheduler by single { SchedulerImpl(this) }
    val triggerCalculator by single { ScheduleCalculator() }
    val permissionManager by single { PermissionManager(this) }
    internal val notificationPresenter by single { NotificationPresenter(this) }
    internal val notificationCenter by single { NotificationCenter(this) }
    /**
     * Another alias, for coroutineContexts.
     */
    val dispatchers get() = coroutineContexts

    // Attribution, install referrer, live requests
    internal val installReferrer by single { InstallReferrerFetcher(this) }
    internal val attributionSource by single { AttributionRepository(this) }
    internal val attributionPayloadBuilder by single { AttributionPayloadBuilder(this) }
    val adjustInitializer by single { AdjustInitializer(this) }
    val liveRequestsManager by single { LiveRequestsManager(this) }

    // Banner
    val bannerAdManager by single { BannerAdManagerImpl(this) }
    val bannerLayout by single { BannerLayoutImpl(this) }
    val bannerNoFillTracker by single { AdBannerNoFillTracker(this) }
    /**
     * adNetworkInfo is set inside create, before the instance is cached, so no reader ever sees an
     * AmazonAdManager without the MAX network info.
     */
    internal val amazonAdManager by single { AmazonAdManager(this).apply { adNetworkInfo = DTBAdNetworkInfo(DTBAdNetwork.MAX) } }

    // Startup
    val initializer by single { InitializerImpl(this) }
    val sessionHistory by single { LastDataStorage(this) }
    val installSource by single { InstallerInfoProvider(this) }
    val userTracker by single { AppInstanceIdTracker(this) }
    val playerPrefsConfig by single { PlayerPrefsConfig(this) }
    val playerPrefsTracker by single { PlayerPrefsTracker(this) }
    internal val appUpdateManager by single { AppUpdateManager(this) }
    val appUpdatePopup by single { AppUpdatePopup(this) }
}
