/*
 * Coordinates install attribution. runAttribution reads a bundled settings file to choose the
 * provider. When that provider is "adjust", it saves an attribution snapshot, may set up the
 * delegate and starts the source. It then polls in waitForAdjustAttribution until an attribution
 * is accepted. Each fetched attribution goes to analytics, to smart-interstitial new-user
 * detection and to a remote endpoint, whose reply can ask for a config reload or a delayed retry.
 * The mutable fields are shared between these methods and decide when polling stops.
 */
package pellevan.saykit.ads

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustEvent
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import pellevan.saykit.util.NetworkError
import pellevan.shared.util.orEmpty
import pellevan.shared.util.trimOrNullIfBlank
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

internal object AttributionManager {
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
    val logger: Logger by ServiceLocator.logger

    val attributionSource: AttributionRepository by ServiceLocator.attributionSource
    fun attributionSource(): AttributionRepository = attributionSource

    val analytics by ServiceLocator.analytics

    /**
     * Seconds the server asked to wait; the wait loop sleeps that long once and then resets it to
     * zero.
     */
    var adjustAttributionRetryCount = 0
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
        val requestCount = AttributionCounter.get(requestCountKey) + 1
        AttributionCounter.put(requestCountKey, requestCount)

        val attributionUrl: HttpUrl = ServiceLocator.attributionEndpoint.value.url()
        val attributionJson = ServiceLocator.attributionPayloadBuilder.value.buildPayload(attributionData, requestCount)
        val responseJson = postJsonToNetwork(5.seconds, attributionJson, attributionUrl) ?: return

        val response = try {
            LogTags.log("Attribution: $responseJson")
            GsonHolder.fromJson(responseJson, object : TypeToken<AttributionResponse>() {}.type) as AttributionResponse?
        } catch (error: Throwable) {
            LogTags.log("Attribution: error: ${error.message}")
            null
        }

        if (response == null) return

        // A retry of 4 makes the wait loop sleep 4 seconds before its next fetch; zero or negative
        // ends the loop.
        adjustAttributionRetryCount = response.retry
        if (response.retry <= 0) {
            attributionReceived = true
        }

