/*
 * Exposes the SayKit SDK to a Unity or Java caller as static methods and passes SDK events back
 * through one listener. Incoming calls take primitives and JSON strings, convert them with Gson or
 * org.json where needed, and forward them to SayKit; most tracking calls set the game context
 * first. Outgoing events come from callbacks and flows registered in the object's initializer.
 * They are serialized to strings and handed to whatever SayKitBridgeCallback was last passed to
 * setCallback; while that is null, they are dropped. Suspending SDK calls and flow collectors run
 * in one unconfined coroutine scope.
 */
package pellevan.bridge.unity

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONObject
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData
import pellevan.saykit.SayKitAdShownData
import pellevan.saykit.SayKitConfig
import pellevan.saykit.SayKitInitState
import pellevan.saykit.SayKitInterstitialClosedCallback
import pellevan.saykit.SayKitItemSourceType
import pellevan.saykit.SayKitRewardedClosedCallback
import pellevan.saykit.SayKitSayCatalogShownCallback

/**
 * Static entry point for the Unity side.
 * @JvmStatic methods are callable as SayKitBridge.method() from Java without the INSTANCE receiver.
 */
object SayKitBridge {

    /**
     * The single outbound listener, read at the moment each event fires rather than captured at
     * registration, so setCallback can swap it at any time; every use goes through a safe call, so
     * a null listener turns events into no-ops.
     */
    private var bridgeCallback: SayKitBridgeCallback? = null

    /**
     * Unconfined means a launched coroutine starts running at once in the calling thread and,
     * after a suspension, resumes in whatever thread the suspending call resumes on. Both the flow
     * collectors started in init and the fire-and-forget commands below use it, and the shown code
     * never cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    /**
     * Kept as one shared instance that each showInterstitial call passes to the SDK; it looks up
     * bridgeCallback only when the close happens, so a listener set after the ad was shown still
     * gets the event.
     */
    private val interstitialClosedCallback = SayKitInterstitialClosedCallback {
        bridgeCallback?.onInterstitialClosed()
    }
    /**
     * The rewarded close argument is passed to the listener unchanged; showRewarded hands this
     * same instance to every call.
     */
    private val rewardedClosedCallback = SayKitRewardedClosedCallback {
        bridgeCallback?.onRewardedClosed(it)
    }
    /**
     * Shared instance handed to SayCatalogue.show; it forwards the SDK's argument unchanged to the
     * current listener.
     */
    private val sayCatalogueShownCallback = SayKitSayCatalogShownCallback {
        bridgeCallback?.onSayCatalogueShown(it)
    }

