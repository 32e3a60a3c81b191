/*
 * The types the banner loaders and their controller pass around: the kind of banner slot, the
 * loader contract, a load's outcome, a loaded banner with its view and events, the view's events,
 * the controller's fetch, error and success events, and the impression that the banner manager
 * reports.
 */
package pellevan.saykit.ads

import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxErrorCode
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.google.gson.JsonObject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlin.time.Duration

enum class BannerType(val value: String?, val isBidding: Boolean) {
    BannerBase("banner", false),
    BannerBidding("banner_bidding", true),
    NativeBase("native", false),
    NativeBidding("native_bidding", true);
}

/** How a fullscreen or banner ad unit was requested: on its own, or with a floor. */
enum class AdUnitType(val value: String?) {
    Default(null),
    Floor("floor"),
}

internal interface AdBannerContext {
    val adUnitId: String

    suspend fun initIfNeeded(adId: String, type: BannerType)

    suspend fun load(floor: Float?, bid: BidResult?): BannerLoadResult

    suspend fun prepare(adId: String, type: BannerType) = initIfNeeded(adId, type)
}

internal sealed class BannerLoadResult

internal class BannerLoadSuccess(private val banner: LoadedBanner) : BannerLoadResult() {
    operator fun invoke() = banner
}

internal class BannerLoadFailure(private val error: AdLoadError) : BannerLoadResult() {
    operator fun invoke() = error
}

/** A failed load; a floored load that found no fill is worth another try without the floor. */
internal class AdLoadError(val error: MaxError) {
    val isRetryable: Boolean
        get() = error.code == MaxErrorCode.NO_FILL

    override fun toString() = "AdLoadError(code=${error.code}, message=${error.message})"
}

/**
 * A banner that a loader has loaded: its ad, its view, and the view's click and revenue events.
 * The floor it was loaded at is stamped on by BannerTracker. Its handle is what destroy releases:
 * the web view's listener job, or the native ad loader that holds the ad.
 */
internal class LoadedBanner(
    private val ad: MaxAd,
    val clicks: Flow<BannerClickEvent>,
    val revenues: Flow<BannerRevenueEvent>,
    val type: BannerType,
    val view: View,
    val loader: AdBannerContext,
    private val handle: Any,
) {
    private var floor: Float? = null
    private var floorIndex: Int? = null
    private var floorCoefficient: Float? = null

    fun info(): MaxAd = ad
    fun floor() = floor
    fun floorIndex() = floorIndex
    fun floorCoefficient() = floorCoefficient

    fun destroy() {
        (handle as? Job)?.cancel()
        (view as? MaxAdView)?.destroy()
        (handle as? MaxNativeAdLoader)?.destroy(ad)
    }

    internal fun stamp(floor: Float?, floorIndex: Int?, floorCoefficient: Float?) {
        this.floor = floor
        this.floorIndex = floorIndex
        this.floorCoefficient = floorCoefficient
    }
}

internal object BannerTracker {
    fun track(banner: LoadedBanner, floor: Float?, floorIndex: Int? = null, floorCoefficient: Float? = null) =
        banner.stamp(floor, floorIndex, floorCoefficient)
}

internal sealed class BannerLoadEvent
internal class BannerLoadedEvent(val ad: MaxAd) : BannerLoadEvent()
internal class BannerLoadFailedEvent(val error: AdLoadError) : BannerLoadEvent()
internal class BannerClickEvent(val ad: MaxAd)
internal class BannerRevenueEvent(val ad: MaxAd)

internal sealed class AdBannerEvent

internal class FetchEvent(
    val adUnitId: String,
    val type: BannerType,
    val floor: Float?,
    val floorIndex: Int?,
    val floorCoefficient: Float?,
) : AdBannerEvent()

internal class LoadErrorEvent(
    val error: AdLoadError,
    val duration: Duration,
    val adUnitId: String,
    val type: BannerType,
    val floor: Float?,
    val floorIndex: Int?,
    val floorCoefficient: Float?,
) : AdBannerEvent()

internal class LoadSuccessEvent(
    val ad: MaxAd,
    val duration: Duration,
    val type: BannerType,
    val floor: Float?,
    val floorIndex: Int?,
    val floorCoefficient: Float?,
    val otherLoaded: Boolean,
) : AdBannerEvent()

/** A banner impression, with the floor it was loaded at and how long it waited to be shown. */
class BannerImpressionEvent internal constructor(
    val ad: MaxAd,
    val type: BannerType,
    val floor: Float?,
    val floorIndex: Int?,
    val floorCoef: Float?,
    val bidding: Boolean,
    val showDelay: Duration,
)

/** The analytics params of a banner: its ad and the floor it was loaded at. */
internal object AdParams {
    fun build(
        ad: MaxAd,
        floor: Float?,
        floorIndex: Int?,
        bannerFloorCoef: Float?,
        bidding: Boolean,
        floorType: AdUnitType,
    ): JsonObject = JsonObject().apply {
        addProperty("ad_unit_id", ad.adUnitId)
        addProperty("network", ad.networkName)
        addProperty("creative_id", ad.creativeId)
        addProperty("revenue", ad.revenue)
        floorType.value?.let { addProperty("ad_unit_type", it) }
        floor?.let { addProperty("floor", it) }
        floorIndex?.let { addProperty("floor_index", it) }
        bannerFloorCoef?.let { addProperty("banner_floor_coef", it) }
        if (bidding) addProperty("bidding", 1)
    }
}

/** A loaded banner and the price it pays. */
internal class BidEntry(val candidate: LoadedBanner, val price: Double)

/** The prices of the loaded banners, each list bidding first, -1.0 for a kind that has none. */
class BidPricesEvent(
    val isBidding: Boolean,
    val nativeBidPrices: List<Double>,
    val bannerBidPrices: List<Double>,
)
