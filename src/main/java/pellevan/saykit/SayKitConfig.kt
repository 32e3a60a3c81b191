package pellevan.saykit

/**
 * The settings the game passes at init; SayKitBridge builds it from the game's JSON config. The
 * SDK keeps it in LocalConfigImpl. A negative overrideAnalyticSegment means no override.
 */
class SayKitConfig(
    val attributionConfigUpdate: Boolean = false,
    val customNotificationRequest: Boolean = false,
    val disableAutoBanner: Boolean = false,
    val disableAutoBannerTimeouts: Boolean = false,
    val disableBanner: Boolean = false,
    val disableInterstitial: Boolean = false,
    val enableSmartInterstitials: Boolean = false,
    val overrideAnalyticSegment: Int = -1,
    val disablePurchaseValidation: Boolean = false,
    val disableBilling: Boolean = false,
)
