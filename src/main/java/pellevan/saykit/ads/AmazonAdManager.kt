/*
 * Asks Amazon APS, through the DTB provider, for a bid on a banner, rewarded or interstitial slot,
 * and logs and reports each answer before handing it back.
 */
package pellevan.saykit.ads

import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdSize
import pellevan.saykit.internal.SdkLoggerImpl
import pellevan.saykit.internal.ServiceLocator

/**
 * Each of the three load methods follows the same path: it builds a DTBAdSize, waits on
 * DtbProvider.load with adNetworkInfo, logs the outcome, sends an analytics event and returns the
 * same BidResult.
 */
internal class AmazonAdManager(
    val dependencies: ServiceLocator,
) {
    private fun dtbProvider() = DtbProvider
    private fun logger() = dependencies.logger
    /**
     * Gives the logger an info call that forwards to plain log, so success messages go through log
     * while failures go through error.
     */
    private fun SdkLoggerImpl.info(message: String) = log(message)
    /**
     * The text goes out as extra1 and may be null, for instance when a successful response has no
     * impression URL.
     */
    private fun send(event: String, text: String?) = dependencies.eventSender.logEvent(event, extra1 = text)

    /**
     * This must be assigned before any load method runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adNetworkInfo: DTBAdNetworkInfo

    suspend fun loadBanner(width: Int, height: Int, slot: String): BidResult {
        // The caller chooses the banner dimensions, for example 320 by 50, and the slot.
        val adSize = DTBAdSize(width, height, slot)

        val dtbResult = dtbProvider().load(adSize, adNetworkInfo)

        // Logging and analytics are side effects only. The result is returned unchanged, so
        // callers still handle BidError themselves.
        when (dtbResult) {
            is BidError -> {
                val adError = dtbResult.adError()
                logger().error("[AdAmazonManager][loadBanner][Error] code=${adError.code}, message=${adError.message}")
                send("aps_banner_error", text = adError.message)
            }
            is BidSuccess -> {
                logger().info("[AdAmazonManager][loadBanner][Success]")
                // On success the event carries the response's impression URL instead of a message.
                send("aps_banner_loaded", text = dtbResult.response().impressionUrl)
            }
        }

        return dtbResult
    }

    suspend fun loadRewarded(slot: String): BidResult {
        // Rewarded requests always ask for a 320 by 480 video size, whatever the caller's screen.
        val adSize = DTBAdSize.DTBVideo(320, 480, slot)

        val dtbResult = dtbProvider().load(adSize, adNetworkInfo)

        when (dtbResult) {
            is BidError -> {
                val adError = dtbResult.adError()
                logger().error("[AdAmazonManager][loadRewarded][Error] code=${adError.code}, message=${adError.message}")
                send("aps_rewarded_error", text = adError.message)
            }
            is BidSuccess -> {
                logger().info("[AdAmazonManager][loadRewarded][Success]")
                send("aps_rewarded_loaded", text = dtbResult.response().impressionUrl)
            }
        }

        return dtbResult
    }

    suspend fun loadInterstitial(slot: String): BidResult {
        // The interstitial size takes only the slot, so this call passes no dimensions.
        val adSize = DTBAdSize.DTBInterstitialAdSize(slot)

        val dtbResult = dtbProvider().load(adSize, adNetworkInfo)

        when (dtbResult) {
            is BidError -> {
                val adError = dtbResult.adError()
                logger().error("[AdAmazonManager][loadInterstitial][Error] code=${adError.code}, message=${adError.message}")
                send("aps_interstitial_error", text = adError.message)
            }
            is BidSuccess -> {
                logger().info("[AdAmazonManager][loadInterstitial][Success]")
                send("aps_interstitial_loaded", text = dtbResult.response().impressionUrl)
            }
        }

        return dtbResult
    }
}
