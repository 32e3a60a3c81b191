/*
 * Loads offerwall rewards through the provider's offerwall, reports each outcome to analytics and
 * publishes non-empty reward lists on rewardsFlow. The loading flag makes loadRewards skip while
 * another load is in progress. reloadRewards waits the configured ping time and then calls
 * loadRewards, so it is skipped as well if a load is still running. Completion callbacks are
 * posted through runOnDispatcher rather than invoked inline.
 */
package pellevan.saykit.ads

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow

class OfferwallRewardLoader(private val provider: OfferwallComponent) : RewardLoader, OfferwallDependencies by provider {
    /**
     * Stops overlapping loads; every outcome clears it again, a failed or cancelled request too.
     */
    var loading = false
    /**
     * With one extra buffer slot and DROP_OLDEST, emit never suspends: a slow collector gets the
     * newest list, and with no collector the list is not kept.
     */
    val rewardsFlow = MutableSharedFlow<List<RewardedData>>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)


    suspend fun loadRewards() {
        if (loading) {
            logger.log("[OfferwallRewardLoader][loadRewards] Load already in progress, skipping")
            return
        }
        // Set before the suspending request so that a second caller arriving during it is turned
        // away.
        loading = true
        val result = try {
            offerwall.loadRewards()
        } catch (e: Throwable) {
            // A cancelled or failed request clears the flag too, so later loads still run.
            loading = false
            throw e
        }
        if (result == null) {
            logger.log("[OfferwallRewardLoader][loadRewards] no result")
            loading = false
            runOnDispatcher { offerwall.noResultBlock?.invoke() }
            return
        }
        logger.log("[OfferwallRewardLoader][loadRewards] result=$result")
        when (result) {
            is RewardsFound -> {
                // An empty list is neither tracked nor emitted, yet finishBlock still runs.
                if (result.rewards.isNotEmpty()) {
                    trackRewardResult(GsonHolder.toJson(result.rewards, RewardsTypeToken().type))
                    rewardsFlow.emit(result.rewards)
                }
                runOnDispatcher { offerwall.finishBlock?.invoke() }
                loading = false

            }
            is NoRewards -> {
                // NoRewards is tracked but triggers neither callback.
                trackRewardResult("No tasks")
                loading = false
            }
        }
    }

    suspend fun reloadRewards() {
        // The config value is read in seconds, so 30 gives a 30-second wait before the next load.
        val reloadTimeDuration = runtimeSource.getConfig().run { offerwall_ping_time.toDuration(DurationUnit.SECONDS) }
        logger.log("[OfferwallRewardLoader][reloadRewards] reloadTime=$reloadTimeDuration")
        // A zero ping time disables reloading
        if(reloadTimeDuration == Duration.ZERO){
            return
        } else {
            delay(reloadTimeDuration)
            loadRewards()
        }
    }

    fun trackRewardResult(result: String) {
        logger.log("[OfferwallRewardLoader][trackRewardResult] result=$result")
        analytics.track(
            eventName = "sk_offerwall_live_result",
            result = result,
        )
    }

}