    /**
     * Kotlin runs an object's initializer once, on first access to SayKitBridge, so these
     * registrations happen when Unity makes its first call of any kind, setCallback included.
     * Events from before that point do not go through these callbacks.
     */
    init {
        // Only the state's number and progress cross the bridge; the same pair can be polled with
        // getInitStateNumber and getInitStateProgress.
        SayKit.Callbacks.setInitStateChangedCallback { state ->
            bridgeCallback?.onInitStateChanged(state.number, state.progress)
        }
        SayKit.Callbacks.setNotificationTokenReceivedCallback { token ->
            bridgeCallback?.onNotificationTokenReceived(token)
        }
        // The SDK's argument is ignored; the listener instead gets SayKit.remoteConfigPath, read
        // at the moment the update fires.
        SayKit.Callbacks.setRemoteConfigUpdatedCallback {
            bridgeCallback?.onRemoteConfigUpdated(SayKit.remoteConfigPath)
        }
        SayKit.Callbacks.setDeepLinkReceivedCallback { link ->
            bridgeCallback?.onDeepLinkReceived(link)
        }
        // Gets only a signal with no data; the caller is expected to fetch details through
        // getNonConfirmedProducts.
        SayKit.Purchases.setOnNonConfirmedPurchaseReceived {
            bridgeCallback?.onNonConfirmedPurchaseReceived()
        }
        // Offerwall reward data is forwarded as received, with no conversion.
        SayKit.Callbacks.setOfferwallRewardReceivedCallback { data ->
            bridgeCallback?.onOfferwallRewardReceived(data)
        }
        // Each of the nine ad flows gets its own collector via launchIn. The string literal
        // becomes the type argument Unity receives, so banner, interstitial and rewarded events
        // share the same three handler methods.
        SayKit.bannerDisplayedFlow
            .onEach { onAdDisplayed(it, "banner") }
            .launchIn(scope)
        SayKit.bannerRevenuePaidFlow
            .onEach { onAdRevenuePaid(it, "banner") }
            .launchIn(scope)
        SayKit.bannerShownFlow
            .onEach { onAdShown(it, "banner") }
            .launchIn(scope)
        // Same pattern as the banner flows, tagged "interstitial".
        SayKit.interstitialDisplayedFlow
            .onEach { onAdDisplayed(it, "interstitial") }
            .launchIn(scope)
        SayKit.interstitialRevenuePaidFlow
            .onEach { onAdRevenuePaid(it, "interstitial") }
            .launchIn(scope)
        SayKit.interstitialShownFlow
            .onEach { onAdShown(it, "interstitial") }
            .launchIn(scope)
        // Same pattern again, tagged "rewarded".
        SayKit.rewardedDisplayedFlow
            .onEach { onAdDisplayed(it, "rewarded") }
            .launchIn(scope)
        SayKit.rewardedRevenuePaidFlow
            .onEach { onAdRevenuePaid(it, "rewarded") }
            .launchIn(scope)
        SayKit.rewardedShownFlow
            .onEach { onAdShown(it, "rewarded") }
            .launchIn(scope)
        // Each emitted path collection is turned into a JSON array string before it crosses the
        // bridge; for paths "a" and "b" the listener receives ["a","b"], and an empty collection
        // gives [].
        SayKit.localizationPaths
            .map { paths -> JsonArray().apply { for (path in paths) add(path) }.toString() }
            .onEach { onLocalizationsUpdated(it) }
            .launchIn(scope)
    }

    // region Ad events

    private fun onAdDisplayed(data: SayKitAdDisplayedData, type: String) {
        val json = data.toJsonString()
        // An exception thrown inside onEach would end that flow's collector and silence all later
        // events of this kind. Catching it here keeps the collector alive, and the failure is
        // reported to Crashlytics and as an sk_exception event instead.
        try {
            bridgeCallback?.onAdDisplayed(type, json)
        } catch (e: Throwable) {
            SayKit.logCrashlyticsException(e)
            SayKit.trackEvent("sk_exception", extra1 = "[SayKitBridge][onAdDisplayed]", extra2 = e.message)
        }
    }

    private fun onAdRevenuePaid(data: SayKitAdRevenuePaidData, type: String) {
        // Builds a flat object with fixed keys; revenue 0.5, ad unit "u1" and placement "p1" give
        // {"Amount":0.5,"ID":"u1","SubID":"p1"}.
        val json = JsonObject().apply {
            addProperty("Amount", data.revenue)
            addProperty("ID", data.adUnitId)
            addProperty("SubID", data.networkPlacement)
        }.toString()
        // The same catch-and-report rule as onAdDisplayed applies, for the same reason: the
        // revenue flow's collector must survive a failing listener.
        try {
            bridgeCallback?.onAdRevenuePaid(type, json)
        } catch (e: Throwable) {
            SayKit.logCrashlyticsException(e)
            SayKit.trackEvent("sk_exception", extra1 = "[SayKitBridge][onAdRevenuePaid]", extra2 = e.message)
        }
    }

    /**
     * A null creativeId is sent as an empty string, so Unity always receives four non-null values:
     * type, time, network name and creative.
     */
    private fun onAdShown(data: SayKitAdShownData, type: String) {
        try {
            bridgeCallback?.onAdShown(type, data.time, data.networkName, data.creativeId ?: "")
        } catch (e: Throwable) {
            SayKit.logCrashlyticsException(e)
            SayKit.trackEvent("sk_exception", extra1 = "[SayKitBridge][onAdShown]", extra2 = e.message)
        }
    }

