/*
 * Sends a batch of stored events to the events endpoint: their deciphered bodies, oldest first,
 * as {"events": [...]}. The server answers {"enabled": true}, or false once it wants no more
 * events from this app.
 */
package pellevan.saykit.ads

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import pellevan.saykit.core.EventEntityComparator
import pellevan.saykit.feature.analytics.database.EventEntity
import pellevan.saykit.internal.ServiceLocator

internal sealed interface SendResult

/** The server took the batch. */
internal open class SendSuccess : SendResult

/** The server took the batch and wants no more events. */
internal class SendSuccessFinal : SendSuccess()

internal class SendFailure(val cause: Throwable) : SendResult

internal class AnalyticsUploader(val dependencies: ServiceLocator) {
    suspend fun send(events: List<EventEntity>): SendResult = withContext(dependencies.coroutineContexts.io) {
        try {
            val cipher = dependencies.analyticsCipher
            val bodies = JsonArray()
            @Suppress("UNCHECKED_CAST")
            for (event in events.sortedWith(EventEntityComparator() as Comparator<EventEntity>)) {
                cipher.decipher(event.body)?.let { bodies.add(JsonParser.parseString(it)) }
            }
            val url = HttpUrl.Builder().scheme("https").host(HOST).addPathSegment(cipher.getEndpointName()).build()
            val json = dependencies.gson.toJson(JsonObject().apply { add("events", bodies) })
            val answer = dependencies.networkClient.request(TIMEOUT, json, url).use { it.readUtf8() }
            val enabled = JsonParser.parseString(answer).asJsonObject["enabled"]?.asBoolean ?: true
            if (enabled) SendSuccess() else SendSuccessFinal()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A NetworkError carries the failure of the connection as its cause.
            SendFailure(e.cause ?: e)
        }
    }

    private companion object {
        const val HOST = "app.pellevan.io"
        val TIMEOUT = 30.seconds
    }
}
