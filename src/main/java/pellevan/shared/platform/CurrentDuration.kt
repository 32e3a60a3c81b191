package pellevan.shared.platform

import android.os.SystemClock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds

/**
 * Monotonic time since boot, deep sleep included; for measuring, not for dates.
 */
class CurrentDuration {
    val value: Duration
        get() = SystemClock.elapsedRealtimeNanos().nanoseconds
}