    /**
     * Unlike the ad handlers, a failure here is only logged to Crashlytics and no sk_exception
     * event is tracked; the payload is embedded in the message, and the cause is kept.
     */
    private fun onLocalizationsUpdated(json: String) {
        try {
            bridgeCallback?.onLocalizationsUpdated(json)
        } catch (e: Throwable) {
            SayKit.logCrashlyticsException(Exception("[SayKitBridge][onLocalizationsUpdated] json=$json", e))
        }
    }

    // endregion

    // region Pre-init

    @JvmStatic fun isInitialized(): Boolean =
        SayKit.initState == SayKitInitState.Done

    /**
     * Each config field falls back to a default only when its key is absent: booleans default to
     * false, disableBilling defaults to true and overrideAnalyticSegment to -1. So "{}" yields
     * billing disabled, segment -1 and everything else false. A configJson that is not a JSON
     * object makes asJsonObject throw before SayKit is called.
     */
    @JvmStatic
    fun initIfNeeded(configJson: String, environmentParams: String) {
        val config = JsonParser.parseString(configJson).asJsonObject
        SayKit.initIfNeeded(
            SayKitConfig(
                attributionConfigUpdate = config.get("attributionConfigUpdate")?.asBoolean ?: false,
                customNotificationRequest = config.get("customNotificationRequest")?.asBoolean ?: false,
                disableAutoBanner = config.get("disableAutoBanner")?.asBoolean ?: false,
                disableAutoBannerTimeouts = config.get("disableAutoBannerTimeouts")?.asBoolean ?: false,
                disableBanner = config.get("disableBanner")?.asBoolean ?: false,
                disableInterstitial = config.get("disableInterstitial")?.asBoolean ?: false,
                enableSmartInterstitials = config.get("enableSmartInterstitials")?.asBoolean ?: false,
                overrideAnalyticSegment = config.get("overrideAnalyticSegment")?.asInt ?: -1,
                disablePurchaseValidation = config.get("disablePurchaseValidation")?.asBoolean ?: false,
                disableBilling = config.get("disableBilling")?.asBoolean ?: true,
            ),
            environmentParams,
        )
    }

    // endregion

    // region Getters

