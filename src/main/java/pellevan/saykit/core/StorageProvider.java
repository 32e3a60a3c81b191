/*
 * Exposes the retention, logger and cache stores together.
 */
package pellevan.saykit.core;

public interface StorageProvider {
    RetentionStore getRetentionStore();

    LoggerStore getLoggerStore();

    CacheStore getCacheStore();
}
