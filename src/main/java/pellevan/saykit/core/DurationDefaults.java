/*
 * Shared defaults for retry count and timeout.
 */
package pellevan.saykit.core;

import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public abstract class DurationDefaults {
    public static final int defaultRetries = 0;
    public static final long defaultTimeout;

    static {
        // Holds an encoded Kotlin Duration of five seconds rather than a plain count of
        // milliseconds, so read it through Kotlin's Duration functions.
        defaultTimeout = DurationKt.toDuration(5, DurationUnit.SECONDS);
    }
}