    @JvmStatic fun getAppVersionCode(): Int = SayKit.Version.App.code
    @JvmStatic fun getAppVersionFullName(): String = SayKit.Version.App.Name.full
    @JvmStatic fun getAppVersionOriginalName(): String = SayKit.Version.App.Name.original
    /**
     * Returns a JSON object with status (the status's text), campaign and creative, in that key
     * order.
     */
    @JvmStatic fun getAttributionData(): String {
        val attributionData = SayKit.getAttributionData()
        return JsonObject().apply {
            addProperty("status", attributionData.status.text)
            addProperty("campaign", attributionData.campaign)
            addProperty("creative", attributionData.creative)
        }.toString()
    }
    @JvmStatic fun getBackgroundBannerSize(): Int = SayKit.backgroundBannerSize
    @JvmStatic fun getCurrentLanguage(): String = SayKit.currentLanguage
    @JvmStatic fun getFreeMemory(): Int = SayKit.freeMemory
    @JvmStatic fun getGdprStatus(): Boolean = SayKit.gdprStatus
    /**
     * Together with getInitStateProgress, this gives a polling alternative to the
     * onInitStateChanged event.
     */
    @JvmStatic fun getInitStateNumber(): Int = SayKit.initState.number
    @JvmStatic fun getInitStateProgress(): Float = SayKit.initState.progress
    @JvmStatic fun getNotificationToken(): String? = SayKit.notificationToken
    @JvmStatic fun getPlayingTime(): Int = SayKit.playingTime
    /**
     * Serialized the same way as localization paths: a JSON array of strings, [] when the list is
     * empty.
     */
    @JvmStatic fun getPrioritizedLanguages(): String {
        val result = JsonArray()
        for (language in SayKit.prioritizedLanguages) { result.add(language) }
        return result.toString()
    }
    @JvmStatic fun getPrivacyPolicyLink(): String? = SayKit.getPrivacyPolicyLink()
    @JvmStatic fun getRateAppStatus(): Boolean = SayKit.rateAppStatus
    @JvmStatic fun getRequestConfigTimestamp(): Int = SayKit.requestConfigTimestamp
    /**
     * Collects all runtime info fields into one JSON object; the keys idfa and idfv carry
     * advertisingId and deviceId, and version carries appVersion.
     */
    @JvmStatic fun getRuntimeInfo(): String {
        val runtimeInfo = SayKit.RuntimeInfo
        return JsonObject().apply {
            addProperty("deviceModel", runtimeInfo.deviceModel)
            addProperty("deviceOs", runtimeInfo.deviceOs)
            addProperty("idfa", runtimeInfo.advertisingId)
            addProperty("idfv", runtimeInfo.deviceId)
            addProperty("language", runtimeInfo.language)
            addProperty("version", runtimeInfo.appVersion)
        }.toString()
    }
    /**
     * These single-field getters read the same values that getRuntimeInfo bundles into JSON.
     */
    @JvmStatic fun getRuntimeInfoAdvertisingId(): String? = SayKit.RuntimeInfo.advertisingId
    @JvmStatic fun getRuntimeInfoAppVersion(): String? = SayKit.RuntimeInfo.appVersion
    @JvmStatic fun getRuntimeInfoDeviceId(): String? = SayKit.RuntimeInfo.deviceId
    @JvmStatic fun getRuntimeInfoDeviceModel(): String? = SayKit.RuntimeInfo.deviceModel
    @JvmStatic fun getRuntimeInfoDeviceOs(): String? = SayKit.RuntimeInfo.deviceOs
    @JvmStatic fun getRuntimeInfoLanguage(): String? = SayKit.RuntimeInfo.language
    @JvmStatic fun getSdkVersionCode(): Int = SayKit.Version.Sdk.code
    @JvmStatic fun getSdkVersionName(): String = SayKit.Version.Sdk.name
    @JvmStatic fun getSessionId(): String? = SayKit.sessionId
    @JvmStatic fun getSubscriptionExpirationTimestamp(): Int = SayKit.Purchases.getSubscriptionExpirationTimestamp()
    @JvmStatic fun getSystemLanguage(): String = SayKit.systemLanguage
    @JvmStatic fun getThermalState(): String = SayKit.Debug.getThermalState()
    @JvmStatic fun getTotalMemory(): Int = SayKit.totalMemory

    /**
     * Unity passes the countdown as whole seconds; 30 becomes a 30-second Duration before the SDK
     * sees it.
     */
    @JvmStatic
    fun isInterstitialAvailable(place: String, countdown: Int): Boolean =
        SayKit.isInterstitialAvailable(place, countdown.toDuration(DurationUnit.SECONDS))

    /**
     * The SDK call is made even with a null callback; the JSON result is then discarded.
     */
    @JvmStatic
    fun getPurchasedProducts(callback: SayKitStringCallback?) {
        SayKit.Purchases.getPurchasedProducts { json ->
            callback?.invoke(json)
        }
    }

    /**
     * Same shape as getPurchasedProducts: the SDK's JSON string is passed through unchanged, or
     * dropped when callback is null.
     */
    @JvmStatic
    fun getNonConfirmedProducts(callback: SayKitStringCallback?) {
        SayKit.Purchases.getNonConfirmedProducts { json ->
            callback?.invoke(json)
        }
    }

    @JvmStatic fun isGdprApplicable(): Boolean = SayKit.isGdprApplicable
    @JvmStatic fun isInPlayAvailable(): Boolean = SayKit.isInPlayAvailable()

