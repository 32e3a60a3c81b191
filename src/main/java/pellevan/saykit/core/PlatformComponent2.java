/*
 * Exposes the ad registry, event sending, loader, settings provider and platform info through
 * getters.
 */
package pellevan.saykit.core;

public interface PlatformComponent2 {
    AdRegistry getAdRegistry();

    EventSender getEventLogger();

    Loader getLoader();

    SettingsProvider getSettingsProvider();

    PlatformInfo getPlatformInfo();
}
