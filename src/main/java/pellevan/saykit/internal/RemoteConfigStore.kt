/*
 * The remote config of the app: loaded at start from the cached file, else from the game's asset,
 * then fetched from the config server, which answers with the whole config as JSON or with a
 * compressed patch. Each fetched config is cached in RemoteConfigDirectoryImpl.directory, the file
 * the game reads through SayKit.remoteConfigPath.
 */
package pellevan.saykit.internal

import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.github.luben.zstd.ZstdInputStream
import com.google.gson.JsonObject
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.reflect.TypeToken

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

import okio.BufferedSource
import okio.GzipSource
import okio.buffer
import okio.source

import org.brotli.dec.BrotliInputStream

import pellevan.saykit.SayKitRemoteConfigUpdatedCallback
import pellevan.saykit.ads.ExperimentDeviceId
import pellevan.saykit.core.CompressionType
import pellevan.saykit.core.DebugFlags
import pellevan.saykit.core.ReloadConfigResponse
import pellevan.saykit.util.NetworkError
import pellevan.saykit.util.SayKitThrowable
import pellevan.shared.util.asString

/**
 * Holds the app's current RemoteConfig and keeps it current. initConfig seeds it from the cached
 * JSON file, or else from a bundled asset that is then copied into the cache. refreshConfig posts
 * device and session data to the config server and takes either a full JSON body or a compressed
 * patch applied to a deep copy of the old config. Each accepted config goes through applyConfig,
 * which sets the debug flags, and a network config is then written back to the cache file.
 * updateConfig and migrateConfig follow a refresh with flushPendingData, which calls
 * updatedCallback on the io dispatcher; most failures are logged, tracked or reported and end the
 * step with null.
 */
internal object RemoteConfigStore {
    /**
     * In seconds; used when the current config's request_config_timeout is not positive, and
     * always used by migrateConfig.
     */
    const val DEFAULT_TIMEOUT = 5

    /**
     * Source labels passed to deserializeConfig so that error reports show where bad JSON came
     * from; the network path passes the literal "network" instead.
     */
    private const val CONFIG_SOURCE_STORAGE = "storage"
    private const val CONFIG_SOURCE_ASSETS = "assets"

    /**
     * The fetch returns silently on failure, so check throws IllegalStateException only when
     * neither an earlier initConfig nor this fetch (including its cache write) set initialized; a
     * true value from initConfig stays true even if this fetch fails.
     */
    suspend fun ensureInitialized() {
        refreshConfig()

        check(initialized) { "Remote config has not been initialized" }
    }

    /**
     * These are getters, not stored values, so every use reads the current ServiceLocator member
     * instead of one captured when the object was first touched.
     */
    private val reporter get() = ServiceLocator.crashlytics.crashlytics
    private val logger get() = ServiceLocator.logger

    private val analytics get() = ServiceLocator.eventSender
    private val dispatchers get() = ServiceLocator.coroutineContexts
    private val ServiceLocator.clock get() = currentDuration
    private val ServiceLocator.dateTime get() = currentDateTime
    private val ServiceLocator.appKeySource get() = appKey
    private val AppKeyImpl.appKey get() = value
    private val ExperimentDeviceId.edid get() = deviceId
    private val gson get() = ServiceLocator.jsonConverter.gson
    private val ServiceLocator.fileStorage get() = remoteConfigDirectory
    private val RemoteConfigDirectoryImpl.cacheFolder get() = directory.value
    private val ServiceLocator.deviceIds get() = deviceId
    private val DeviceIdImpl.idfv get() = value
    private val ServiceLocator.advertisingIdProvider get() = advertisingId
    private val AdvertisingIdImpl.idfa get() = value
    private val ServiceLocator.saykitVersionSource get() = sdkInfo
    private val SdkInfoImpl.saykitVersion get() = code
    private val ServiceLocator.playtimeTracker get() = playingTimeTracker
    private val PlayingTimeTrackerImpl.playtime get() = playingTime
    private val ServiceLocator.installReferrerSource get() = installReferrer
    private fun MemoryInfoImpl.getMemory() = dependencies.systemInfo.calculateRam().total / 1048576
    private fun SdkLoggerImpl.log(message: String, e: Throwable) = exception(message, e)
    private fun FirebaseCrashlytics.report(e: Throwable) = recordException(e)
    /**
     * Maps the named arguments onto logEvent's int1..int3 and extra1..extra2 slots, widening value
     * to Long; unset arguments default to 0 or null.
     */
    private fun EventSenderImpl.trackEvent(
        name: String, duration: Long = 0, value: Int = 0, duration2: Long = 0, info: String? = null, details: String? = null,
    ) = logEvent(name, int1 = duration, int2 = value.toLong(), int3 = duration2, extra1 = info, extra2 = details)

