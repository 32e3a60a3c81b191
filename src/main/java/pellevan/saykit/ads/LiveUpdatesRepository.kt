/*
 * Fetches remote settings over the network and keeps conversion data in a local JSON file, turning
 * every failure into a null result or a skipped write instead of an exception. loadResponse chains
 * URL building, a network read on the io context and Gson parsing. readData and writeData chain
 * file access with parsing or serialization. Serious failures go through logError, which logs,
 * sends an analytics event and records the exception in Crashlytics.
 */
package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import pellevan.saykit.util.NetworkError

internal class LiveUpdatesRepository(environment: SayKitComponent):
    LiveUpdatesSource,
    LiveUpdatesEnvironment by environment {

    private val conversionsFile = File(storage.filesDir, "conversions.json")

    suspend fun loadResponse(request: LiveUpdatesRequest): RemoteSettings? {
        val url = urlFactory.buildUrl(request)
        logger.log("[LiveUpdates][Repository][loadResponse] url=$url")

        // A null from the network step stops here, so a failed fetch and an unparsable body both
        // give the caller null.
        val json = loadFromNetwork(url) ?: return null
        logger.log("[LiveUpdates][Repository][loadResponse] json=$json")

        return deserializeResponse(json)
    }

    suspend fun loadFromNetwork(url: HttpUrl): String? {
        return try {
            withContext(coroutineContexts.io) {
                settings.getString(url)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: NetworkError) {
            logError("[LiveUpdates][Repository][loadFromNetwork]", error)
            null
        } catch (error: Throwable) {
            logger.log("[LiveUpdates][Repository][loadFromNetwork]", error)
            null
        }
    }

    fun deserializeResponse(json: String): RemoteSettings? {
        return try {
            // The anonymous TypeToken subclass carries the full generic type for Gson; any parse
            // error is caught and reported as null.
            val token = object : TypeToken<RemoteSettings>() {}
            jsonSerializer.gson.fromJson<RemoteSettings>(json, token.type)
        } catch (error: Throwable) {
            logError("[LiveUpdates][Repository][deserializeResponse]", error)
            null
        }
    }

    suspend fun readData(): ConversionsData? {
        val json = readFromFile() ?: return null
        logger.log("[LiveUpdates][Repository][readData] json=$json")

        return deserializeData(json)
    }

    suspend fun writeData(data: ConversionsData) {
        val json = serializeData(data) ?: return
        logger.log("[LiveUpdates][Repository][writeData] json=$json")

        writeToFile(json)
    }

    suspend fun readFromFile(): String? {
        // Both readFromFile and writeToFile suspend here until the scheduler is ready, so the
        // conversions file is never touched before that point.
        scheduler.awaitReady()

        return try {
            fileStore.readFile(conversionsFile)
        } catch (error: Throwable) {
            logError("[LiveUpdates][Repository][readFromFile]", error)
            null
        }
    }

    fun deserializeData(json: String): ConversionsData? {
        return try {
            val token = object : TypeToken<ConversionsData>() {}
            jsonSerializer.gson.fromJson<ConversionsData>(json, token.type)
        } catch (error: Throwable) {
            logError("[LiveUpdates][Repository][deserializeData]", error)
            null
        }
    }

    fun serializeData(data: ConversionsData): String? {
        return try {
            val token = object : TypeToken<ConversionsData>() {}
            jsonSerializer.gson.toJson(data, token.type)
        } catch (error: Throwable) {
            logError("[LiveUpdates][Repository][serializeData]", error)
            null
        }
    }

    suspend fun writeToFile(json: String) {
        scheduler.awaitReady()

        // A failed write is reported but not rethrown, so writeData still returns normally.
        try {
            fileStore.writeFile(conversionsFile, json)
        } catch (error: Throwable) {
            logError("[LiveUpdates][Repository][writeToFile]", error)
        }
    }

    fun logError(message: String, error: Throwable) {
        logger.log(message, error)
        analytics.trackEvent("sk_exception", details = message, errorMessage = error.message)
        crashReporter.crashlytics.recordException(error)
    }
}
