/*
 * Coordinates install attribution. runAttribution reads a bundled settings file to choose the
 * provider. When that provider is "adjust", it saves an attribution snapshot, may set up the
 * delegate and starts the source. It then polls in waitForAdjustAttribution until an attribution
 * is accepted. Each fetched attribution goes to analytics, to smart-interstitial new-user
 * detection and to a remote endpoint, whose reply can ask for a config reload or a delayed retry.
 * The mutable fields are shared between these methods and decide when polling stops.
 */
package pellevan.saykit.internal

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustEvent
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import pellevan.saykit.util.NetworkError
import pellevan.shared.util.orEmpty
import pellevan.shared.util.trimOrNullIfBlank
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

internal object AttributionStore {
    /**
     * Counter key set to 1 once the delegate has been set up, so later starts read a nonzero value
     * and skip that setup.
     */
    const val firstStartKey = "SAYKIT_ATTRIBUTION_FIRST_START"
    /**
     * Counter key holding the number of attribution posts; it is incremented before each post and
     * sent in the payload.
     */
    const val requestCountKey = "SAYKIT_ATTRIBUTION_REQUEST_COUNT"
    val logger get() = ServiceLocator.logger

    val attributionSource get() = ServiceLocator.attributionSource

    val analytics get() = ServiceLocator.eventSender
    private val reporter get() = ServiceLocator.crashlytics.crashlytics

    /**
     * Seconds the server asked to wait; the wait loop sleeps that long once and then resets it to
     * zero.
     */
    var adjustAttributionRetryDelaySeconds = 0
    /**
     * Loop condition for waitForAdjustAttribution. It is set when the server reports no retry,
     * when it requests a reload, or when attribution config updates are disabled.
     */
    var attributionReceived = false
    /**
     * Provider name from the settings file; trackRevenue only sends events when it equals
     * "adjust".
     */
    var selectedAttribution = ""

    /**
     * The request count is incremented and stored before posting, so failed posts still count; a
     * stored 2 becomes 3, and 3 goes into the payload. A network failure or an unparsable reply
     * returns silently and leaves attributionReceived false, so the wait loop fetches again.
     */
    suspend fun processAttribution(attributionData: AdjustAttribution) {
        val requestCount = SharedPrefs.getInt(requestCountKey) + 1
        SharedPrefs.setInt(requestCountKey, requestCount)

        val attributionUrl: HttpUrl = HttpUrl.Builder().scheme("https").host("live.pellevan.io").addPathSegment("live").addPathSegment("attribution").build()
        val attributionJson = ServiceLocator.attributionPayloadBuilder.buildPayload(attributionData, requestCount)
        val responseJson = postJsonToNetwork(5.seconds, attributionJson, attributionUrl) ?: return

        val response = try {
            logger.log("Attribution: $responseJson")
            ServiceLocator.gson.fromJson(responseJson, object : TypeToken<AttributionResponse>() {}.type) as AttributionResponse?
        } catch (error: Throwable) {
            logger.log("Attribution: error: ${error.message}")
            null
        }

        if (response == null) return

        // A retry of 4 makes the wait loop sleep 4 seconds before its next fetch; zero or negative
        // ends the loop.
        adjustAttributionRetryDelaySeconds = response.retry
        if (response.retry <= 0) {
            attributionReceived = true
        }

        // A reload also ends the wait loop, even when retry was positive.
        if (response.reloadConfig == 1) {
            attributionReceived = true
            logger.log("Attribution: Reload Config")
            RemoteConfigStore.updateConfig()
        } else if (response.success == 0) {
            logger.log("Attribution: Error: ${response.error}")
        }
    }

    /**
     * The wait loop calls this for each fetched attribution. Smart-interstitial checks run first;
     * then it either marks attribution as received or passes the data to processAttribution.
     */
    suspend fun onAdjustAttributionChanged(attributionData: AdjustAttribution) {
        logger.debug("SayKit: adjustAttributionChangedDelegate.")
        val config = ServiceLocator.localConfig.config
        if (config.enableSmartInterstitials) {
            val attributionDataJson = with(ServiceLocator.attributionPayloadBuilder) { attributionData.toJsonString() }

            analytics.logEvent("sk_adjust_attribution", extra1 = attributionDataJson)

            val network = attributionData.network.orEmpty
            val fbInstallReferrer = attributionData.fbInstallReferrer.trimOrNullIfBlank

            // Users already marked as smart are not evaluated again.
            if (!ServiceLocator.storage.isSmartUser) {
                // Normalizes the network name, so "Untrusted Devices" becomes "untrusteddevices".
                val attributionCheck = network.lowercase().replace(" ", "")

                // Organic installs without a Facebook referrer and untrusted devices count as smart users
                val isNewUser = (attributionCheck == "organic" && fbInstallReferrer == null) ||
                    attributionCheck == "untrusteddevices"

                if (isNewUser) {
                    val payload = JsonObject().apply {
                        addProperty("network", network)
                        addProperty("fbInstallReferrer", fbInstallReferrer)
                    }.toString()
                    analytics.logEvent("sk_smart_user", extra1 = payload)
                    // The flag is set and the event emitted under the manager's lock, so both
                    // happen together for other code that locks on SmartInterstitialsManager.
                    synchronized(SmartInterstitialsManager) {
                        SmartInterstitialsManager.isNewUser = true
                        SmartInterstitialsManager.newUserEvents.tryEmit(Unit)
                    }
                }
            }
        }
        // With config updates disabled, nothing is posted and polling stops after this
        // attribution.
        if (!config.attributionConfigUpdate) {
            attributionReceived = true
            return
        }
        processAttribution(attributionData)
    }

