/*
 * When a notification fires, as the game gives it and as its trigger column keeps it (JSON): every
 * intervalSeconds, or at the calendar fields that are set, each null field meaning any value.
 * Weekdays count from 1 (Sunday) to 7 (Saturday).
 */
package pellevan.saykit.core

class IntervalState(val intervalSeconds: Double) : AbstractState()

class CalendarState(
    val year: Int?,
    val month: Int?,
    val dayOfMonth: Int?,
    val weekday: Int?,
    val hour: Int?,
    val minute: Int?,
    val second: Int?,
) : AbstractState()
