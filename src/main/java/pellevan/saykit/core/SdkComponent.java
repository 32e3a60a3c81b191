/*
 * Interface listing what an SDK-level component exposes, from ads config, networking and analytics
 * to storage, remote config, platform and its coroutine scope.
 */
package pellevan.saykit.core;

import android.content.Context;

import kotlinx.coroutines.CoroutineScope;

public interface SdkComponent {
    AdsConfig getAdsConfig();

    EventLogger getEventLogger();

    NetworkClient getNetworkClient();

    Registry getRegistry();

    Analytics getAnalytics();

    Settings getSettings();

    CoroutineScope getScope();

    Storage getStorage();

    Context getContext();

    CountryCode getCountryCode();

    Identity getIdentity();

    RemoteConfig getRemoteConfig();

    Platform getPlatform();

    AppModule getAppModule();
}