    /** When the last update request passed the 15 s throttle, in whole seconds of currentDuration. */
    var lastUpdateRequestSec: Int = 0
    /**
     * Set to true once a network config has been accepted, before the cache write is attempted;
     * nothing here resets it.
     */
    var networkLoaded: Boolean = false

    /**
     * Starts as a default RemoteConfig until initConfig or fetchConfig replaces it; its
     * runtime.hash is sent with each fetch and its request_config_timeout sets the next fetch's
     * timeout.
     */
    var config: RemoteConfig = RemoteConfig()

    /**
     * Set by initConfig after a cache or asset load, or by fetchConfig only after the new config
     * was written to the cache.
     */
    var initialized = false

    suspend fun refreshConfig() {
        fetchConfig()
    }

    /**
     * The callback runs after every refresh, even when fetchConfig returned early and the config
     * did not change.
     */
    suspend fun updateConfig() {
        refreshConfig()
        withContext(dispatchers.io) {
            flushPendingData()
        }
    }

    /**
     * Called by flushPendingData; when null, nothing is called but the log line is still written.
     */
    var updatedCallback: SayKitRemoteConfigUpdatedCallback? = null

    /**
     * Only the value 1 counts as applicable; 0 and any other value give false.
     */
    val gdprApplicable: Boolean get() = config.gdpr.applicable == 1

    /**
     * File names come from appKey and v: appKey "abc" with v "1.2" gives cache file
     * config_abc_1.2.json and asset saykit_abc_1.2.json. The cache is tried before the asset.
     */
    suspend fun initConfig(appKey: String, v: String) {
        val fileName = getStorageFileName(appKey, v)
        val file = File(ServiceLocator.fileStorage.cacheFolder, fileName)

        var newConfig: RemoteConfig? = null

        // A missing, unreadable or unparsable cache file leaves newConfig null, so control falls
        // through to the asset instead of failing.
        if (file.exists()) {
            val json = readFileFromStorage(file)
            if (json != null) {
                newConfig = deserializeConfig(json, CONFIG_SOURCE_STORAGE)
            }
        }

        if (newConfig != null) {
            config = newConfig
            applyConfig(newConfig)

            initialized = true

            logger.log("[RemoteConfigManager] Init from storage")
            analytics.trackEvent(
                "config_loaded",
                info = "cached",
            )
            return
        }

        // loadConfigFromAssets also copies the asset JSON into the cache file, so the next start
        // loads it from storage; if that write fails, the asset config is discarded as well.
        val assetFileName = getAssetFileName(appKey, v)
        newConfig = loadConfigFromAssets(assetFileName, file)

        if (newConfig != null) {
            config = newConfig
            applyConfig(newConfig)

            initialized = true

            logger.log("[RemoteConfigManager] Init from assets")
            analytics.trackEvent(
                "config_loaded",
                info = "embedded",
            )
        } else {
            val msg = "[RemoteConfigManager] RemoteConfig cannot be loaded from assets/storage"
            logger.warn(msg)
            analytics.trackEvent(
                "sk_warning",
                info = msg,
            )
        }
    }

