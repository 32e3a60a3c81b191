/*
 * Describes the shape of the remote settings JSON that Gson reads: a top-level object holding a
 * command list plus optional ad config, ad floor settings and a feature config block. Each
 * property maps to its JSON key through SerializedName. Every constructor parameter has a default,
 * so Kotlin generates a no-argument constructor and keys missing from the JSON keep those
 * defaults.
 */
package pellevan.saykit.ads

import com.google.gson.annotations.SerializedName

internal class RemoteSettings(
    @SerializedName("commands") val commands: List<Command> = emptyList(),
    @SerializedName("ad_config") val adConfig: AdConfig? = null,
    @SerializedName("ads_settings") val adsSettings: AdsSettings? = null,
    @SerializedName("config") val config: ConfigBlock? = null,
) {
    /**
     * Every field is nullable and defaults to null, so callers must treat null as not set by the
     * server.
     */
    internal class AdConfig(
        @SerializedName("timers") val timers: List<Int>? = null,
        @SerializedName("interstitial_reward_replace") val interstitialRewardReplace: Int? = null,
        @SerializedName("banner_floor_coef") val bannerFloorCoefficient: Float? = null,
        @SerializedName("post_bidding_times") val postBiddingTimes: Int? = null,
        @SerializedName("post_bidding_frequency") val posBiddingFrequency: Int? = null,
        @SerializedName("post_bidding_coef") val postBiddingCoefficient: Float? = null,
        @SerializedName("post_bidding_try") val postBiddingTry: Int? = null,
        @SerializedName("pre_bidding_delay") val preBiddingDelay: Float? = null,
        @SerializedName("interstitial_lite_type") val interstitialLiteType: String? = null,
        @SerializedName("interstitial_lite_times") val interstitialLiteTimes: Int? = null,
        @SerializedName("interstitial_lite_networks") val interstitialLiteNetworks: List<String>? = null,
        @SerializedName("interstitial_confidence_networks") val interstitialConfidenceNetworks: List<String>? = null,
    ) {
        // Negative timer values count as unset
        val firstTimer: Int? get() = timers?.getOrNull(0)?.takeIf { it >= 0 }
        /**
         * For example, timers [30, -1] gives firstTimer 30 and secondTimer null for the negative
         * value. thirdTimer and fourthTimer are null because those indexes are absent.
         */
        val secondTimer: Int? get() = timers?.getOrNull(1)?.takeIf { it >= 0 }
        val thirdTimer: Int? get() = timers?.getOrNull(2)?.takeIf { it >= 0 }
        val fourthTimer: Int? get() = timers?.getOrNull(3)?.takeIf { it >= 0 }
    }

    /**
     * Holds floor lists per ad format. The extra lists hold strings rather than numbers.
     */
    internal class AdsSettings(
        @SerializedName("interstitial_floor") val interstitialFloors: List<Float>? = null,
        @SerializedName("rewarded_floor") val rewardedFloors: List<Float>? = null,
        @SerializedName("interstitial_floor_extra") val interstitialFloorExtra: List<String>? = null,
        @SerializedName("rewarded_floor_extra") val rewardedFloorExtra: List<String>? = null,
        @SerializedName("banner_floor") val bannerFloors: List<Float>? = null,
        @SerializedName("native_floor") val nativeFloors: List<Float>? = null,
    )

    /**
     * Each command carries a kind, a hash and one float, int and string payload, and absent
     * numeric payloads read as zero.
     */
    internal class Command(
        @SerializedName("pfloat") val floatValue: Float = 0f,
        @SerializedName("pint") val intValue: Int = 0,
        @SerializedName("hash") val hash: String  = "",
        @SerializedName("kind") val kind: String  = "",
        @SerializedName("pstr") val stringValue: String  = "",
    )


    /**
     * TimerSettings.defaultValue() is evaluated for each instance built without a timer key.
     */
    internal class ConfigBlock(
        @SerializedName("enabled") val enabled: FeatureState = FeatureState.DEFAULT,
        @SerializedName("timer") val timer: TimerSettings = TimerSettings.defaultValue(),
    )
}
