/*
 * Groups an ad config's floor lists, floor payloads and loader lists for interstitial, rewarded,
 * banner and native formats, all nullable.
 */
package pellevan.saykit.core

data class AdsSettings(
    val interstitialFloors: List<*>?,
    val interstitialFloorPayload: String?,
    val interstitialLoaders: List<*>?,
    val rewardedFloors: List<*>?,
    val rewardedFloorPayload: String?,
    val rewardedLoaders: List<*>?,
    val bannerFloors: List<*>?,
    val nativeFloors: List<*>?,
): AdsConfig