    /**
     * Place strings are forwarded unchanged; the shown code gives no meaning to them.
     */
    @JvmStatic
    fun isRewardedAvailable(place: String): Boolean = SayKit.isRewardedAvailable(place)

    @JvmStatic
    fun isRewardedPlacementAvailable(place: String): Boolean = SayKit.isRewardedPlacementAvailable(place)

    // endregion

    // region Facebook

    @JvmStatic fun isFacebookSdkInitialized(): Boolean = SayKit.isFacebookSdkInitialized

    // endregion

    // region Commands

    @JvmStatic
    fun logFacebookEvent(name: String, valueToSum: Float, paramsJson: String?) {
        // Any failure while parsing or converting the params turns into null through runCatching,
        // so malformed JSON still logs the event, just without params; a null paramsJson does the
        // same.
        val params = paramsJson?.let { runCatching { JSONObject(it).toBundle() }.getOrNull() }
        SayKit.logFacebookEvent(name, valueToSum, params)
    }

    @JvmStatic
    fun logFirebaseEvent(name: String, valueToSum: Float, paramsJson: String?) {
        // Same tolerant param handling as logFacebookEvent.
        val params = paramsJson?.let { runCatching { JSONObject(it).toBundle() }.getOrNull() }
        SayKit.logFirebaseEvent(name, valueToSum, params)
    }

    @JvmStatic fun openGooglePlaySubscriptionCenter(productId: String) =
        SayKit.Purchases.openGooglePlaySubscriptionCenter(productId)

    @JvmStatic fun logCrashlytics(message: String) = SayKit.logCrashlytics(message)

    /**
     * Wraps the message in a fresh Throwable, whose stack trace is this bridge call, not Unity's.
     */
    @JvmStatic fun logCrashlyticsException(message: String) =
        SayKit.logCrashlyticsException(Throwable(message))

    @JvmStatic
    fun logCrashlyticsException(message: String, stackTraceJson: String) {
        val throwable = Throwable(message)
        throwable.stackTrace = JsonParser.parseString(stackTraceJson)
            .asJsonArray
            .map { elementJson ->
                val elementObject = elementJson.asJsonObject
                StackTraceElement(
                    elementObject.get("class").asString,
                    elementObject.get("method").asString,
                    elementObject.get("file")?.asString,
                    elementObject.get("line")?.asInt ?: 0,
                )
            }
            .toTypedArray()
        SayKit.logCrashlyticsException(throwable)
    }

    /**
     * The SDK's string is returned to the caller at once, while the success flag arrives later
     * through the listener's onSupportResult, read when the result comes in.
     */
    @JvmStatic fun openSupportPage(extra: String): String = SayKit.openSupportPage(extra) { success ->
        bridgeCallback?.onSupportResult(success)
    }

    @JvmStatic fun removeAllDeliveredNotifications() =
        SayKit.Notifications.removeAllDeliveredNotifications()
    @JvmStatic fun removeAllScheduledNotifications() =
        SayKit.Notifications.removeAllScheduledNotifications()
    @JvmStatic fun removeDeliveredNotification(notificationId: String) =
        SayKit.Notifications.removeDeliveredNotification(notificationId)
    @JvmStatic fun removeScheduledNotification(notificationId: String) =
        SayKit.Notifications.removeScheduledNotification(notificationId)

    /**
     * The request is forwarded as a raw JSON string; this bridge does no parsing of it.
     */
    @JvmStatic fun scheduleNotification(requestJson: String) =
        SayKit.Notifications.scheduleNotification(requestJson)

    /**
     * The product JSON goes in and the SDK's JSON result comes back unchanged; a null callback
     * means the result is dropped.
     */
    @JvmStatic
    fun fetchProducts(productInfosJson: String, callback: SayKitStringCallback?) {
        SayKit.Purchases.fetchProducts(productInfosJson) { json ->
            callback?.invoke(json)
        }
    }

