/*
 * Serializes a remote config to JSON and writes it to a file. If serialization fails, the error is
 * logged, tracked as sk_exception and recorded to Crashlytics.
 */
package pellevan.saykit.core

import java.io.File

class SerializeRemoteConfigLambda(
    private val file: File,
    private val config: RemoteConfig,
) {
    suspend operator fun invoke(): Any? {
        val json = runCatching { RemoteConfigJson.serialize(config) }
            .onFailure { t ->
                ServiceLocator.logger.value.error("[RemoteConfigManager][serializeConfig]", t)
                AnalyticsTracker.track(ServiceLocator.analytics.value, "sk_exception", null, null, null, 0, 0, 0, "[RemoteConfigManager][serializeConfig]", t.message, 2558)
                (ServiceLocator.crashReporter.value as CrashReporterImpl).crashlytics.recordException(t)
            }
            .getOrNull()
        // Returns writeText's result, or null without writing when serialization failed.
        return json?.let { FileUtils.writeText(file, it) }
    }
}
