/*
 * Fetches offerwall rewards by posting the app key, advertising id and device id as JSON to a
 * fixed HTTPS endpoint, and turns the reply into a RewardsResult. loadRewards builds the URL and
 * body, postRewardRequest sends them on the IO context and reduces any failure to null, and a
 * non-empty body is decoded with Gson. Failures are logged and sent as sk_exception events, and
 * network and parsing errors also go to crash reporting. Coroutine cancellation is rethrown.
 */
package pellevan.saykit.ads

import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import pellevan.saykit.core.NoRewards
import pellevan.saykit.core.OfferwallReward
import pellevan.saykit.core.RewardsFound
import pellevan.saykit.core.RewardsResult
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.util.NetworkError

internal class OfferwallRewardRepository(
    val dependencies: ServiceLocator
) {
    /**
     * Small wrappers that map short logging and event calls onto the locator's logger and event
     * sender.
     */
    private val logger = object {
        fun info(message: String) = dependencies.logger.log(message)
        fun error(message: String, error: Throwable) = dependencies.logger.exception(message, error)
    }
    private val analytics = object {
        fun event(eventName: String, msg: String, error: String?) =
            dependencies.eventSender.logEvent(eventName, extra1 = msg, extra2 = error)
    }
    private val crashReporter get() = dependencies.crashlytics
    private val appKeys get() = dependencies.appKey
    private val advertisingIds = object { val advertisingId get() = dependencies.advertisingId.value }
    private val deviceIds get() = dependencies.deviceId

    companion object {
        /**
         * Sets the endpoint: the https scheme, a fixed host and the path segments api, v1 and
         * rewards, in that order.
         */
        fun HttpUrl.Builder.configureUrl() {
            scheme("https")
            host("offer.example")
            addPathSegment("api")
            addPathSegment("v1")
            addPathSegment("rewards")
        }

        fun buildUrl(): HttpUrl {
            return HttpUrl.Builder().apply { configureUrl() }.build()
        }
    }

    /**
     * Returns NoRewards for a 204, RewardsFound when the body parses, and null for a
     * failed request, any other response type, or a body that cannot be parsed.
     */
    suspend fun fetchRewards() = loadRewards()

    suspend fun loadRewards(): RewardsResult? {
        val url = buildUrl()

        val json = configureJson()

        var rewards: List<OfferwallReward>? = null
        when (val response = postRewardRequest(url, json)) {
            is String -> {
                // postRewardRequest turns a null body into an empty string, so both cases end here
                // as NoRewards.
                if (response.isEmpty()) {
                    return NoRewards
                } else {
                    rewards = runCatching {
                        // The anonymous TypeToken subclass keeps the full List<OfferwallReward>
                        // type, which a plain class literal would lose to erasure.
                        val rewardType = object : com.google.gson.reflect.TypeToken<List<OfferwallReward>>() {}.type
                        // A null result from Gson is turned into an exception, so it is logged and
                        // reported like any other parse failure.
                        dependencies.gson.fromJson<List<OfferwallReward>>(response, rewardType)
                            ?: throw IllegalArgumentException("Failed to deserialize json")
                    }.getOrElse { error ->
                        logger.error("[OfferwallRewardRepository][deserializeRewards]", error)
                        analytics.event(
                            "sk_exception",
                            msg = "[OfferwallRewardRepository][deserializeRewards]",
                            error = error.message
                        )
                        crashReporter.crashlytics.recordException(error)
                        null
                    }
                }
            }
            else -> {}
        }
        // Null after a failed request or a failed parse; an empty parsed list still gives
        // RewardsFound.
        return rewards?.let { RewardsFound(it) }
    }

    private fun configureJson(): String {
        return JsonObject().apply {

            addProperty("appKey", appKeys.value)

            addProperty("idfa", advertisingIds.advertisingId)
            addProperty("idfv", deviceIds.value)

        }.toString()
    }

    private suspend fun postRewardRequest(url: HttpUrl, json: String): String? {
        val message = "[OfferwallRewardRepository][loadFromNetwork] json=$json"
        logger.info(message)

        // runCatching also catches cancellation, which is why it is rethrown below instead of
        // being reported as a failure.
        val response = runCatching {
            withContext(dependencies.coroutineContexts.io) {
                // Runs on the IO context; orEmpty maps a null body to an empty string.
                dependencies.networkClient.postJson(30.seconds, json, url).orEmpty()
            }
        }

        response.exceptionOrNull()?.let { throwable ->
            if (throwable is CancellationException) {
                throw throwable
            }
            logger.error(message, throwable)
            analytics.event(
                "sk_exception",
                msg = message,
                error = throwable.message
            )
            // Only NetworkError goes to crash reporting; other failures are logged and sent as
            // events only.
            if (throwable is NetworkError) {
                crashReporter.crashlytics.recordException(throwable)
            }
            return null
        }

        // Reached only on success, so this cannot throw.
        return response.getOrThrow()
    }
}