    /**
     * Polls every second until attributionReceived is true. A null fetch just waits and tries
     * again. Each non-null fetch may post again, so fetching repeats while the server keeps asking
     * for retries.
     */
    suspend fun waitForAdjustAttribution() {
        while (!attributionReceived) {
            logger.log("SayKit: WaitingForAdjustAttribution.")

            if (adjustAttributionRetryDelaySeconds > 0) {
                logger.log("SayKit: WaitingForAdjustAttribution. Skip because of adjustAttributionRetryCount = $adjustAttributionRetryDelaySeconds")
                delay(adjustAttributionRetryDelaySeconds.seconds)
                // The reset makes the server's delay apply to one iteration only, not to every
                // pass.
                adjustAttributionRetryDelaySeconds = 0
            }

            attributionSource.fetch()?.let {
                onAdjustAttributionChanged(it)
                logger.log("SayKit: WaitingForAdjustAttribution. Done!")
            }
            delay(1.seconds)
        }
    }

    /**
     * A missing or unparsable settings file ends the run early, and the wait loop is then never
     * started.
     */
    suspend fun runAttribution() {
        logger.log("SayKit: AttributionManager RunAttribution")

        val json: String =
            readFile("saykit_attribution_settings.json") ?: run {
                analytics.logEvent("attribution_error", extra1 = "[AttributionManager][RunAttribution] json=null")
                return
            }

        val data = try {
            val type = object : TypeToken<AttributionResponseData>() {}.type
            ServiceLocator.gson.fromJson<AttributionResponseData>(json, type)
                ?: throw IllegalArgumentException("Failed to deserialize json")
        } catch (error: Throwable) {
            logger.exception("[AttributionManager][deserializeData]", error)
            analytics.logEvent("sk_exception", extra1 = "[AttributionManager][deserializeData]", extra2 = error.message)
            reporter.recordException(error)
            null
        }

        if (data == null) {
            analytics.logEvent("attribution_error", extra1 = "[AttributionManager][RunAttribution] data=null")
            return
        }

        selectedAttribution = data.attribution

        // Any other provider is only logged and tracked; nothing is started that the wait loop
        // at the end could hear from, so it does not run.
        if (selectedAttribution != "adjust") {
            logger.log("SayKit: Attribution is not selected. Name: $selectedAttribution")
            analytics.logEvent("attribution_error", extra1 = "Attribution is not selected. Name: $selectedAttribution")
            return
        } else {
            attributionSource.setToken(data.attributionToken)

            val config = ServiceLocator.localConfig.config
            // The delegate is set up only when an attribution feature is on, no launch has been
            // recorded and the first-start counter is zero. For example, launchCount 0, counter 0
            // and enableSmartInterstitials true set it up, and the counter then becomes 1, so it
            // happens once.
            val canAttribute = config.attributionConfigUpdate || config.enableSmartInterstitials
            val isFirstLaunch = ServiceLocator.storage.isFirstStart
            val isFirstStart = SharedPrefs.getInt(firstStartKey) == 0
            val shouldSetUpDelegate = canAttribute && isFirstLaunch && isFirstStart

            // A snapshot is saved only when none is stored or the stored one fails to parse.
            if (current() == null) {
                saveAttributionData()
            }

            if (shouldSetUpDelegate) {
                SharedPrefs.setInt(firstStartKey, 1)
                withContextSafe(ServiceLocator.coroutineContexts.io) {
                    attributionSource.setUpDelegate()
                }
                logger.log("SayKit: Attribution: Delegate set up.")
            }

            analytics.logEvent("attribution", extra1 = "adjust")
            logger.log("SayKit: AttributionManager adjust selected.")
            // The source is started on the main dispatcher, after the delegate setup above.
            withContextSafe(ServiceLocator.coroutineContexts.main) {
                attributionSource.start()
            }
        }

        // The polling loop runs on the background dispatcher once Adjust has started.
        withContextSafe(ServiceLocator.coroutineContexts.io) {
            waitForAdjustAttribution()
        }
    }

