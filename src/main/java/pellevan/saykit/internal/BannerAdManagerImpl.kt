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
    private var minRefreshTime: Duration = Duration.ZERO
    private var pendingTimeout: Duration = Duration.ZERO
    val refreshInterval get() = minRefreshTime
    var lastShown: Duration = Duration.ZERO

    private val displayedEvents get() = displayedFlow
    private val shownEvents get() = shownFlow
    private val minShowTimeout get() = pendingTimeout
    private val settings get() = dependencies.localConfig.config
    private fun elapsed() = dependencies.timeDiffer.getDiff(dependencies.appLoadTimer.startedAt)
    private val isEnabled get() = dependencies.adManager.started
    private val remoteConfigProvider get() = dependencies.remoteConfigManager
    private val premiumState get() = this
    private val isPremium get() = (dependencies.premiumManager as PremiumManagerImpl).premiums
    private fun serialize(list: List<Double>) = dependencies.gson.toJson(list)
    private fun report(t: Throwable) = dependencies.crashlytics.crashlytics.recordException(t)
    private fun track(event: String, data: String?, label: String?, showDelay: Long = 0, noFillSeconds: Long = 0) =
        dependencies.eventSender.logEvent(event, int1 = showDelay, int2 = noFillSeconds, extra1 = data, extra2 = label)
    private val noFillTracker get() = dependencies.bannerNoFillTracker
    private val currentDateTime get() = dependencies.currentDateTime

    private object FlagChecker {
        fun isTrue(value: Int) = value == 1
    }

    private suspend fun <T> MutableSharedFlow<T>.emitEvent(value: T) = emitSafely(value)

    // Starts the banner layout on the remote config's ad units, then shows the banner on its own
    // unless the game shows it itself
    suspend fun load(config: SayKitConfig) {
        impressionEvents
            .onEach { sendImpression(it) }
            .launchIn(dependencies.coroutineScopeLogic)
        val adsSettings = dependencies.remoteConfigManager.config.ads_settings
        dependencies.bannerLayout.initIfNeeded(
            adsSettings.amazon_leader_slot_id,
            adsSettings.amazon_banner_slot_id,
            adsSettings.native_ad_unit_ids,
            adsSettings.banner_ad_unit_ids,
        )
        if (!config.disableAutoBanner) {
            awaitShowTimeout()
        }
    }


    // Waits for the minimum show delay and for ads to become enabled, then shows a pending banner
    suspend fun awaitShowTimeout() {
        // When auto timeouts are disabled, both the delay and the wait for enabled ads are
        // skipped. For example, with minShowTimeout at 10s and elapsed at 3s, this waits 7s.
        if (!settings.disableAutoBannerTimeouts) {
            val elapsed = this.elapsed()
            if (elapsed < minShowTimeout) {
                delay(minShowTimeout - elapsed)
            }

            // Suspends until isEnabled holds true, and returns at once if it already does.
            isEnabled.first { it }
        }

        if (pendingShow) {
            show()
        }
    }

    fun show() {
        // Set before the gates, so a call that returns early still leaves a show pending for
        // awaitShowTimeout to retry.
        pendingShow = true
        if (FlagChecker.isTrue(remoteConfigProvider.config.ads_settings.banner_disabled)) return
        if (premiumState.isPremium.value) return
        if (!isEnabled.value) return

        // Uses the same check as awaitShowTimeout, so a show called before minShowTimeout has
        // passed does nothing.
        if (!settings.disableAutoBannerTimeouts && elapsed() < minShowTimeout) return

        val bannerLayout = dependencies.bannerLayout
        bannerLayout.dependencies.logger.log("[AdBannerManager][show]")
        bannerLayout.isVisible.value = true
    }

    fun hide() {
        pendingShow = false
        val bannerLayout = dependencies.bannerLayout
        bannerLayout.dependencies.logger.log("[AdBannerManager][hide]")
        bannerLayout.isVisible.value = false
    }

    fun serializeDoubles(list: List<Double>): String? {
        // Failures are reported and tracked as sk_exception, and the method returns null instead
        // of throwing.
        return try {
            serialize(list)
        } catch (t: Throwable) {
            report(t)
            track(
                "sk_exception",
                data = "[AdManagerBanner][serializeListOfDoubles] list=$list",
                label = t.message,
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
        if (premiumState.isPremium.value) {
            track(
                "banner_premium_imp",
                data = params,
                label = event.type.value,
            )
            val bannerLayout = dependencies.bannerLayout
            bannerLayout.dependencies.logger.log("[AdBannerManager][hide]")
            bannerLayout.isVisible.value = false
        } else {
            // When the remote flag disables no-fill events, noFillSeconds is reported as zero.
            // Otherwise it is the whole seconds since no-fill began, so 12.7s reports as 12.
            val noFillStart = if (
                FlagChecker.isTrue(noFillTracker.remoteConfigProvider.config.runtime.disable_no_fill_events)
            ) {
                null
            } else {
                noFillTracker.noFillTime
            }
            val timeSinceLastFilled = if (noFillStart != null) {
                noFillTracker.timeDiffer.getDiff(noFillStart)
            } else {
                Duration.ZERO
            }
            track(
                "banner_imp",
                showDelay = event.showDelay.inWholeSeconds,
                noFillSeconds = timeSinceLastFilled.inWholeSeconds,
                data = params,
                label = event.type.value,
            )
        }
        // Runs on both branches, so the next no-fill period is measured from a fresh start.
        noFillTracker.logger.log("[AdBannerNoFillTracker][resetTime]")
        noFillTracker.noFillTime = null

        displayedEvents.emitEvent(
            SayKitAdDisplayedData(
                revenue = ad.getRevenue(),
                ad_unit_id = ad.getAdUnitId(),
                network_name = ad.getNetworkName(),
                creative_id = ad.getCreativeId(),
            )
        )
        shownEvents.emitEvent(
            SayKitAdShownData(
                currentDateTime.value,
                ad.getNetworkName(),
                ad.getCreativeId(),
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
                        -> FloorType.Floor

                    else -> FloorType.Default
                },
            )
            .toString()
    }
}

private typealias FloorType = AdUnitType