    /**
     * All four purchase arguments are strings forwarded as given, and the result reaches the
     * caller only through callback.
     */
    @JvmStatic
    fun purchaseProduct(
        productInfo: String,
        options: String,
        offer: String,
        placement: String,
        callback: SayKitStringCallback?,
    ) {
        SayKit.Purchases.purchaseProduct(productInfo, options, offer, placement) { json ->
            callback?.invoke(json)
        }
    }

    @JvmStatic
    fun restoreProducts(callback: SayKitStringCallback?) {
        SayKit.Purchases.restoreProducts { json ->
            callback?.invoke(json)
        }
    }

    /**
     * Takes the product details JSON as received, for example from a purchase or non-confirmed
     * products result.
     */
    @JvmStatic fun acceptProduct(productDetailsJson: String) =
        SayKit.Purchases.acceptProduct(productDetailsJson)

    /**
     * Unlike the purchase calls, the result goes to the shared listener's onInAppProductChecked,
     * not to a per-call callback.
     */
    @JvmStatic fun checkInAppProduct(json: String) =
        SayKit.Purchases.checkInAppProduct(json) { result ->
            bridgeCallback?.onInAppProductChecked(result)
        }

    @JvmStatic fun requestLiveServer(name: String, json: String, callback: SayKitBridgeRequestLiveServerCallback?) {
        // A null callback is passed to the SDK as null instead of being wrapped, so the SDK is
        // told no callback exists. A non-null one is adapted through a lambda because the bridge
        // and SDK callback types differ.
        if (callback == null) {
            SayKit.requestLiveServer(name, json, null)
            return
        }
        SayKit.requestLiveServer(name, json) { callback.invoke(it) }
    }

    @JvmStatic fun requestConfigMigration(sourceVersion: String) =
        SayKit.requestConfigMigration(sourceVersion)

    @JvmStatic fun requestNotificationToken() = SayKit.requestNotificationToken()
    /**
     * Returns the SDK's Boolean; the updated config arrives later through onRemoteConfigUpdated.
     */
    @JvmStatic fun requestRemoteConfigUpdate(): Boolean = SayKit.requestRemoteConfigUpdate()

    @JvmStatic fun revokeGdprConsent() = SayKit.revokeGdprConsent()

    @JvmStatic fun setCrashlyticsParam(key: String, value: String) =
        SayKit.setCrashlyticsParam(key, value)
    @JvmStatic fun setExperimentDeviceId(value: String) = SayKit.setExperimentDeviceId(value)
    @JvmStatic fun setFirebaseUID(value: String) = SayKit.setFirebaseUID(value)
    @JvmStatic fun setFirebaseUserProperty(key: String, value: String) =
        SayKit.setFirebaseUserProperty(key, value)
    @JvmStatic fun setGameContext(context: String) = SayKit.setGameContext(context)
    @JvmStatic fun setPlayerId(value: String) = SayKit.setPlayerId(value)

    @JvmStatic fun showCustomRateAppPopup(rate: Int): Boolean = SayKit.showCustomRateAppPopup(rate)
    @JvmStatic fun showRateAppPopup(): Boolean = SayKit.showRateAppPopup()

    @JvmStatic fun trackApplicationLoaded() = SayKit.trackApplicationLoaded()
    @JvmStatic fun trackAvailableMemory() = SayKit.trackAvailableMemory()

    /**
     * Each tracking call from here on sets the game context first, so the context Unity passes is
     * in place when the SDK records the event that follows.
     */
    @JvmStatic fun trackChunkCompleted(params: String, tag: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackChunkCompleted(params, tag)
    }

    @JvmStatic fun trackChunkFailed(params: String, tag: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackChunkFailed(params, tag)
    }

    @JvmStatic fun trackChunkStarted(name: String, number: Int, params: String, tag: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackChunkStarted(name, number, params, tag)
    }

    @JvmStatic fun trackClick(screen: String, element: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackClick(screen, element)
    }