    private suspend fun fetchConfig() {
        // Captured before anything changes; it supplies the timeout, the base for a patch and the
        // old experiments for comparison.
        val oldConfig = config

        var urlBuilder = HttpUrl.Builder()
            .scheme("https")
            .host("app.pellevan.io")
            .addPathSegment("config")
            .addPathSegment(ServiceLocator.appKeySource.appKey)
        // The upper bound of nextInt is exclusive, so the "_" query value is a 9-digit number from
        // 100000000 to 899999999 that differs between requests.
        val rand = Random.nextInt(100000000, 900000000)
        urlBuilder = urlBuilder.addQueryParameter("_", rand.asString)
        val url = urlBuilder.build()

        val body = JsonObject().also { bodyJson ->
            val isFirstStart = ServiceLocator.storage.isFirstStart
            bodyJson.addProperty("device_id", ServiceLocator.deviceIds.idfv)
            bodyJson.addProperty("device_name", ServiceLocator.deviceInfo.model)
            bodyJson.addProperty("device_os", ServiceLocator.deviceInfo.os)
            bodyJson.addProperty("first_start", isFirstStart)
            bodyJson.addProperty("graphics_memory", 0)
            bodyJson.addProperty("hash", config.runtime.hash)
            bodyJson.addProperty("idfa", ServiceLocator.advertisingIdProvider.idfa)
            bodyJson.addProperty("lng", ServiceLocator.systemLanguageProvider.current().code)
            bodyJson.addProperty("memory", ServiceLocator.memoryInfo.getMemory())
            val playtimeTracker = ServiceLocator.playtimeTracker
            // Locking the tracker keeps update() and the read of playtime together against any
            // other block that locks the same tracker.
            val playtime = synchronized(playtimeTracker) {
                playtimeTracker.update()
                playtimeTracker.playtime
            }
            // Truncated to whole seconds: 90.7 s of play is sent as 90.
            bodyJson.addProperty("ptime", playtime.inWholeSeconds)
            bodyJson.addProperty("saykit", ServiceLocator.saykitVersionSource.saykitVersion.asString)
            bodyJson.addProperty("v", 3)
            bodyJson.addProperty("version", ServiceLocator.appInfo.version.name)
            val clientTime = ServiceLocator.dateTime.valueWithTimezone
            if (clientTime != null) {
                bodyJson.addProperty("client_time", clientTime)
            }
            val edid = ServiceLocator.experimentDeviceId.edid
            if (edid != null) {
                bodyJson.addProperty("edid", edid)
            }
            bodyJson.addProperty("session_id", ServiceLocator.sessionId.get())
            if (isFirstStart) {
                val installReferrer = ServiceLocator.installReferrerSource.installReferrer
                if (installReferrer != null) {
                    bodyJson.addProperty("install_referrer", installReferrer)
                }
            }
        }.toString()

        // A positive request_config_timeout from the old config wins, otherwise DEFAULT_TIMEOUT:
        // 12 gives a 12 s timeout, while 0 or -1 gives 5 s.
        val requestConfigTimeoutValue =
            oldConfig.runtime.request_config_timeout.takeIf { it > 0 }
                ?: DEFAULT_TIMEOUT

        val configStartTime = ServiceLocator.clock.value
        // load returns null on any failure, and the elvis return then leaves config, networkLoaded
        // and initialized untouched.
        val networkResponse = withContext(dispatchers.io) {
            load(
                requestConfigTimeoutValue.toDuration(DurationUnit.SECONDS),
                body,
                url,
            )
        } ?: return

        val networkTime = ServiceLocator.timeDiffer.getDiff(configStartTime)

        // A response without a body also ends the fetch with no change.
        val responseBody = networkResponse.body ?: return
        val deserializeStartTime = ServiceLocator.clock.value

        // The header name is compared exactly with lowercase "content-type", and the value exactly
        // with "application/octet-stream"; any other value, including one with parameters, takes
        // the full-JSON branch.
        val responseContentType = networkResponse.headers.find { it.first == "content-type" }?.second
        val newConfig: RemoteConfig
        val payloadSize: Int
        if (responseContentType == "application/octet-stream") {
            // Binary payload: compression type id followed by the compressed config patch
            val tmp = oldConfig.DeepCopy()
            payloadSize = withContext(dispatchers.io) {
                // Order matters: readCompressionType consumes the leading 4-byte int, then
                // readByteArray takes the rest as the compressed payload. A body shorter than 4
                // bytes throws from readInt, and nothing in this method catches it.
                val compressionType = readCompressionType(responseBody) ?: return@withContext null
                val bytes = responseBody.readByteArray()
                val json = decompressSafely(bytes, compressionType) ?: return@withContext null
                // payloadSize is the compressed byte count after the type id; an unknown type, a
                // decompression error or a failed populate turns into null and ends the fetch.
                if (populateConfig(tmp, json)) bytes.size else null
            } ?: return
            newConfig = tmp
        } else {
            newConfig = withContext(dispatchers.io) {
                deserializeConfig(responseBody.readUtf8(), "network")
            } ?: return
            // A full JSON response reports a payload size of 0 in the config_loaded event.
            payloadSize = 0
        }
        val deserializeTime = ServiceLocator.timeDiffer.getDiff(deserializeStartTime)

        // The new config is applied before the cache write, so a failed write still leaves it
        // active but does not set initialized.
        networkLoaded = true
        config = newConfig
        applyConfig(newConfig)

        analytics.trackEvent(
            "config_loaded",
            duration = networkTime.inWholeMilliseconds,
            value = payloadSize,
            duration2 = deserializeTime.inWholeMilliseconds,
            info = "network",
            details = newConfig.runtime.hash,
        )

        // No event is sent when the new experiments string is empty. details holds the old string
        // only if it is non-empty and differs: old "a", new "b" gives "a"; an empty old value or
        // an unchanged one gives null.
        val new_applied_experiments = newConfig.runtime.applied_experiments
        val old_applied_experiments = oldConfig.runtime.applied_experiments
        if (new_applied_experiments.isNotEmpty()) {
            analytics.trackEvent(
                "sk_experiments",
                info = new_applied_experiments,
                details = if (old_applied_experiments.isNotEmpty()
                    && (new_applied_experiments != old_applied_experiments)
                ) old_applied_experiments
                else null,
            )
        }

        // The cache file is named from the current app key and app version name, using the same
        // pattern initConfig reads.
        val fileName = getStorageFileName(ServiceLocator.appKeySource.appKey, ServiceLocator.appInfo.version.name)
        val file = File(ServiceLocator.fileStorage.cacheFolder, fileName)

        // writeFileToStorage returns null on failure, so the elvis return skips setting
        // initialized.
        withContext(dispatchers.io) {
            writeFileToStorage(file, newConfig.toJson())
        } ?: return

        initialized = true
    }

