package pellevan.saykit.ads

import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import pellevan.saykit.util.NetworkError

internal class OfferwallRewardRepository(
    delegate: AppComponent
) : OfferwallComponent by delegate,
    OfferwallDependencies {

    companion object {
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
     * Returns NoContentResult for a 204, RewardsSuccess when the body parses, and null for a
     * failed request, any other response type, or a body that cannot be parsed.
     */
    suspend fun loadRewards(): RewardsResult? {
        val url = buildUrl()

        val json = configureJson()

        var rewards: List<Reward>? = null
        when (val response = postRewardRequest(url, json)) {
            is HttpSuccessResponse -> {
                // A 204 response has no body, so it returns before any parsing is attempted.
                if (response.code == 204) {
                    return NoContentResult
                } else {
                    rewards = runCatching {
                        val rewardType = object : com.google.gson.reflect.TypeToken<List<Reward>>() {}.type
                        // Gson returns null for an empty body, so the explicit throw sends that
                        // case through the same logging and reporting path as a parse error.
                        val result: List<Reward> = GsonHolder.gson.fromJson(response.body, rewardType)
                            ?: throw IllegalArgumentException("Failed to deserialize json")
                        result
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
        return rewards?.let { RewardsSuccess(it) }
    }

    private fun configureJson(): String {
        return JsonObject().apply {

            addProperty("appKey", appKeys.value)

            addProperty("idfa", advertisingIds.advertisingId)
            addProperty("idfv", deviceIds.value)

        }.toString()
    }

    private suspend fun postRewardRequest(url: HttpUrl, json: String): NetworkResponse? {
        val message = "[OfferwallRewardRepository][loadFromNetwork] json=$json"
        logger.info(message)

        val response = runCatching {
            withContext(coroutineContexts.io) {
                networkClient.postRequest(url, json)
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
            // Only NetworkError is sent to Crashlytics; other exceptions are logged and sent to
            // analytics only.
            if (throwable is NetworkError) {
                crashReporter.crashlytics.recordException(throwable)
            }
            return null
        }

        // A NetworkFailure is reported here but still returned to the caller rather than turned
        // into null.
        return response.getOrThrow().also { networkResponse ->
            if (networkResponse is NetworkFailure) {
                val error = networkResponse.error
                logger.error(message, error)
                analytics.event(
                    "sk_exception",
                    msg = message,
                    error = error.message
                )
                crashReporter.crashlytics.recordException(error)
            }
        }
    }
}
