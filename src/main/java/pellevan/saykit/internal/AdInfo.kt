/*
 * A fullscreen ad that mediation has loaded, and the choices the fullscreen manager makes about
 * showing one: which ads a rewarded request shows (RewardedDecision) and why (WinReason,
 * ShowReason), and which kind of ad is on screen (ShowingAd).
 */
package pellevan.saykit.internal

import com.applovin.mediation.MaxAd
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import pellevan.saykit.core.AdType

class AdInfo(val maxAd: MaxAd, val crossAd: AdInfo? = null, var loaded: Boolean = true) {
    fun isLoaded(): Boolean = loaded

    /** Each ad is shown on its own, so it ends its show. */
    fun isFinal(): Boolean = true

    fun analyticsParams(isReward: Boolean = false, liveReplace: Boolean = false, tags: List<String>? = null): String =
        analyticsJson(isReward, liveReplace, tags).toString()

    fun analyticsJson(isReward: Boolean = false, liveReplace: Boolean = false, tags: List<String>? = null) = JsonObject().apply {
        addProperty("ad_unit_id", maxAd.adUnitId)
        addProperty("network", maxAd.networkName)
        addProperty("creative_id", maxAd.creativeId)
        addProperty("revenue", maxAd.revenue)
        if (isReward) addProperty("is_reward", 1)
        if (liveReplace) addProperty("live_replace", 1)
        if (tags != null) add("tags", JsonArray().apply { tags.forEach { add(it) } })
    }
}

fun MaxAd.revenueMicros(): Long = (revenue * 1_000_000).toLong()

fun listAnalyticsParams(ads: List<AdInfo>): String =
    JsonArray().apply { ads.forEach { add(it.analyticsJson()) } }.toString()

sealed class RewardedDecision {
    object NoRewardedAd : RewardedDecision()
    class Winner(val ads: List<AdInfo>, val selection: ShowReason, val reason: WinReason) : RewardedDecision()
}

enum class WinReason { InterstitialWins, LiveReplace, RewardedNoFill }

enum class ShowReason { NothingElse, Priority, HighestRevenue, Double }

sealed interface ShowingAd
class ShowingInterstitial(val network: String?) : ShowingAd
class ShowingRewarded(val network: String?) : ShowingAd

/** What isRewardedAvailable finds for a placement: only RewardedReadyState can show now. */
sealed interface RewardedState
object RewardedReadyState : RewardedState
object RewardedSkippedState : RewardedState
object RewardedNotLoadedState : RewardedState

/**
 * Local changes to the fullscreen rules: skip durations in seconds that replace a group's remote
 * ones, and whether an interstitial may replace a rewarded ad. Nothing sets them, so the remote
 * rules apply as they are.
 */
class AdOverlayState {
    var skipOverrides = SkipOverrides()
    var liveReplace = false

    /** Live updates would hear here that an ad of the type closed. */
    fun onAdClosed(type: AdType) = Unit
}

class SkipOverrides(
    val startSeconds: Int? = null,
    val firstAppStartSeconds: Int? = null,
    val interstitialSeconds: Int? = null,
    val rewardedSeconds: Int? = null,
)
