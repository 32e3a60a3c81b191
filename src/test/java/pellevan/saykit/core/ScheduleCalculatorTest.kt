/*
 * Checks the next fire time of calendar and interval triggers, computed in UTC so that the
 * expected times are plain wall-clock values. In the calendar cases, a field left null matches any
 * value.
 */
package pellevan.saykit.core

import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleCalculatorTest {
    private fun millis(text: String) = LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli()

    private fun next(now: String, year: Int? = null, month: Int? = null, dayOfMonth: Int? = null, weekday: Int? = null, hour: Int? = null) =
        ScheduleCalculator.nextScheduledTime(millis(now), CalendarState(year, month, dayOfMonth, weekday, hour, 0, 0), ZoneOffset.UTC)

    @Test
    fun calendarTriggerFiresAtTheNextMatchingTime() {
        // 2026-12-16 is a Wednesday.
        assertEquals(millis("2026-12-16T20:00:00"), next("2026-12-16T18:30:00", hour = 20))
        // 18:30 is past 09:00, so the match moves to the next day.
        assertEquals(millis("2026-12-17T09:00:00"), next("2026-12-16T18:30:00", hour = 9))
        // Weekday 1 is Sunday.
        assertEquals(millis("2026-12-20T10:00:00"), next("2026-12-16T18:30:00", weekday = 1, hour = 10))
        // April has no 31st.
        assertEquals(millis("2027-05-31T08:00:00"), next("2027-04-05T12:00:00", dayOfMonth = 31, hour = 8))
        // December 2026 is past February, so the first match falls in 2027.
        assertEquals(millis("2027-02-01T00:00:00"), next("2026-12-16T18:30:00", month = 2, dayOfMonth = 1, hour = 0))
        // A year already passed has no next time and gives null rather than throwing.
        assertNull(next("2026-12-16T18:30:00", year = 2025, hour = 20))
    }

    @Test
    fun unusableTriggersThrow() {
        val calculator = ScheduleCalculator()
        assertThrows(IllegalArgumentException::class.java) { calculator.computeNextTime(0, IntervalState(0.0)) }
        assertThrows(IllegalArgumentException::class.java) {
            // Weekday 9 lies beyond the seven days, so this calendar trigger throws.
            calculator.computeNextTime(millis("2026-12-16T18:30:00"), CalendarState(null, null, null, 9, 20, 0, 0))
        }
        // An interval of 90.0 from time 0 comes out as 90,000 ms, a factor of 1000.
        assertEquals(90_000L, calculator.computeNextTime(0, IntervalState(90.0)))
    }
}