    /**
     * Four numeric params and two extras are forwarded positionally; swapping argument order
     * changes which SDK field each value lands in.
     */
    @JvmStatic
    fun trackEvent(name: String, param1: Long, param2: Long, param3: Long, param4: Long, extra1: String, extra2: String, tag: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackEvent(name, param1, param2, param3, param4, extra1, extra2, tag)
    }

    @JvmStatic fun trackHardIncome(amount: Long, total: Long, place: String, extra: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackHardIncome(amount, total, place, extra)
    }

    @JvmStatic fun trackHardOutcome(amount: Long, total: Long, place: String, extra: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackHardOutcome(amount, total, place, extra)
    }

    /**
     * Unlike most tracking calls, this and the ad and catalogue offer calls set no game context.
     */
    @JvmStatic fun trackInAppOffer(place: String, extra: String) =
        SayKit.Purchases.trackInAppOffer(place, extra)

    /**
     * The integer from Unity is mapped to a SayKitItemSourceType through create before tracking.
     */
    @JvmStatic fun trackItem(name: String, ownedItems: Int, sourceType: Int, paramsJson: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackItem(name, ownedItems, SayKitItemSourceType.create(sourceType), paramsJson)
    }

    /**
     * Same conversion as trackItem; the given ownedItems value is forwarded as is.
     */
    @JvmStatic fun trackItemLoss(name: String, ownedItems: Int, sourceType: Int, paramsJson: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackItemLoss(name, ownedItems, SayKitItemSourceType.create(sourceType), paramsJson)
    }

    @JvmStatic fun trackLevelCompleted(level: Int, score: Long, number: Int, extra1: String, extra2: String, tag: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackLevelCompleted(level, score, number, extra1, extra2, tag)
    }

    @JvmStatic fun trackLevelExtraCompleted(score: Long, number: Int, extra1: String, extra2: String, tag: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackLevelExtraCompleted(score, number, extra1, extra2, tag)
    }

    @JvmStatic fun trackLevelExtraFailed(score: Long, number: Int, extra1: String, extra2: String, tag: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackLevelExtraFailed(score, number, extra1, extra2, tag)
    }

    @JvmStatic fun trackLevelExtraStarted(number: Int, extra1: String, extra2: String, tag: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackLevelExtraStarted(number, extra1, extra2, tag)
    }

    @JvmStatic fun trackLevelFailed(level: Int, score: Long, number: Int, extra1: String, extra2: String, tag: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackLevelFailed(level, score, number, extra1, extra2, tag)
    }

    @JvmStatic fun trackLevelStageCompleted(score: Long, number: Int, extra1: String, extra2: String, tag: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackLevelStageCompleted(score, number, extra1, extra2, tag)
    }

    @JvmStatic fun trackLevelStageFailed(score: Long, number: Int, extra1: String, extra2: String, tag: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackLevelStageFailed(score, number, extra1, extra2, tag)
    }

    @JvmStatic fun trackLevelStageStarted(number: Int, extra1: String, extra2: String, tag: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackLevelStageStarted(number, extra1, extra2, tag)
    }

    @JvmStatic fun trackLevelStarted(level: Int, score: Long, number: Int, extra1: String, extra2: String, tag: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackLevelStarted(level, score, number, extra1, extra2, tag)
    }

    /**
     * Screen views also set the game context first, like the other tracking calls.
     */
    @JvmStatic fun trackScreen(screen: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackScreen(screen)
    }

    @JvmStatic fun trackSoftIncome(amount: Long, total: Long, place: String, extra: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackSoftIncome(amount, total, place, extra)
    }

    @JvmStatic fun trackSoftOutcome(amount: Long, total: Long, place: String, extra: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackSoftOutcome(amount, total, place, extra)
    }

    @JvmStatic fun trackTutorialCompleted(context: String) {
        SayKit.setGameContext(context)
        SayKit.trackTutorialCompleted()
    }

