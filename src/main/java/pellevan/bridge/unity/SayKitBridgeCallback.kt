package pellevan.bridge.unity

/**
 * What the game implements (from Unity, as a Java proxy) to hear the SDK's events through
 * SayKitBridge.setCallback. Ad events name their format as type: "banner", "interstitial" or
 * "rewarded"; json payloads are JSON text.
 */
interface SayKitBridgeCallback {
    fun onInterstitialClosed()

    fun onRewardedClosed(rewarded: Boolean)

    fun onSayCatalogueShown(shown: Boolean)

    fun onInitStateChanged(number: Int, progress: Float)

    fun onNotificationTokenReceived(token: String)

    /** path: the file that holds the updated remote config. */
    fun onRemoteConfigUpdated(path: String)

    fun onDeepLinkReceived(link: String)

    fun onNonConfirmedPurchaseReceived()

    fun onOfferwallRewardReceived(data: String)

    fun onAdDisplayed(type: String, json: String)

    fun onAdRevenuePaid(type: String, json: String)

    fun onAdShown(type: String, time: String, networkName: String, creativeId: String)

    /** json: the paths of the localization files, as a JSON array. */
    fun onLocalizationsUpdated(json: String)

    fun onSupportResult(success: Boolean)

    fun onInAppProductChecked(result: String)
}
