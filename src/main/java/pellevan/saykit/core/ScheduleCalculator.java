/*
 * Computes the next firing time strictly after a given epoch millisecond for two kinds of
 * schedule: a fixed interval, or a calendar pattern whose fields may each be null to mean any
 * value. computeNextTime throws on a schedule it cannot use; null means nothing fires within the
 * two-year window. The calendar
 * search walks LocalDateTime candidates in a given zone. When a field does not match, it jumps
 * straight to the next candidate for that field using DateTimeUtils, then checks again from the
 * top.
 */
package pellevan.saykit.core;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import kotlin.NoWhenBranchMatchedException;

public final class ScheduleCalculator implements NextTimeCalculator {
    // Searches from just after the given time up to two years ahead.
    public static Long nextScheduledTime(long now, CalendarState schedule, ZoneId zoneId) {
        // Starting one millisecond after now means a schedule that matches exactly now is skipped,
        // so any result is strictly later than now.
        LocalDateTime start = LocalDateTime.ofInstant(Instant.ofEpochMilli(1L + now), zoneId);
        LocalDateTime end = LocalDateTime.ofInstant(Instant.ofEpochMilli(now + 63072000000L), zoneId);
        LocalDateTime current = start;
        while (current.isBefore(end)) {
            // Any failed field check breaks out of this labeled block to the advancing code below;
            // passing every check returns the current candidate.
            mismatch: {
                if (schedule.getYear() != null) {
                    Integer expected = schedule.getYear();
                    int year = current.getYear();
                    if (expected == null || expected.intValue() != year) {
                        break mismatch;
                    }
                }
                if (schedule.getMonth() != null) {
                    Integer expected = schedule.getMonth();
                    int monthValue = current.getMonthValue();
                    if (expected == null || expected.intValue() != monthValue) {
                        break mismatch;
                    }
                }
                if (schedule.getDayOfMonth() != null) {
                    Integer expected = schedule.getDayOfMonth();
                    int dayOfMonth = current.getDayOfMonth();
                    if (expected == null || expected.intValue() != dayOfMonth) {
                        break mismatch;
                    }
                }
                // An unset weekday always passes. A set weekday that does not match skips the
                // remaining checks and falls through to the advancing code.
                if (schedule.getWeekday() == null || DateTimeUtils.toDayOfWeek(schedule.getWeekday()) == current.getDayOfWeek()) {
                    if (schedule.getHour() != null) {
                        Integer expected = schedule.getHour();
                        int hour = current.getHour();
                        if (expected == null || expected.intValue() != hour) {
                            break mismatch;
                        }
                    }
                    if (schedule.getMinute() != null) {
                        Integer expected = schedule.getMinute();
                        int minute = current.getMinute();
                        if (expected == null || expected.intValue() != minute) {
                            break mismatch;
                        }
                    }
                    if (schedule.getSecond() != null) {
                        Integer expected = schedule.getSecond();
                        int second = current.getSecond();
                        if (expected == null || expected.intValue() != second) {
                            break mismatch;
                        }
                    }
                    // Rejects a match outside the search window as null; a match equal to start or
                    // end is accepted.
                    if (!current.isAfter(start) && !current.isEqual(start) || !current.isBefore(end) && !current.isEqual(end)) {
                        return null;
                    }
                    // Converts the local candidate back to epoch milliseconds in the same zone
                    // that produced it.
                    return current.atZone(zoneId).toInstant().toEpochMilli();
                }
            }
            // Move forward to the next candidate for the fields that do not match.
            if (schedule.getYear() != null) {
                Integer expected = schedule.getYear();
                int year = current.getYear();
                if (expected == null || expected.intValue() != year) {
                    // A required year that is already behind the candidate can never match again,
                    // so the search ends with null.
                    if (schedule.getYear().intValue() < current.getYear()) {
                        return null;
                    }
                    // Jumps to the start of the required year and restarts the checks, since every
                    // smaller field must be matched again within that year.
                    current = DateTimeUtils.startOfYear(schedule.getYear().intValue());
                    continue;
                }
            }
            if (schedule.getMonth() != null) {
                Integer expected = schedule.getMonth();
                int monthValue = current.getMonthValue();
                if (expected == null || expected.intValue() != monthValue) {
                    // Restarts the checks after the month jump, because the new month can change
                    // whether the day and weekday still match.
                    current = DateTimeUtils.advanceToMonth(current, schedule.getMonth());
                    continue;
                }
            }
            if (schedule.getWeekday() != null) {
                Integer expected = schedule.getWeekday();
                // Here the weekday is compared as a number via toWeekdayNumber, while the match
                // check above compares DayOfWeek values.
                int weekday = DateTimeUtils.toWeekdayNumber(current.getDayOfWeek());
                if (expected == null || expected.intValue() != weekday) {
                    DayOfWeek dayOfWeek = DateTimeUtils.toDayOfWeek(schedule.getWeekday());
                    // A weekday number that cannot be converted throws out of computeNextTime.
                    if (dayOfWeek == null) {
                        throw new IllegalArgumentException("Invalid weekday: " + schedule.getWeekday());
                    }
                    // There is no continue here, so the day, hour, minute and second adjustments
                    // below still run in the same pass.
                    current = DateTimeUtils.advanceToDayOfWeek(current, dayOfWeek);
                }
            }
            if (schedule.getDayOfMonth() != null) {
                Integer expected = schedule.getDayOfMonth();
                int dayOfMonth = current.getDayOfMonth();
                if (expected == null || expected.intValue() != dayOfMonth) {
                    // Restarts the checks after changing the day, so the weekday is validated
                    // again against the new date.
                    current = DateTimeUtils.advanceToDayOfMonth(current, schedule.getDayOfMonth().intValue());
                    continue;
                }
            }
            if (schedule.getHour() != null) {
                Integer expected = schedule.getHour();
                int hour = current.getHour();
                if (expected == null || expected.intValue() != hour) {
                    // The hour, minute and second adjustments run one after another without
                    // restarting; the loop checks all fields again on the next pass.
                    current = DateTimeUtils.advanceToHour(current, schedule.getHour());
                }
            }
            if (schedule.getMinute() != null) {
                Integer expected = schedule.getMinute();
                int minute = current.getMinute();
                if (expected == null || expected.intValue() != minute) {
                    current = DateTimeUtils.advanceToMinute(current, schedule.getMinute());
                }
            }
            if (schedule.getSecond() != null) {
                Integer expected = schedule.getSecond();
                int second = current.getSecond();
                if (expected == null || expected.intValue() != second) {
                    current = DateTimeUtils.advanceToSecond(current, schedule.getSecond());
                }
            }
        }
        // Reached when the candidate passes the window end without a full match.
        return null;
    }

