/*
 * Declares one interface of accessors covering the SDK's ad, purchase, config, session, privacy,
 * notification, tracking, logging and time services. A single implementation can therefore supply
 * any of them to the code that needs them. The interface imposes no call order and no shared state
 * of its own.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public interface AppComponent {
    AdsManager getAdsManager();

    PurchaseManager getPurchaseManager();

    MediationManager getMediationManager();

    BannerManager getBannerManager();

    RemoteConfigManager getRemoteConfigManager();

    SessionManager getSessionManager();

    InterstitialManager getInterstitialManager();

    Logger getLogger();

    EventTracker getTracker();

    AdRevenueManager getAdRevenueManager();

    PrivacyManager getPrivacyManager();

    SettingsStore getSettingsStore();

    LocalNotificationManager getLocalNotificationManager();

    /**
     * Supplies a CoroutineScope alongside the services, for work that needs one. The implementing
     * class decides how long the scope lives.
     */
    CoroutineScope getScope();

    CrashReporter getCrashReporter();

    DeviceInfoProvider getDeviceInfoProvider();

    CurrentDateTime getCurrentDateTime();

    CurrentDuration getCurrentDuration();

    TimeDiffer getTimeDiffer();

    RewardedManager getRewardedManager();

    AdEventTracker getAdEventTracker();

    AppLifecycleManager getAppLifecycleManager();

    UserProperties getUserProperties();

    RateAppManager getRateAppManager();

    VersionManager getVersionManager();

    EventRepository getRepository();

    AppInstanceIdProvider getAppInstanceIdProvider();
}
