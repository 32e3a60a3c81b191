/*
 * Verifies an in-app purchase with a server and passes the server's JSON reply, or an empty
 * string, to a callback. check rejects null or unparsable input, and requestVerification builds
 * the verify URL from device and app identifiers and posts the caller's JSON unchanged. It then
 * parses the reply and accepts it only if the DTO reports success, in which case it sends revenue
 * data. Parsing and posting run on the IO context. There, coroutine cancellation is rethrown and
 * other failures become null after being logged, tracked and, for most, recorded in crashlytics.
 */
package pellevan.saykit.ads

import android.os.Bundle
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import pellevan.saykit.SayKitInAppProductCallback
import pellevan.saykit.internal.AttributionStore
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.util.NetworkError
import pellevan.shared.util.emptyString
import pellevan.shared.util.getAsString

internal class PurchaseChecker(val dependencies: ServiceLocator) {
    private val logger = object {
        fun log(message: String, e: Throwable? = null) =
            if (e == null) dependencies.logger.log(message) else dependencies.logger.exception(message, e)
    }
    private val appKey get() = dependencies.appKey
    /**
     * Each of these wrappers reads dependencies on every call, so each request uses the values
     * current at that moment.
     */
    private val idfaProvider = object { fun getAdvertisingId() = dependencies.advertisingId.value }
    private val identifiers = object { fun getDeviceId() = dependencies.deviceId.value }
    private val sayKitSettings = object { fun getValue() = dependencies.sdkInfo.code }
    private val currentDuration = object { fun getValue() = dependencies.currentDuration.value }
    private val currentDateTime = object { fun getValueWithTimezone() = dependencies.currentDateTime.valueWithTimezone }
    private val edid = object { fun getDeviceId() = dependencies.experimentDeviceId.deviceId }
    private val crashlytics = object { fun getCrashlytics() = dependencies.crashlytics.crashlytics }
    private val AdjustTracker = object {
        fun trackAdjustPurchase(price: Float, token: String, currency: String, transactionId: String) =
            AttributionStore.trackRevenue(price, token, currency, transactionId)
    }
    private val coroutineContexts = object {
        fun io() = dependencies.coroutineContexts.io
    }
    private val analytics = object {
        // value is passed as a Long in int1, message as extra1 and details as extra2.
        fun track(eventName: String, value: Int = 0, message: String? = null, details: String? = null) =
            dependencies.eventSender.logEvent(eventName, int1 = value.toLong(), extra1 = message, extra2 = details)
    }

    /**
     * When check returns normally after parsing and verification, the callback gets one string:
     * the server reply on success, otherwise an empty string.
     */
    suspend fun check(json: String?, callback: SayKitInAppProductCallback?) {
        logger.log("[PurchaseChecker][check] requestJson=$json, hasCallback=${callback != null}")

        // A null callback is only tracked. Verification and revenue tracking still run, and
        // sendResult then drops the result.
        if (callback == null) {
            logError("Callback is null")
        }

        if (json == null) {
            logError("Input json is null or blank")
            sendResult(json = emptyString, callback)
            return
        }

        val requestDto = requestJson2Dto(json)
        if (requestDto == null) {
            logError("Failed to deserialize input json")
            sendResult(json = emptyString, callback)
            return
        }

        // The original text is passed along, so the server receives exactly what the caller sent
        // rather than a re-serialized DTO.
        val res = requestVerification(VerificationRequest(requestDto, json))
        sendResult(res?.responseJson ?: emptyString, callback)
    }

    suspend fun requestVerification(request: VerificationRequest): VerificationResult? {
        val requestDto = request.dto
        val requestJson = request.json

        logger.log("[PurchaseChecker][check] requestDto=$requestDto, requestJson=$requestJson")

        val httpUrlBuilder = HttpUrl.Builder()
            .scheme("https")
            .host(host = "live.example")
            .addPathSegment(pathSegment = "iap")
            .addPathSegment(pathSegment = "verify")
            .addPathSegment(pathSegment = appKey.value)
            .addQueryParameter("idfa", idfaProvider.getAdvertisingId())
            .addQueryParameter("idfv", identifiers.getDeviceId())
            .addQueryParameter("saykit", sayKitSettings.getValue().getAsString())
            .addQueryParameter("ts", currentDuration.getValue().inWholeSeconds.getAsString())
            .addQueryParameter("version", dependencies.appInfo.version.name)
        // client_time and edid are added only when their values are non-null.
        currentDateTime.getValueWithTimezone()?.also { clientTime ->
            httpUrlBuilder.addQueryParameter("client_time", clientTime)
        }
        edid.getDeviceId()?.also { edid ->
            httpUrlBuilder.addQueryParameter("edid", edid)
        }
        val url = httpUrlBuilder.build()

        // A null body from the client becomes "" in _post2Network, not null. It then fails parsing
        // below and is tracked as a deserialization failure rather than a network error.
        val response = postJson2Network(url, requestJson)
        if (response == null) {
            trackCheck(false, "Network error", null)
            return null
        }

        val responseJson = response

        val responseDto = responseJson2Dto(responseJson)
        if (responseDto == null) {
            trackCheck(false, "Failed to deserialize response", responseJson)
            return null
        }

        if (!responseDto.isSuccess()) {
            trackCheck(false, "Response isn't success", responseJson)
            return null
        }

        // The success check event is tracked before the revenue events are sent.
        trackCheck(true, "Success", responseJson)

        // Price, currency and transaction id come from the request. Only the Adjust token comes
        // from the server reply.
        trackData(requestDto.getPrice(), requestDto.getCurrency(), requestDto.getTransactionId(), responseDto.getAdjustIapToken())
        return VerificationResult(responseJson)
    }