    /**
     * Returns null when nothing is stored or the stored JSON fails to parse; a parse failure is
     * logged, tracked and recorded.
     */
    fun current(): AttributionData? {
        val json = ServiceLocator.storage.attributionData
        return json?.let {
            try {
                val type = object : TypeToken<AttributionData>() {}.type
                ServiceLocator.gson.fromJson<AttributionData>(it, type)
                    ?: throw IllegalArgumentException("Failed to deserialize json")
            } catch (error: Throwable) {
                logger.exception("[AttributionManager][deserializeDataModel]", error)
                analytics.logEvent("sk_exception", extra1 = "[AttributionManager][deserializeDataModel]", extra2 = error.message)
                reporter.recordException(error)
                null
            }
        }
    }

    /**
     * Nullable Adjust fields are stored as empty strings; when no attribution is available yet,
     * nothing is written.
     */
    suspend fun saveAttributionData() {
        val adjustData = attributionSource.fetch() ?: return
        val attributionDataModel = AttributionData(
            network = adjustData.network.orEmpty(),
            campaign = adjustData.campaign.orEmpty(),
            adgroup = adjustData.adgroup.orEmpty(),
            creative = adjustData.creative.orEmpty(),
            clickLabel = adjustData.clickLabel.orEmpty(),
            trackerToken = adjustData.trackerToken.orEmpty(),
            trackerName = adjustData.trackerName.orEmpty(),
            fbInstallReferrer = adjustData.fbInstallReferrer.orEmpty()
        )
        val json = JsonSerializer.toJson(attributionDataModel, object : TypeToken<AttributionData>() {}.type)
        ServiceLocator.storage.attributionData = json
    }

    /**
     * Returns the response body, or null on any failure. Every failure is logged and tracked, but
     * only NetworkError instances are passed to reporter.recordException.
     */
    fun postJsonToNetwork(timeout: Duration, json: String, url: HttpUrl): String? {
        val tag = "[AttributionManager][postJsonToNetwork] url=$url"
        logger.debug(tag)

        return try {
            ServiceLocator.networkClient.post(timeout, json, url).body?.use { it.readUtf8() }
        } catch (error: Throwable) {
            logger.exception(tag, error)
            analytics.logEvent("sk_exception", extra1 = tag, extra2 = error.message)
            if (error is NetworkError) {
                reporter.recordException(error)
            }
            null
        }
    }

    suspend fun readFile(name: String): String? {
        return try {
            withContext(ServiceLocator.coroutineContexts.io) {
                ServiceLocator.application.assets.open(name).bufferedReader().use { it.readText() }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            logger.exception("[AttributionManager][readFile]", error)
            analytics.logEvent("sk_exception", extra1 = "[AttributionManager][readFile]", extra2 = error.message)
            reporter.recordException(error)
            null
        }
    }

    /**
     * Events are forwarded only when Adjust was selected, with the transaction ID used as the
     * order ID.
     */
    fun trackRevenue(revenue: Float, eventToken: String, currency: String, transactionId: String) {
        if (selectedAttribution != "adjust") {
            return
        }

        val adjustEvent = AdjustEvent(eventToken).apply {
            setOrderId(transactionId)
            // The Float revenue is widened to Double to match the Adjust call.
            setRevenue(revenue.toDouble(), currency)
        }
        Adjust.trackEvent(adjustEvent)
    }

    /**
     * Asks Adjust for its ID up to maxAttempts times and waits retryDelay after each null or empty
     * answer. The first non-empty ID is tracked once and ends the loop. If every answer is empty
     * nothing is tracked, and a maxAttempts of zero or less makes no request.
     */
    suspend fun waitForAdid(maxAttempts: Int, retryDelay: Duration) {
        for (i in 0 until maxAttempts) {
            // Turns the callback call into a suspending one; the coroutine resumes when Adjust
            // invokes the callback.
            val adid = suspendCancellableCoroutine<String?> { continuation ->
                Adjust.getAdid { adid ->
                    continuation.resume(adid)
                }
            }

            if (!adid.isNullOrEmpty()) {
                analytics.logEvent("adjust_id", extra1 = adid)
                return
            }

            delay(retryDelay)
        }
    }
}

/** withContext that logs and drops any failure but cancellation, so the attribution run goes on. */
private suspend fun withContextSafe(context: CoroutineContext, block: suspend () -> Unit) {
    try {
        withContext(context) { block() }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        ServiceLocator.logger.exception("[AttributionManager][withContextSafe]", error)
    }
}
