/*
 * Batches queued live requests into one JSON POST to live.pellevan.io and routes each named
 * response back to the callback of a queued request. Entries in pendingRequests are sent when
 * processQueue runs; it calls sendRequests while entries remain and keeps
 * LiveTiming.minRequestInterval between batch starts. sendRequests takes a snapshot of the queue
 * and clears it, builds an envelope of app and device fields plus a requests array, and logs both
 * the request and the raw response as events. It then calls deliverSuccess or onError for each
 * request, both on the io context. Failures are logged through logError.
 */
package pellevan.saykit.ads

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import pellevan.saykit.SayKitRequestLiveServerCallback
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.util.NetworkError
import pellevan.shared.util.asString

class LiveRequestsManager(
    val dependencies: ServiceLocator,
) {

    /**
     * Plain flag that is true while a drain loop is active; a second processQueue call during that
     * time returns at once, and entries it added are still sent because the loop condition is
     * checked again after every batch.
     */
    var running = false
    val pendingRequests = ArrayList<LiveRequest>()

    suspend fun processQueue() {
        if (running) {
            return
        }
        running = true

        // Sends queued requests in batches, keeping at least the minimal interval between two batches
        try {
            while (pendingRequests.isNotEmpty()) {
                val tsStart = dependencies.currentDuration.value
                sendRequests()
                // Interval measured from batch start. With a 5 s minimum and a 2 s send, it waits
                // 3 s; with a 6 s send the result is negative and the next batch starts at once.
                val timeToWait = LiveTiming.minRequestInterval - dependencies.timeDiffer.getDiff(tsStart)
                if (timeToWait.isPositive()) {
                    delay(timeToWait)
                }
            }
        } finally {
            // Also after a cancelled wait, so that the next caller drains the queue.
            running = false
        }
    }

    suspend fun sendRequests() {
        // Copy and clear before the network call, so entries added while it is in flight go to the
        // next batch instead of this one.
        val requests = pendingRequests.toMutableList()
        pendingRequests.clear()

        val requestObject = JsonObject().apply {
            addProperty("app_key", dependencies.appKey.value)
            addProperty("device_name", dependencies.deviceInfo.model)
            addProperty("idfa", dependencies.advertisingId.value)
            addProperty("idfv", dependencies.deviceId.value)
            // firstInstallTime is in milliseconds and integer division truncates, so 12345 ms is
            // sent as 12.
            addProperty("install_ts", dependencies.application.packageManager.getPackageInfo(dependencies.appInfo.packageName, 0).firstInstallTime / 1000)
            addProperty("saykit", dependencies.sdkInfo.code.asString)
            addProperty("segment", RemoteConfigStore.config.runtime.segment)
            addProperty("ts", dependencies.currentDuration.value.inWholeSeconds)
            addProperty("v", 1)
            addProperty("version", dependencies.appInfo.version.name)
            // Optional fields are left out entirely when null, not sent as JSON null.
            dependencies.currentDateTime.valueWithTimezone?. let {
                addProperty("client_time", it)
            }
            dependencies.experimentDeviceId.deviceId?. let {
                addProperty("edid", it)
            }
            val requestsArray = JsonArray()
            requests.forEach {
                val requestObject = JsonObject()
                requestObject.addProperty("request", it.request)
                // A request without data is sent with only its name.
                if (it.data != null) {
                    requestObject.add("data", it.data)
                }
                requestsArray.add(requestObject)
            }
            add("requests", requestsArray)
        }

        val requestJson = requestObject.toString()
        dependencies.eventSender.logEvent("sk_live_request", extra1 = requestJson)
        val url = HttpUrl.Builder()
            .scheme("https")
            .host("live.pellevan.io")
            .addPathSegment("live")
            .addPathSegment("request")
            .build()
        // Null here (thrown error) skips matching, so every request of the batch reaches onError
        // below.
        val json = postJson(url, requestJson)
        if (json != null) {
            dependencies.eventSender.logEvent("sk_live_response", extra1 = json)
            val responses = deserializeResponses(json)
            responses.forEach {
                // Matching removes the first request with that name. Responses are keyed by name,
                // so a second request with the same name gets onSayError, and a response that no
                // request of this batch names is dropped.
                val index = requests.indexOfFirst {
                        request -> request.request == it.key
                }
                if (index >= 0) deliverSuccess(requests.removeAt(index).callback, it.value)
            }
        }
        // Whatever is still unmatched, including the whole batch after a failed post, gets
        // onSayError.
        requests.forEach {
            onError(it.callback)
        }
    }

    /**
     * Exceptions thrown by the callback are logged and swallowed, so one failing callback does not
     * stop the rest of the batch.
     */
    suspend fun onError(callback: SayKitRequestLiveServerCallback?) {
        try {
            withContext(dependencies.coroutineContexts.io) {
                callback?.onSayError()
            }
        } catch (ex: Throwable) {
            logError("[LiveRequestsManager][onError]", ex)
        }
    }

    /**
     * Blocking OkHttp execute on the io context; the body is returned for any HTTP status, and
     * only a thrown exception yields null. Cancellation is rethrown so the calling coroutine still
     * stops.
     */
    suspend fun postJson(url: HttpUrl, json: String): String? =
        try {
            withContext(dependencies.coroutineContexts.io) {
                val request = Request.Builder()
                    .url(url)
                    .post(json.toRequestBody())
                    .build()
                dependencies.networkClient.okhttp.newCall(request).execute()
                    .use {
                        it.body?.string()
                    }
            }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            logError("[LiveRequestsManager][makePostRequest] url=$url, json=$json", ex)
            null
        }

    suspend fun deliverSuccess(callback: SayKitRequestLiveServerCallback?, json: String) {
        try {
            withContext(dependencies.coroutineContexts.io) {
                callback?.onSaySuccess(json)
            }
        } catch (ex: Throwable) {
            logError("[LiveRequestsManager][onSuccess] json=$json", ex)
        }
    }

    /**
     * Expects {"responses":[{"request":name,"response":value}]}. Each value is kept as its JSON
     * text, so a string response "ok" becomes "\"ok\"". A repeated name keeps the last value. A
     * parse error returns the entries read before it. Insertion order decides the order of
     * callbacks.
     */
    fun deserializeResponses(json: String): LinkedHashMap<String, String> {
        val responses = LinkedHashMap<String, String>()
        try {
            JsonParser.parseString(json).getAsJsonObject().get("responses").asJsonArray
                .forEach { jsonElement ->
                    val jsonObject = jsonElement.asJsonObject
                    responses[jsonObject.get("request").asString] = jsonObject.get("response").toString()
                }
        } catch (ex: Throwable) {
            logError("[LiveRequestsManager][deserializeResponse] json=$json", ex)
        }
        return responses
    }

    fun parseJson(json: String): JsonElement? =
        try {
            JsonParser.parseString(json)
        } catch (ex: Throwable) {
            logError("[LiveRequestsManager][serializeData] json=$json", ex)
            null
        }

    /**
     * Every error becomes an sk_exception event; only NetworkError is also recorded to
     * Crashlytics.
     */
    fun logError(message: String, ex: Throwable) {
        dependencies.eventSender.logEvent(
            "sk_exception",
            extra1 = message,
            extra2 = ex.message,
        )

        if (ex is NetworkError) {
            dependencies.crashlytics.crashlytics.recordException(ex)
        }
    }
}
