/*
 * Polls an offerwall reward source, reports each result as an analytics event and pushes found
 * rewards to subscribers through rewardsFlow. loadRewards fetches once and, unless there are no
 * rewards, launches reloadRewards in the shared scope, which waits the configured ping time and
 * calls loadRewards again, forming a loop. loadInProgress stops a second call from fetching while
 * one runs.
 */
package pellevan.saykit.core

import com.google.gson.reflect.TypeToken

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import pellevan.saykit.internal.JsonSerializer
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.ServiceLocator

internal class OfferwallRewardLoader(val dependencies: ServiceLocator) {
    private val logger get() = dependencies.logger
    private val offerwallRewardSource get() = dependencies.offerwallRewardSource
    private val analytics = object {
        fun track(eventName: String, extra: String) = dependencies.eventSender.logEvent(eventName, extra1 = extra)
    }
    val scope get() = dependencies.coroutineScope
    private fun runCoroutine(block: suspend () -> Unit) = dependencies.coroutineScope.launch { block() }

    /**
     * With no replay and one buffered slot that drops the oldest, emit never suspends. Only
     * collectors already subscribed see a list, and slow ones see only the newest.
     */
    val rewardsFlow = MutableSharedFlow<List<OfferwallReward>>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    var loadInProgress = false

    fun trackRewardResult(result: String) {
        logger.log("[OfferwallRewardLoader][trackRewardResult] result=$result")

        analytics.track("sk_offerwall_live_result", extra = result)
    }

    suspend fun loadRewards() {
        if (loadInProgress) {
            logger.log("[OfferwallRewardLoader][loadRewards] Load already in progress, skipping")
            return
        }

        loadInProgress = true

        val result = try {
            offerwallRewardSource.fetchRewards()
        } catch (e: Throwable) {
            // A cancelled or failed request clears the flag too, so later loads still run.
            loadInProgress = false
            throw e
        }
        // No answer clears the flag and still schedules another attempt after the ping time.
        if (result == null) {
            logger.log("[OfferwallRewardLoader][loadRewards] no result")
            loadInProgress = false

            runCoroutine {
                reloadRewards()
            }
            return
        }

        logger.log("[OfferwallRewardLoader][loadRewards] result=$result")

        when (result) {
            is RewardsFound -> {
                val rewards = result.rewards
                // An empty found list is neither tracked nor emitted, but the reload below still
                // runs.
                if (rewards.isNotEmpty()) {

                    // The TypeToken keeps the list's element type for serialization, which erasure
                    // would otherwise lose.
                    val typeToken = object : TypeToken<List<OfferwallReward>>() {}.type
                    trackRewardResult(JsonSerializer.toJson(rewards, typeToken))

                    rewardsFlow.emit(rewards)
                }
            }

            is NoRewards -> {
                // No rewards ends the polling: the flag is cleared and no reload is launched.
                trackRewardResult("No tasks")

                loadInProgress = false
                return
            }
        }

        // The launched reload waits the ping time first, so the flag below is cleared before that
        // reload calls loadRewards.
        runCoroutine {
            reloadRewards()
        }
        loadInProgress = false
    }

    suspend fun reloadRewards() {
        // The config value is in seconds, so 30 becomes a 30-second Duration.
        val reloadTime = RemoteConfigStore.config.runtime.offerwall_ping_time.toDuration(DurationUnit.SECONDS)

        logger.log("[OfferwallRewardLoader][reloadRewards] reloadTime=$reloadTime")

        // A zero ping time disables reloading
        if (reloadTime == Duration.ZERO) {
            return
        }

        delay(reloadTime)
        loadRewards()
    }
}