    private fun flushPendingData() {
        // with makes the nullable callback the receiver; an exception from onUpdated is logged,
        // tracked and reported here rather than passed on to updateConfig or migrateConfig.
        with (updatedCallback) {
            val message = "[RemoteConfigManager][callRemoteConfigUpdatedCallback] hasCallback=${this != null}"
            logger.log(message)
            try {
                this?.onUpdated()
            } catch (e: Throwable) {
                logger.exception(message, e)
                analytics.logEvent("sk_exception", extra1 = message, extra2 = e.message)
                reporter.recordException(e)
            }
        }
    }

    /**
     * Asks the migration endpoint whether this device should reload its config, sending ids,
     * versions and times as query parameters. installTs is firstInstallTime in milliseconds
     * divided by 1000 (5000 ms gives "5"), and ts is the clock value in whole seconds.
     */
    suspend fun migrateConfig(source: String?) {
        // url
        var urlBuilder = HttpUrl.Builder()
            .scheme("https")
            .host("live.pellevan.io")
            .addPathSegment("live")
            .addPathSegment("migrate")
            .addQueryParameter("appKey", ServiceLocator.appKeySource.appKey)
            .addQueryParameter("config_version", config.runtime.config_version)
            .addQueryParameter("idfa", ServiceLocator.advertisingIdProvider.idfa)
            .addQueryParameter("idfv", ServiceLocator.deviceIds.idfv)
            .addQueryParameter("installTs", (ServiceLocator.application.packageManager.getPackageInfo(ServiceLocator.appInfo.packageName, 0).firstInstallTime / 1000).asString)
            .addQueryParameter("saykit", ServiceLocator.saykitVersionSource.saykitVersion.asString)
            .addQueryParameter("ts", ServiceLocator.clock.value.inWholeSeconds.asString)
            .addQueryParameter("version", ServiceLocator.appInfo.version.name)
        val clientTime = ServiceLocator.dateTime.valueWithTimezone
        if (clientTime != null) {
            urlBuilder = urlBuilder.addQueryParameter("client_time", clientTime)
        }
        val edid = ServiceLocator.experimentDeviceId.edid
        // edid, like client_time above, is added only when it is non-null.
        val url = (if (edid != null) urlBuilder.addQueryParameter("edid", edid) else urlBuilder)
            .build()
            .toString()

        // body
        val body = JsonObject().apply { addProperty("source", source) }.toString()

        analytics.logEvent("config_migration", extra1 = source)

        // post
        val jsonResponse = postJsonToNetwork(
            DEFAULT_TIMEOUT.toDuration(DurationUnit.SECONDS),
            body,
            url.toHttpUrl(),
        ) ?: return

        // A response that fails to parse ends the method quietly. Gson returns null for empty
        // input, which the safe call below treats as no reload.
        val reload = try {
            logger.log("SayKit: ReloadConfigManually: $jsonResponse")
            gson.fromJson(jsonResponse, object : TypeToken<ReloadConfigResponse>() {}.type) as ReloadConfigResponse?
        } catch (e: Throwable) {
            logger.log("SayKit: ReloadConfigManually error: ${e.message}")
            return
        }

        // Only reloadConfig == 1 triggers a refresh followed by the callback; any other value does
        // nothing.
        if (reload?.reloadConfig == 1) {
            logger.log("SayKit: ReloadConfigManually: Reload Config")
            refreshConfig()
            withContext(dispatchers.io) {
                flushPendingData()
            }
        }
    }

