package pellevan.shared.common

import kotlin.time.Duration
import pellevan.shared.platform.CurrentDuration

/**
 * Time passed since a point read from the same monotonic clock.
 */
class TimeDiffer(private val currentDuration: CurrentDuration) {
    fun getDiff(start: Duration): Duration = currentDuration.value - start
}
