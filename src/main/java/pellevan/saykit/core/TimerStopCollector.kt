/*
 * Reacts to Boolean activity values for an analytics events handler. True starts its timer, while
 * false logs, cancels the current timer job and clears the field.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector
import pellevan.saykit.ads.AnalyticsEventsHandler

internal class TimerStopCollector(
    private val timer: AnalyticsEventsHandler,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        (value as Boolean).let { active ->
            if (active) {
                timer.startTimer()
            } else {
                timer.dependencies.logger.debug("[AnalyticsEventsHandler][stopTimer]")
                timer.timerJob?.cancel()
                timer.timerJob = null
            }
        }
    }
}