    /**
     * Exposes the cache file naming used by initConfig and fetchConfig to other code.
     */
    fun configFileName(appKey: String, v: String) = getStorageFileName(appKey, v)

    private fun getStorageFileName(appKey: String, v: String): String {
        return "config_${appKey}_${v}.json"
    }

    private fun getAssetFileName(appKey: String, v: String): String {
        return "saykit_${appKey}_${v}.json"
    }

    @Throws(IOException::class)
    private fun readCompressionType(source: BufferedSource): CompressionType? {
        // okio's readInt reads 4 big-endian bytes and throws on a shorter source; an id that
        // fromId does not know is reported and returns null rather than throwing.
        val compressionTypeValue = source.readInt()

        val compressionType = CompressionType.fromId(compressionTypeValue)

        if (compressionType == null) {
            val throwable = SayKitThrowable("[RemoteConfigManager][readCompressionType] type=$compressionTypeValue")
            reporter.report(throwable)
            return null
        }

        return compressionType
    }

    private fun decompressSafely(
        bytes: ByteArray,
        compressionType: CompressionType
    ): String? {
        // Any throwable from decompression becomes null after it is tracked and reported, so the
        // caller only has to handle a missing result.
        return try {
            decompress(bytes, compressionType)
        } catch (e: Throwable) {
            analytics.trackEvent(
                "sk_exception",
                info = "RemoteConfigManager",
                details = e.message,
            )
            val throwable = SayKitThrowable(
                "[RemoteConfigManager][decompressStringSafety] compressionType=$compressionType",
                e,
            )
            reporter.report(throwable)
            null
        }
    }

    @Throws(IOException::class)
    private fun decompress(
        bytes: ByteArray,
        compressionType: CompressionType
    ): String {
        // Each branch wraps the bytes in a decoder stream and reads everything as one UTF-8
        // string, and use closes the stream. The when is exhaustive over CompressionType, so a new
        // type needs a branch here.
        return when (compressionType) {
            CompressionType.GZIP -> {
                GzipSource(ByteArrayInputStream(bytes).source()).buffer().use {
                    it.readString(Charsets.UTF_8)
                }
            }
            CompressionType.BROTLI -> {
                return BrotliInputStream(ByteArrayInputStream(bytes)).source().buffer().use {
                    it.readString(Charsets.UTF_8)
                }
            }
            CompressionType.ZSTD -> {
                return ZstdInputStream(ByteArrayInputStream(bytes)).source().buffer().use {
                    it.readString(Charsets.UTF_8)
                }
            }
        }
    }

