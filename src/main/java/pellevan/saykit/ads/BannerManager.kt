/*
 * Controls when the banner becomes visible and reports each banner impression. awaitShowTimeout
 * holds back a pending show until the app has run for minShowTimeout and ads are enabled, then
 * calls show. show checks the remote-disable, premium, enabled and timeout gates before marking
 * the banner ad manager visible. sendImpression builds the ad params and tracks either a premium
 * or a regular impression, with the no-fill duration for regular ones. It then resets the no-fill
 * start, forwards the values to live updates and emits the displayed and shown events.
 */
package pellevan.saykit.ads

import com.google.gson.JsonObject

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.time.Duration

import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdShownData

internal class BannerManager(
    dependencies: AppComponent,
) : BannerManagerApi, BannerManagerContext by dependencies {

    private val displayedEvents = MutableSharedFlow<SayKitAdDisplayedData>()
    private val impressionEvents = MutableSharedFlow<BannerImpressionEvent>()
    private val shownEvents = MutableSharedFlow<SayKitAdShownData>()

    private var pendingShow: Boolean = true
    private var minRefreshTime: Duration = Duration.ZERO
    private var pendingTimeout: Duration = Duration.ZERO

    // Waits for the minimum show delay and for ads to become enabled, then shows a pending banner
    suspend fun awaitShowTimeout() {
        // When auto timeouts are disabled, both the delay and the wait for enabled ads are
        // skipped. For example, with minShowTimeout at 10s and elapsed at 3s, this waits 7s.
        if (!configProvider.settings.disableAutoBannerTimeouts) {
            val elapsed = appTimer.elapsed()
            if (elapsed < minShowTimeout) {
                delay(minShowTimeout - elapsed)
            }

            // Suspends until isEnabled holds true, and returns at once if it already does.
            adsState.isEnabled.first { it }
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
        if (!adsState.isEnabled.value) return

        // Uses the same check as awaitShowTimeout, so a show called before minShowTimeout has
        // passed does nothing.
        if (!configProvider.settings.disableAutoBannerTimeouts && appTimer.elapsed() < minShowTimeout) return

        val bannerAdManager = adRequester.component.bannerAdManager
        bannerAdManager.component.logger.log("[AdBannerManager][show]")
        bannerAdManager.isVisible.value = true
    }

    fun serializeDoubles(list: List<Double>): String? {
        // Failures are reported and tracked as sk_exception, and the method returns null instead
        // of throwing.
        return try {
            serializer.serialize(list)
        } catch (t: Throwable) {
            crashReporter.report(t)
            sdkEvents.track(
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
            sdkEvents.track(
                "banner_premium_imp",
                data = params,
                label = event.type.value,
            )
            val bannerAdManager = adRequester.component.bannerAdManager
            bannerAdManager.component.logger.log("[AdBannerManager][hide]")
            bannerAdManager.isVisible.value = false
        } else {
            val noFillTracker = bannerCallbacks
            // When the remote flag disables no-fill events, noFillSeconds is reported as zero.
            // Otherwise it is the whole seconds since no-fill began, so 12.7s reports as 12.
            val noFillStart = if (
                FlagChecker.isTrue(noFillTracker.component.remoteConfigProvider.config.runtime.disable_no_fill_events)
            ) {
                null
            } else {
                noFillTracker.noFillStartTime
            }
            val timeSinceLastFilled = if (noFillStart != null) {
                noFillTracker.component.timeDiffer.getDiff(noFillStart)
            } else {
                Duration.ZERO
            }
            sdkEvents.track(
                "banner_imp",
                showDelay = event.showDelay.inWholeSeconds,
                noFillSeconds = timeSinceLastFilled.inWholeSeconds,
                data = params,
                label = event.type.value,
            )
        }
        // Runs on both branches, so the next no-fill period is measured from a fresh start.
        val tracker = bannerCallbacks
        tracker.component.logger.log("[AdBannerNoFillTracker][resetTime]")
        tracker.noFillStartTime = null

        val liveUpdates = liveUpdatesManager
        if (liveUpdates.isEnabled) {
            liveUpdates.component.logger.log("[LiveUpdates][Manager][bannerAdImpression]")
            val update = BannerImpressionUpdate(event.values, liveUpdates.updateSettings, liveUpdates.updateState)
            // Launched in the live updates scope, so this method does not wait for the update to
            // be applied.
            liveUpdates.component.scope.launch { liveUpdates.applyUpdate(update) }
        }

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
                shown_at = currentDateTime.getValue(),
                network_name = ad.getNetworkName(),
                creative_id = ad.getCreativeId(),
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
            ad: MaxAdInfo,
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
