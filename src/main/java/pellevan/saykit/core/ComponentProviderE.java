/*
 * Dependency contract bundling analytics, HTTP client, logger, event bus, config, storage provider
 * and settings manager.
 */
package pellevan.saykit.core;

public interface ComponentProviderE {
    AnalyticsService getAnalytics();

    HttpClient getHttpClient();

    Logger getLogger();

    EventSender getEventBus();

    SdkConfig getConfig();

    StorageProvider getStorageProvider();

    SettingsManager getSettingsManager();
}
