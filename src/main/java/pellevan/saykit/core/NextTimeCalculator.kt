package pellevan.saykit.core

/**
 * The next time a notification's trigger fires after now (epoch milliseconds), or null when it
 * does not fire within the calculator's window; calculate holds a thrown error as the failure.
 */
interface NextTimeCalculator {
    fun computeNextTime(now: Long, state: AbstractState): Long?

    fun calculate(now: Long, state: AbstractState): Result<Long?> = runCatching { computeNextTime(now, state) }
}
