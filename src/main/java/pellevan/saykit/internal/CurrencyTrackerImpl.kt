/*
 * Turns each soft or hard currency income or outcome into one analytics event through the event
 * sender; the public methods differ only in the event name they pass.
 */
package pellevan.saykit.internal

/**
 * The player's soft and hard currency moves: the amount, the total after it, and where and why.
 */
class CurrencyTrackerImpl(val dependencies: ServiceLocator) {
    fun trackSoftIncome(amount: Long, total: Long, place: String?, extra: String?) =
        track("soft_income", amount, total, place, extra)

    fun trackSoftOutcome(amount: Long, total: Long, place: String?, extra: String?) =
        track("soft_outcome", amount, total, place, extra)

    fun trackHardIncome(amount: Long, total: Long, place: String?, extra: String?) =
        track("hard_income", amount, total, place, extra)

    fun trackHardOutcome(amount: Long, total: Long, place: String?, extra: String?) =
        track("hard_outcome", amount, total, place, extra)

    private fun track(eventName: String, amount: Long, total: Long, place: String?, extra: String?) {
        // int1 holds the amount and int2 the total after it, and the event is stored as not
        // important, so it waits for the regular upload.
        dependencies.eventSender.logEvent(eventName, int1 = amount, int2 = total, extra1 = place, extra2 = extra)
    }
}