    /**
     * The next time after now, or null.
     */
    public final Long computeNextTime(long now, AbstractState state) {
        {
            Long nextTime;
            if (state instanceof IntervalState) {
                IntervalState intervalState = (IntervalState) state;
                double intervalSeconds = intervalState.getIntervalSeconds();
                double millisPerSecond = 1000;
                // Seconds are converted to whole milliseconds with truncation, so 0.0004 s becomes
                // 0 ms and is rejected, as is any negative interval.
                if ((long) (intervalSeconds * millisPerSecond) <= 0L) {
                    throw new IllegalArgumentException("Interval must be positive");
                }
                // For example, 90 s gives now + 90000. An interval longer than the two-year window
                // gives null.
                nextTime = (long) (intervalState.getIntervalSeconds() * millisPerSecond) <= 63072000000L
                        ? Long.valueOf(now + (long) (intervalState.getIntervalSeconds() * millisPerSecond))
                        : null;
            } else {
                if (!(state instanceof CalendarState)) {
                    // Any other AbstractState subtype throws here.
                    throw new NoWhenBranchMatchedException();
                }
                // Uses the device's current default zone, so the same schedule can yield a
                // different instant after the system zone changes.
                nextTime = nextScheduledTime(now, (CalendarState) state, ZoneId.systemDefault());
            }
            return nextTime;
        }
    }
}
