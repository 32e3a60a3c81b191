package pellevan.shared.common

import java.time.Instant
import java.time.OffsetDateTime

/**
 * The wall-clock time: value in UTC, for example "2026-12-16T17:36:23.120Z", and
 * valueWithTimezone in the device's zone, for example "2026-12-16T18:36:23.120+01:00".
 */
class CurrentDateTime {
    val value: String
        get() = Instant.now().toString()

    val valueWithTimezone: String?
        get() = OffsetDateTime.now().toString()
}