    @JvmStatic fun trackTutorialStep(name: String, step: String, context: String) {
        SayKit.setGameContext(context)
        SayKit.trackTutorialStep(name, step)
    }

    @JvmStatic
    fun overrideTrackLevel(level: Int) = SayKit.Debug.overrideTrackLevel(level)

    /**
     * Returns the SDK's Boolean from the override as is.
     */
    @JvmStatic
    fun overrideSystemLanguage(language: String): Boolean = SayKit.overrideLanguage(language)

    @JvmStatic fun disableLogs() = SayKit.Debug.setLogsEnabled(false)

    /**
     * Suspending SDK calls are launched in the unconfined scope. They run in the caller's thread
     * until their first suspension, and the method returns then, without waiting for the result or
     * reporting it.
     */
    @JvmStatic fun disablePremium() { scope.launch { SayKit.disablePremium() } }
    @JvmStatic fun disablePremium(offerwall: Boolean) { scope.launch { SayKit.disablePremium(offerwall) } }
    @JvmStatic fun enablePremium() { scope.launch { SayKit.enablePremium() } }
    @JvmStatic fun enablePremium(offerwall: Boolean) { scope.launch { SayKit.enablePremium(offerwall) } }
    @JvmStatic fun hideBanner() { scope.launch { SayKit.hideBanner() } }
    @JvmStatic fun hideInPlay() = SayKit.hideInPlay()
    /**
     * Reads the current value of the premiums state without suspending, so it can be called
     * synchronously from Unity.
     */
    @JvmStatic fun isPremium(): Boolean = SayKit.premiums.value
    @JvmStatic fun showBanner() { scope.launch { SayKit.showBanner() } }
    @JvmStatic fun showInPlay(x: Int, y: Int, width: Int, height: Int): Boolean =
        SayKit.showInPlay(x, y, width, height)
    /**
     * The countdown is converted from seconds as in isInterstitialAvailable; the close is reported
     * through the shared interstitialClosedCallback.
     */
    @JvmStatic fun showInterstitial(place: String, countdown: Int): Boolean =
        SayKit.showInterstitial(place, countdown.toDuration(DurationUnit.SECONDS), interstitialClosedCallback)
    @JvmStatic fun showMediationDebugger() { scope.launch { SayKit.Debug.showMediationDebugger() } }
    @JvmStatic fun showOfferwall(placement: String) { scope.launch { SayKit.showOfferwall(placement) } }
    @JvmStatic fun showOfferwall(placement: String, noAds: Boolean) { scope.launch { SayKit.showOfferwall(placement, noAds) } }
    /**
     * The closure is reported through the shared rewardedClosedCallback, and the Boolean comes
     * straight from the SDK.
     */
    @JvmStatic fun showRewarded(place: String): Boolean =
        SayKit.showRewarded(place, rewardedClosedCallback)
    /**
     * A null params string is passed through unchanged; the shown event reaches the listener
     * through sayCatalogueShownCallback.
     */
    @JvmStatic fun showSayCatalogue(placement: String, params: String?) =
        SayKit.NonPublic.SayCatalogue.show(placement, params, sayCatalogueShownCallback)
    /**
     * Launched like the premium and banner commands, so the method returns without waiting for
     * tracking to finish.
     */
    @JvmStatic fun trackInterstitialOffer(place: String, extra: String) {
        scope.launch { SayKit.trackInterstitialOffer(place, extra) }
    }
    @JvmStatic fun trackRewardedOffer(place: String, extra: String) {
        scope.launch { SayKit.trackRewardedOffer(place, extra) }
    }
    @JvmStatic fun trackSayCatalogueOffer(source: String) =
        SayKit.NonPublic.SayCatalogue.trackOffer(source)

    // endregion

    // region Setter

    @JvmStatic
    fun setCallback(callback: SayKitBridgeCallback?) {
        // The initializer's registrations read this field at event time, so no re-registration is
        // needed; passing null detaches the listener, and later events are dropped.
        bridgeCallback = callback
    }

    // endregion
}
