package pellevan.saykit.core;

import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

/**
 * Defaults of zero retries and a five-second timeout, held as a Kotlin Duration encoded in a long.
 */
public abstract class DurationDefaults {
    public static final int defaultRetries = 0;
    public static final long defaultTimeout;

    static {
        Duration.Companion companion = Duration.Companion;
        defaultTimeout = DurationKt.toDuration(5, DurationUnit.SECONDS);
    }
}
