/*
 * Dependency interface that lists everything one part of the SDK reads from the application graph.
 * This covers the interstitial, rewarded and banner ad managers, ad revenue and impression
 * tracking, billing, purchase validation and purchase storage, analytics, session and lifecycle
 * tracking, consent and privacy, remote config and A/B tests, attribution and install data, and
 * language, connection, push, crash and performance services. It declares only getters. Whether a
 * call returns a shared object or a new one depends on the implementation, so callers should not
 * assume either.
 */
package pellevan.saykit.core;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public interface AppComponent3 {
    RemoteConfig getRemoteConfig();

    InterstitialManager getInterstitialManager();

    AdsManager getAdsManager();

    WebViewService getWebViewService();

    EventSender getAnalytics();

    BillingService getBillingService();

    PurchaseValidator getPurchaseValidator();

    HttpService getHttpService();

    SessionStorage getSession();

    RatingManager getRatingManager();

    BannerManager getBannerManager();

    RewardedManager getRewardedManager();

    FirebaseService getFirebaseService();

    UserIdentity getUserIdentity();

    DispatcherProvider getDispatchers();

    DatabaseProvider getDatabase();

    AbTestManager getAbTestManager();

    AppLifecycle getAppLifecycle();

    Logger getLogger();

    GameEventTracker getGameEventTracker();

    InstallReferrerService getInstallReferrerService();

    PushNotifications getPushNotifications();

    ConsentManager getConsentManager();

    FacebookSdkInitializer getFacebookSdkInitializer();

    ImpressionTracker getImpressionTracker();

    VersionChecker getVersionChecker();

    ConsentDialog getConsentDialog();

    /**
     * Three time sources sit side by side here: CurrentDateTime, CurrentDuration and ServerClock.
     * This interface does not decide which one a caller should use.
     */
    CurrentDateTime getCurrentDateTime();

    CrashReporter getCrashReporter();

    SessionTracker getSessionTracker();

    AdRevenueTracker getAdRevenueTracker();

    AttributionInfo getAttributionInfo();

    UserSegments getUserSegments();

    CurrentDuration getCurrentDuration();

    TaskScheduler getTaskScheduler();

    ConnectionInfo getConnectionInfo();

    AttributionTracker getAttributionTracker();

    AppLanguage getAppLanguage();

    LifecycleTracker getLifecycleTracker();

    PrivacySettings getPrivacySettings();

    ServerClock getServerClock();

    CohortTracker getCohortTracker();

    TimeDiffer getTimeDiffer();

    AppInfo getAppInfo();

    InstallInfo getInstallInfo();

    PerformanceMonitor getPerformanceMonitor();

    PlayerData getPlayerData();

    PurchaseRepository getPurchaseRepository();

    GameSettings getGameSettings();

    AdEventStats getAdEventStats();

    DeepLinkHandler getDeepLinkHandler();
}