        // A reload also ends the wait loop, even when retry was positive.
        if (response.reloadConfig == 1) {
            attributionReceived = true
            LogTags.log("Attribution: Reload Config")
            ServiceLocator.configLoader.value.reload()
        } else if (response.success == 0) {
            LogTags.log("Attribution: Error: ${response.error}")
        }
    }

    /**
     * The wait loop calls this for each fetched attribution. Smart-interstitial checks run first;
     * then it either marks attribution as received or passes the data to processAttribution.
     */
    suspend fun onAdjustAttributionChanged(attributionData: AdjustAttribution) {
        LogTags.logger.debug("SayKit: adjustAttributionChangedDelegate.")
        val config = ServiceLocator.configHolder.value.config
        if (config.enableSmartInterstitials) {
            val attributionDataJson = ServiceLocator.attributionPayloadBuilder.value.buildAttributionData(attributionData)

            analytics.trackEvent("sk_adjust_attribution", value = attributionDataJson)

            val network = attributionData.network.orEmpty
            val fbInstallReferrer = attributionData.fbInstallReferrer.trimOrNullIfBlank

            // Users already marked as smart are not evaluated again.
            if (!ServiceLocator.settings.value.isSmartUser) {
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
                    analytics.trackEvent("sk_smart_user", value = payload)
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
            LogTags.log("SayKit: WaitingForAdjustAttribution.")

            if (adjustAttributionRetryCount > 0) {
                LogTags.log("SayKit: WaitingForAdjustAttribution. Skip because of adjustAttributionRetryCount = $adjustAttributionRetryCount")
                delay(adjustAttributionRetryCount.seconds)
                // The reset makes the server's delay apply to one iteration only, not to every
                // pass.
                adjustAttributionRetryCount = 0
            }

            attributionSource().fetch()?.let {
                onAdjustAttributionChanged(it)
                LogTags.log("SayKit: WaitingForAdjustAttribution. Done!")
            }
            delay(1.seconds)
        }
    }

    /**
     * A missing or unparsable settings file ends the run early, and the wait loop is then never
     * started.
     */
    suspend fun runAttribution() {
        LogTags.log("SayKit: AttributionManager RunAttribution")

        val json: String =
            readFile("saykit_attribution_settings.json") ?: run {
                analytics.trackEvent("attribution_error", value = "[AttributionManager][RunAttribution] json=null")
                return
            }

        val data = try {
            val type = object : TypeToken<AttributionResponseData>() {}.type
            GsonHolder.gson.fromJson<AttributionResponseData>(json, type)
                ?: throw IllegalArgumentException("Failed to deserialize json")
        } catch (error: Throwable) {
            logger.error("[AttributionManager][deserializeData]", error)
            analytics.trackEvent("sk_exception", value = "[AttributionManager][deserializeData]", details = error.message)
            ServiceLocator.crashReporter.value.crashlytics.recordException(error)
            null
        }

        if (data == null) {
            analytics.trackEvent("attribution_error", value = "[AttributionManager][RunAttribution] data=null")
            return
        }

        selectedAttribution = data.attribution

        // Any other provider is only logged and tracked; the wait loop at the end still runs.
        if (selectedAttribution != "adjust") {
            LogTags.log("SayKit: Attribution is not selected. Name: $selectedAttribution")
            EventTracker.trackEvent("attribution_error", value = "Attribution is not selected. Name: $selectedAttribution")
        } else {
            attributionSource().setToken(data.attributionToken)

            val config = ServiceLocator.configHolder.value.config
            // The delegate is set up only when an attribution feature is on, no launch has been
            // recorded and the first-start counter is zero. For example, launchCount 0, counter 0
            // and enableSmartInterstitials true set it up, and the counter then becomes 1, so it
            // happens once.
            val canAttribute = config.attributionConfigUpdate || config.enableSmartInterstitials
            val isFirstLaunch = ServiceLocator.settings.value.launchCount == 0
            val isFirstStart = AttributionCounter.get(firstStartKey) == 0
            val shouldSetUpDelegate = canAttribute && isFirstLaunch && isFirstStart

            // A snapshot is saved only when none is stored or the stored one fails to parse.
            if (loadSavedAttribution() == null) {
                saveAttributionData()
            }

            if (shouldSetUpDelegate) {
                AttributionCounter.put(firstStartKey, 1)
                withContextSafe(ServiceLocator.dispatchers.value.io) {
                    attributionSource().setUpDelegate()
                }
                LogTags.log("SayKit: Attribution: Delegate set up.")
            }

            EventTracker.trackEvent("attribution", value = "adjust")
            LogTags.log("SayKit: AttributionManager adjust selected.")
            // The source is started on the main dispatcher, after the delegate setup above.
            withContextSafe(ServiceLocator.dispatchers.value.main) {
                attributionSource().start()
            }
        }

        // Both branches reach this point, so the polling loop runs on the background dispatcher
        // whatever provider was selected.
        withContextSafe(ServiceLocator.dispatchers.value.background) {
            waitForAdjustAttribution()
        }
    }

    /**
     * Returns null when nothing is stored or the stored JSON fails to parse; a parse failure is
     * logged, tracked and recorded.
     */
    fun loadSavedAttribution(): AttributionData? {
        val json = ServiceLocator.settings.value.attributionData
        return json?.let {
            try {
                val type = object : TypeToken<AttributionData>() {}.type
                GsonHolder.gson.fromJson<AttributionData>(it, type)
                    ?: throw IllegalArgumentException("Failed to deserialize json")
            } catch (error: Throwable) {
                logger.error("[AttributionManager][deserializeDataModel]", error)
                analytics.trackEvent("sk_exception", value = "[AttributionManager][deserializeDataModel]", details = error.message)
                ServiceLocator.crashReporter.value.crashlytics.recordException(error)
                null
            }
        }
    }

    /**
     * Nullable Adjust fields are stored as empty strings; when no attribution is available yet,
     * nothing is written.
     */
    suspend fun saveAttributionData() {
        val adjustData = attributionSource().fetch() ?: return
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
        val json = GsonHolder.toJson(attributionDataModel, object : TypeToken<AttributionData>() {}.type)
        ServiceLocator.settings.value.attributionData = json
    }

    /**
     * Returns the response body, or null on any failure. Every failure is logged and tracked, but
     * only NetworkError instances are passed to crashReporter.report.
     */
    fun postJsonToNetwork(timeout: Duration, json: String, url: HttpUrl): String? {
        val tag = "[AttributionManager][postJsonToNetwork] url=$url"
        logger.debug(tag)

        return try {
            ServiceLocator.networkClient.value.post(timeout, json, url).read()
        } catch (error: Throwable) {
            logger.error(tag, error)
            analytics.trackEvent("sk_exception", value = tag, details = error.message)
            if (error is NetworkError) {
                ServiceLocator.crashReporter.value.report(error)
            }
            null
        }
    }

    suspend fun readFile(name: String): String? {
        return try {
            ServiceLocator.fileReader.value.read(name)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            logger.error("[AttributionManager][readFile]", error)
            analytics.trackEvent("sk_exception", value = "[AttributionManager][readFile]", details = error.message)
            ServiceLocator.crashReporter.value.crashlytics.recordException(error)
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
                EventTracker.trackEvent("adjust_id", value = adid)
                return
            }

            delay(retryDelay)
        }
    }
}
