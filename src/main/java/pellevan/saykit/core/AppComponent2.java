/*
 * Lists getters for purchase, reward, session, storage, database, ad, placement and consent
 * services, plus timing, network monitoring, platform info and lifecycle, so that one object can
 * hand them all out.
 */
package pellevan.saykit.core;

import pellevan.shared.platform.CurrentDuration;

public interface AppComponent2 {
    PurchaseStore getPurchaseStore();

    RewardService getRewardService();

    SessionStore getSessionStore();

    EventSender getEventLogger();

    StorageFactory getStorageFactory();

    DataStore getDatabase();

    AdService getAdService();

    CurrentDuration getCurrentDuration();

    NetworkMonitor getNetworkMonitor();

    ConsentManager getConsentManager();

    Timer getTimer();

    PlacementService getPlacementService();

    PlatformInfo getPlatformInfo();

    Lifecycle getLifecycle();
}
