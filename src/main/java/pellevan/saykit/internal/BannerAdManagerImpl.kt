/*
 * Controls when the banner becomes visible and reports each banner impression. awaitShowTimeout
 * holds back a pending show until the app has run for minShowTimeout and ads are enabled, then
 * calls show. show checks the remote-disable, premium, enabled and timeout gates before marking
 * the banner ad manager visible. sendImpression builds the ad params and tracks either a premium
 * or a regular impression, with the no-fill duration for regular ones. It then resets the no-fill
 * start and emits the displayed and shown events. load puts the banner layout to work on the
 * configured ad units and sends each impression it reports here.
 */
package pellevan.saykit.internal

import com.applovin.mediation.MaxAd
import com.google.gson.JsonObject

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.time.Duration

import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData
import pellevan.saykit.SayKitAdShownData
import pellevan.saykit.SayKitConfig
import pellevan.saykit.ads.AdParams
import pellevan.saykit.ads.AdUnitType
import pellevan.saykit.ads.BannerImpressionEvent
import pellevan.saykit.ads.BannerType

class BannerAdManagerImpl(
    val dependencies: ServiceLocator,
) {

    val displayedFlow = MutableSharedFlow<SayKitAdDisplayedData>()
    val impressionEvents = MutableSharedFlow<BannerImpressionEvent>()
    val shownFlow = MutableSharedFlow<SayKitAdShownData>()
    val revenuePaidFlow: Flow<SayKitAdRevenuePaidData>
        get() = dependencies.bannerLayout.revenuePaidFlow

    private var pendingShow: Boolean = true
    var minRefreshTime: Duration = Duration.ZERO
    private var minShowTimeout: Duration = Duration.ZERO
    var lastShown: Duration = Duration.ZERO

    // Starts the banner layout on the remote config's ad units, then shows the banner on its own
    // unless the game shows it itself
    suspend fun load(config: SayKitConfig) {
        impressionEvents
            .onEach { sendImpression(it) }
            .launchIn(dependencies.coroutineScopeLogic)
        dependencies.bannerLayout.initIfNeeded(
            null,
            null,
            emptyList(),
            dependencies.remoteConfigManager.config.ads_settings.banner_ad_unit_ids,
        )
        if (!config.disableAutoBanner) {
            awaitShowTimeout()
        }
    }

    // Waits for the minimum show delay and for ads to become enabled, then shows a pending banner
    suspend fun awaitShowTimeout() {
        // When auto timeouts are disabled, both the delay and the wait for enabled ads are
        // skipped. For example, with minShowTimeout at 10s and elapsed at 3s, this waits 7s.
        if (!dependencies.localConfig.config.disableAutoBannerTimeouts) {
            val elapsed = dependencies.timeDiffer.getDiff(dependencies.appLoadTimer.startedAt)
            if (elapsed < minShowTimeout) {
                delay(minShowTimeout - elapsed)
            }

            // Suspends until isEnabled holds true, and returns at once if it already does.
            (dependencies.adManager as AdManagerImpl).started.first { it }
        }

        if (pendingShow) {
            show()
        }
    }

    fun show() {
        // Set before the gates, so a call that returns early still leaves a show pending for
        // awaitShowTimeout to retry.
        pendingShow = true
        if (dependencies.remoteConfigManager.config.ads_settings.banner_disabled == 1) return
        if ((dependencies.premiumManager as PremiumManagerImpl).premiums.value) return
        if (!(dependencies.adManager as AdManagerImpl).started.value) return

        // Uses the same check as awaitShowTimeout, so a show called before minShowTimeout has
        // passed does nothing.
        if (!dependencies.localConfig.config.disableAutoBannerTimeouts &&
            dependencies.timeDiffer.getDiff(dependencies.appLoadTimer.startedAt) < minShowTimeout) return

        val bannerAdManager = dependencies.bannerLayout
        bannerAdManager.dependencies.logger.log("[AdBannerManager][show]")
        bannerAdManager.isVisible.value = true
    }

    fun hide() {
        pendingShow = false
        val bannerAdManager = dependencies.bannerLayout
        bannerAdManager.dependencies.logger.log("[AdBannerManager][hide]")
        bannerAdManager.isVisible.value = false
    }

    fun serializeDoubles(list: List<Double>): String? {
        // Failures are reported and tracked as sk_exception, and the method returns null instead
        // of throwing.
        return try {
            dependencies.gson.toJson(list)
        } catch (t: Throwable) {
            dependencies.crashlytics.crashlytics.recordException(t)
            dependencies.eventSender.logEvent(
                "sk_exception",
                extra1 = "[AdManagerBanner][serializeListOfDoubles] list=$list",
                extra2 = t.message,
            )
            null
        }
    }

    suspend fun sendImpression(event: BannerImpressionEvent) {
        val ad = event.ad

        val params = buildLoadParams(
            ad = ad,
            type = event.type,
            floor = event.floor,
            floorIndex = event.floorIndex,
            floorCoef = event.floorCoef,
            bidding = event.bidding,
        )
        // For premium users the impression is tracked under its own event and the banner is
        // hidden, matching the premium gate in show.
        if ((dependencies.premiumManager as PremiumManagerImpl).premiums.value) {
            dependencies.eventSender.logEvent(
                "banner_premium_imp",
                extra1 = params,
                extra2 = event.type.value,
            )
            val bannerAdManager = dependencies.bannerLayout
            bannerAdManager.dependencies.logger.log("[AdBannerManager][hide]")
            bannerAdManager.isVisible.value = false
        } else {
            val noFillTracker = dependencies.bannerNoFillTracker
            // When the remote flag disables no-fill events, noFillSeconds is reported as zero.
            // Otherwise it is the whole seconds since no-fill began, so 12.7s reports as 12.
            val noFillStart = if (
                noFillTracker.dependencies.remoteConfigManager.config.runtime.disable_no_fill_events == 1
            ) {
                null
            } else {
                noFillTracker.noFillTime
            }
            val timeSinceLastFilled = if (noFillStart != null) {
                noFillTracker.dependencies.timeDiffer.getDiff(noFillStart)
            } else {
                Duration.ZERO
            }
            dependencies.eventSender.logEvent(
                "banner_imp",
                int1 = event.showDelay.inWholeSeconds,
                int2 = timeSinceLastFilled.inWholeSeconds,
                extra1 = params,
                extra2 = event.type.value,
            )
        }
        // Runs on both branches, so the next no-fill period is measured from a fresh start.
        val tracker = dependencies.bannerNoFillTracker
        tracker.dependencies.logger.log("[AdBannerNoFillTracker][resetTime]")
        tracker.noFillTime = null

        displayedFlow.emitSafely(
            SayKitAdDisplayedData(
                ad.revenue,
                ad.adUnitId,
                ad.networkName,
                ad.creativeId,
            )
        )
        shownFlow.emitSafely(
            SayKitAdShownData(
                dependencies.currentDateTime.value,
                ad.networkName,
                ad.creativeId,
            )
        )
    }

    companion object {
        /**
         * Null arguments are left out of the JSON, and type is added only when its value is
         * non-null.
         */
        fun buildExtrasJson(
            adUnitId: String?,
            type: BannerType,
            floor: Float?,
            floorIndex: Int?,
            floorCoef: Float?,
        ): String = JsonObject().apply {
            adUnitId?.let { addProperty("ad_unit_id", it) }
            type.value?.let { addProperty("type", it) }
            floor?.let { addProperty("floor", it) }
            floorIndex?.let { addProperty("floor_index", it) }
            floorCoef?.let { addProperty("banner_floor_coef", it) }
        }.toString()

        fun buildLoadParams(
            ad: MaxAd,
            type: BannerType,
            floor: Float?,
            floorIndex: Int?,
            floorCoef: Float?,
            bidding: Boolean,
        ) = AdParams
            .build(
                ad = ad,
                floor = floor,
                floorIndex = floorIndex,
                bannerFloorCoef = floorCoef,
                bidding = bidding,
                floorType = when (type) {
                    // The bidding banner and native types report FloorType.Floor, and every other
                    // type reports Default.
                    BannerType.BannerBidding,
                    BannerType.NativeBidding,
                        -> AdUnitType.Floor

                    else -> AdUnitType.Default
                },
            )
            .toString()
    }
}
