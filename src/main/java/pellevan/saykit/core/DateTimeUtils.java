/*
 * Calendar steps for ScheduleCalculator. Each advanceTo moves a time to the next moment at which
 * its field has the given value, in this unit or the next larger one, with the smaller fields set
 * to their start. Weekdays count from 1 (Sunday) to 7 (Saturday).
 */
package pellevan.saykit.core;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

public final class DateTimeUtils {
    private DateTimeUtils() {
    }

    /** Null for a number outside 1..7. */
    public static DayOfWeek toDayOfWeek(Integer weekday) {
        if (weekday == null || weekday < 1 || weekday > 7) {
            return null;
        }
        return DayOfWeek.of((weekday + 5) % 7 + 1);
    }

    public static int toWeekdayNumber(DayOfWeek dayOfWeek) {
        return dayOfWeek.getValue() % 7 + 1;
    }

    public static LocalDateTime startOfYear(int year) {
        return LocalDateTime.of(year, 1, 1, 0, 0);
    }

    public static LocalDateTime advanceToMonth(LocalDateTime time, Integer month) {
        LocalDateTime start = time.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
        return time.getMonthValue() < month ? start.withMonth(month) : start.plusYears(1).withMonth(month);
    }

    public static LocalDateTime advanceToDayOfWeek(LocalDateTime time, DayOfWeek dayOfWeek) {
        return time.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.next(dayOfWeek));
    }

    /** Months without that day are passed over. */
    public static LocalDateTime advanceToDayOfMonth(LocalDateTime time, int dayOfMonth) {
        LocalDateTime start = time.truncatedTo(ChronoUnit.DAYS);
        if (time.getDayOfMonth() < dayOfMonth && dayOfMonth <= start.toLocalDate().lengthOfMonth()) {
            return start.withDayOfMonth(dayOfMonth);
        }
        LocalDateTime month = start.withDayOfMonth(1).plusMonths(1);
        while (month.toLocalDate().lengthOfMonth() < dayOfMonth) {
            month = month.plusMonths(1);
        }
        return month.withDayOfMonth(dayOfMonth);
    }

    public static LocalDateTime advanceToHour(LocalDateTime time, Integer hour) {
        LocalDateTime start = time.truncatedTo(ChronoUnit.DAYS);
        return time.getHour() < hour ? start.withHour(hour) : start.plusDays(1).withHour(hour);
    }

    public static LocalDateTime advanceToMinute(LocalDateTime time, Integer minute) {
        LocalDateTime start = time.truncatedTo(ChronoUnit.HOURS);
        return time.getMinute() < minute ? start.withMinute(minute) : start.plusHours(1).withMinute(minute);
    }

    public static LocalDateTime advanceToSecond(LocalDateTime time, Integer second) {
        LocalDateTime start = time.truncatedTo(ChronoUnit.MINUTES);
        return time.getSecond() < second ? start.withSecond(second) : start.plusMinutes(1).withSecond(second);
    }
}