    suspend fun requestJson2Dto(json: String): VerifyRequestDto? {
        val logMessage = "[PurchaseChecker][deserializeRequestDto] json=$json"
        logger.log(message = logMessage)
        return try {
            // Parsing runs on the IO context, off the caller's dispatcher.
            withContext(coroutineContexts.io()) {
                _deserializeRequest(json)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logException(message = logMessage, e)
            null
        }
    }

    suspend fun responseJson2Dto(json: String): VerifyResponseDto? {
        val logMessage = "[PurchaseChecker][deserializeResponseDto] json=$json"
        logger.log(message = logMessage)
        return try {
            withContext(coroutineContexts.io()) {
                _deserializeResponse(json)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logException(message = logMessage, e)
            null
        }
    }

    suspend fun postJson2Network(url: HttpUrl, json: String): String? {
        val logMessage = "[PurchaseChecker][postJsonToNetwork] url=$url, json=$json"
        logger.log(message = logMessage)
        val response = try {
            withContext(coroutineContexts.io()) {
                _post2Network(url, json)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: NetworkError) {
            logException(message = logMessage, e)
            return null
        } catch (e: Throwable) {
            logger.log(message = logMessage, e)
            analytics.track("sk_exception", message = logMessage, details = e.message)
            return null
        }
        return response
    }

    fun sendResult(json: String, callback: SayKitInAppProductCallback?) {
        val logMessage = "[PurchaseChecker][sendResult] json=$json"
        logger.log(logMessage)

        val logEvent = callback ?: return

        // Exceptions thrown by the callback are caught here, so the caller's code cannot make
        // check fail.
        try {
            logEvent.invoke(json)
        } catch (e: Throwable) {
            logException(message = logMessage, e)
        }
    }

    fun trackData(price: Float, currency: String, transactionId: String, adjustToken: String?) {
        logger.log("[PurchaseChecker][trackData] price=$price, currency=$currency, transactionId=$transactionId, adjustIapToken=$adjustToken")
        // Adjust needs the server's token and is skipped without it. Firebase and the analytics
        // event are always sent.
        if (adjustToken != null) {
            AdjustTracker.trackAdjustPurchase(price, adjustToken, currency, transactionId)
        }

        val firebaseParams = Bundle().apply {
            putString("currency", currency)
        }
        // The value is omitted when the price is exactly zero. A price of 0 sends only currency.
        if (price != 0f) {
            firebaseParams.putFloat("value", price)
        }
        dependencies.firebaseAnalytics.analytics.logEvent("inapp_purchase", firebaseParams)

        // For example, {"currency":"USD","price":1.99} is sent as the event's message.
        val instantSdkData = JsonObject()
        instantSdkData.addProperty("currency", currency)
        instantSdkData.addProperty("price", price)
        analytics.track("iap_sdk_event", message = instantSdkData.toString())
    }

    /**
     * int1 is 1 on success and 0 otherwise. responseJson is null for network failures.
     */
    fun trackCheck(success: Boolean, message: String?, responseJson: String?) {
        analytics.track(
            "iap_sdk_check",
            value = if (success) 1 else 0,
            message = message,
            details = responseJson,
        )
    }

    fun logError(message: String) {
        analytics.track("iap_sdk_error", message = message)
    }

    /**
     * Each exception goes to three places: the logger, an sk_exception event and crashlytics.
     */
    fun logException(message: String, e: Throwable) {
        logger.log(message, e)
        analytics.track(
            "sk_exception",
            message = message,
            details = e.message,
        )
        crashlytics.getCrashlytics().recordException(e)
    }

    /**
     * Gson returns null for empty input, so "" is turned into an exception here. The caller's
     * catch then converts it to null.
     */
    private fun _deserializeRequest(json: String): VerifyRequestDto =
        dependencies.gson.fromJson(json, VerifyRequestDto::class.java)
            ?: throw IllegalArgumentException("Failed to deserialize json")

    private fun _deserializeResponse(json: String): VerifyResponseDto =
        dependencies.gson.fromJson(json, VerifyResponseDto::class.java)
            ?: throw IllegalArgumentException("Failed to deserialize json")

    /**
     * Uses a 30-second timeout. A null body becomes "".
     */
    private fun _post2Network(url: HttpUrl, json: String): String =
        dependencies.networkClient.postJson(30.seconds, json, url).orEmpty()
}