    private suspend fun readFileFromAssets(fileName: String): String? {
        // CancellationException is rethrown so that the broader Throwable catch does not swallow
        // coroutine cancellation; every other error yields null.
        return try {
            ServiceLocator.application.assets.open(fileName).bufferedReader().use { it.readText() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.log("[RemoteConfigManager][readFileFromAssets]", e)
            analytics.trackEvent(
                "sk_exception",
                info = "[RemoteConfigManager][readFileFromAssets]",
                details = e.message,
            )
            reporter.recordException(e)
            null
        }
    }

    private fun deserializeConfig(
        json: String,
        source: String,
    ): RemoteConfig? {
        // The tracked event carries only the JSON length, while the reported throwable includes
        // the full JSON text.
        return try {
            json.toRemoteConfig()
        } catch (e: Throwable) {
            analytics.trackEvent(
                "sk_exception",
                info = "RemoteConfigManager.deserializeConfig: source=$source jsonLength=${json.length}",
                details = e.message,
            )
            val throwable = SayKitThrowable(
                "[RemoteConfigManager][deserializeConfig] source=" +
                        "$source jsonLength=${json.length} json=$json",
                e,
            )
            reporter.report(throwable)
            null
        }
    }

    /**
     * populate changes target in place, so on failure target may be partly updated, which is why
     * fetchConfig passes a copy.
     */
    private fun populateConfig(target: RemoteConfig, json: String): Boolean {
        return try {
            target.populate(json)
            true
        } catch (e: Throwable) {
            analytics.trackEvent(
                "sk_exception",
                info = "RemoteConfigManager",
                details = e.message,
            )
            val throwable = SayKitThrowable("[RemoteConfigManager][populateConfig] json=$json", e)
            reporter.report(throwable)
            false
        }
    }

    /**
     * A missing file gives null without any report; a read error gives null after it is logged,
     * tracked and reported.
     */
    private fun readFileFromStorage(file: File): String? {
        return try {
            fun readFile(file: File): String? {
                return if (file.exists()) {
                    file.readText(charset = Charsets.UTF_8)
                } else {
                    null
                }
            }

            readFile(file)
        } catch (e: Throwable) {
            logger.log("[RemoteConfigManager][readFileFromStorage]", e)
            analytics.trackEvent(
                "sk_exception",
                info = "[RemoteConfigManager][readFileFromStorage]",
                details = e.message,
            )
            reporter.recordException(e)
            null
        }
    }

    /**
     * Returns Unit? so callers can chain "?: return" on failure; writeText overwrites the whole
     * file.
     */
    private fun writeFileToStorage(configFile: File, json: String): Unit? {
        try {
            configFile.writeText(json)
        } catch (e: Throwable) {
            logger.log("[RemoteConfigManager][writeFileToStorage]", e)
            analytics.trackEvent(
                "sk_exception",
                info = "[RemoteConfigManager][writeFileToStorage]",
                details = e.message,
            )
            reporter.recordException(e)
            return null
        }
        return Unit
    }

    /**
     * Each step returns null on failure; the JSON is parsed before it is written, so an unparsable
     * asset never reaches the cache.
     */
    private suspend fun loadConfigFromAssets(
        assetFileName: String,
        configFile: File,
    ): RemoteConfig? {
        val json = readFileFromAssets(assetFileName) ?: return null
        val config = deserializeConfig(json, CONFIG_SOURCE_ASSETS) ?: return null
        writeFileToStorage(configFile, json) ?: return null
        return config
    }

    /**
     * Returns the response body as a string. Every error except cancellation becomes null after it
     * is logged and tracked, and only a NetworkError is also reported to Crashlytics.
     */
    private suspend fun postJsonToNetwork(timeout: Duration, json: String, url: HttpUrl): String? {
        val where = "[RemoteConfigManager][postJsonToNetwork] url=$url"
        logger.log(where)
        return try {
            withContext(dispatchers.io) {
                ServiceLocator.networkClient.postJson(timeout, json, url)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.log(where, e)
            analytics.trackEvent(
                "sk_exception",
                info = where,
                details = e.message,
            )
            if (e is NetworkError) {
                reporter.report(e)
            }
            null
        }
    }

    /**
     * Not a suspend function. Callers run it inside withContext on the io dispatcher.
     */
    private fun load(timeout: Duration, json: String, url: HttpUrl): NetworkResponse? {
        // Every throwable becomes null; a NetworkError is reported wrapped with the url and the
        // request JSON.
        return try {
            ServiceLocator.networkClient.post(timeout, json, url)
        } catch (e: Throwable) {
            analytics.trackEvent(
                "sk_exception",
                info = "RemoteConfigManager",
                details = e.message,
            )
            if (e is NetworkError) {
                val throwable = SayKitThrowable("[RemoteConfigManager][load] url=$url, json=$json", e)
                reporter.report(throwable)
            }
            null
        }
    }

    /**
     * Runs on every accepted config, so a later config can switch debugging off again. Any nonzero
     * debug enables DebugFlags, but the logger is enabled only when sayKitDebug is also set: debug
     * 2 with sayKitDebug false leaves the logger disabled.
     */
    private fun applyConfig(runtimeConfig: RemoteConfig) {
        val debug = runtimeConfig.runtime.debug
        DebugFlags.debugEnabled = debug != 0
        logger.enabled = DebugFlags.debugEnabled && DebugFlags.sayKitDebug

        val debugMode = runtimeConfig.runtime.debugMode
        // debugMode switches Facebook SDK APP_EVENTS logging and its debug mode on or off
        // together.
        if (debugMode) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
            FacebookSdk.setIsDebugEnabled(true)
        } else {
            FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS)
            FacebookSdk.setIsDebugEnabled(false)
        }
    }
}
