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
     * Returns NoRewards for an answer without content (a 204), RewardsFound when the body parses,
     * and null for a failed request or a body that cannot be parsed.
     */
    suspend fun fetchRewards(): RewardsResult? {
        val url = buildUrl()

        val json = configureJson()

        var rewards: List<OfferwallReward>? = null
        when (val response = postRewardRequest(url, json)) {
            is String -> {
                // A 204 response has no body, so it returns before any parsing is attempted.
                if (response.isEmpty()) {
                    return NoRewards
                } else {
                    rewards = runCatching {
                        val rewardType = object : com.google.gson.reflect.TypeToken<List<OfferwallReward>>() {}.type
                        // Gson returns null for an empty body, so the explicit throw sends that
                        // case through the same logging and reporting path as a parse error.
                        val result: List<OfferwallReward> = dependencies.gson.fromJson(response, rewardType)
                            ?: throw IllegalArgumentException("Failed to deserialize json")
                        result
                    }.getOrElse { error ->
                        dependencies.logger.exception("[OfferwallRewardRepository][deserializeRewards]", error)
                        dependencies.eventSender.logEvent(
                            "sk_exception",
                            extra1 = "[OfferwallRewardRepository][deserializeRewards]",
                            extra2 = error.message
                        )
                        dependencies.crashlytics.crashlytics.recordException(error)
                        null
                    }
                }
            }
            else -> {}
        }
        return rewards?.let { RewardsFound(it) }
    }

    private fun configureJson(): String {
        return JsonObject().apply {

            addProperty("appKey", dependencies.appKey.value)

            addProperty("idfa", dependencies.advertisingId.value)
            addProperty("idfv", dependencies.deviceId.value)

        }.toString()
    }

    private suspend fun postRewardRequest(url: HttpUrl, json: String): String? {
        val message = "[OfferwallRewardRepository][loadFromNetwork] json=$json"
        dependencies.logger.log(message)

        val response = runCatching {
            withContext(dependencies.coroutineContexts.io) {
                dependencies.networkClient.postJson(30.seconds, json, url).orEmpty()
            }
        }

        response.exceptionOrNull()?.let { throwable ->
            if (throwable is CancellationException) {
                throw throwable
            }
            dependencies.logger.exception(message, throwable)
            dependencies.eventSender.logEvent(
                "sk_exception",
                extra1 = message,
                extra2 = throwable.message
            )
            // Only NetworkError is sent to Crashlytics; other exceptions are logged and sent to
            // analytics only.
            if (throwable is NetworkError) {
                dependencies.crashlytics.crashlytics.recordException(throwable)
            }
            return null
        }

        return response.getOrThrow()
    }
}
